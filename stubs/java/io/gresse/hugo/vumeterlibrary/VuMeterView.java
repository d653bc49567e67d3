/*
 * Stand-in for a level-meter view library that no registry serves: a few bars that bounce while
 * running (resume), freeze (pause) or drop to the floor (stop). Only the members the rows call.
 */
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class VuMeterView extends View {
    private static final int BARS = 3;
    private static final long FRAME_MS = 120;

    private final Paint mPaint = new Paint();
    private final Random mRandom = new Random();
    private final float[] mLevels = new float[BARS];
    private boolean mRunning;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            for (int i = 0; i < BARS; i++) {
                mLevels[i] = 0.2f + 0.8f * mRandom.nextFloat();
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public VuMeterView(Context context) {
        this(context, null);
    }

    /**
     * Here attrs only reach View: this stub always draws three green bars refreshed every 120 ms,
     * while the library reads its own layout attributes such as bar count, colour and speed.
     */
    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    public void resume(boolean animate) {
        if (!mRunning) {
            mRunning = true;
            post(mFrame);
        }
    }

    public void pause() {
        mRunning = false;
        removeCallbacks(mFrame);
    }

    public void stop(boolean animate) {
        pause();
        for (int i = 0; i < BARS; i++) {
            mLevels[i] = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - mLevels[i]), left + barWidth, getHeight(), mPaint);
        }
    }
}
