/*
 * A custom ImageButton that draws a gradient colour disc, a preview circle filled with the current
 * colour, and a strip of seven fixed colour swatches, and lets touch pick a colour from the disc
 * or the strip. init must run before the first draw or touch, because it builds every Paint and
 * sets the radius and strip geometry; the 480×800 and 640×960 screens get hard-coded sizes and
 * other screens get sizes scaled from r. onDraw and onTouchEvent share one coordinate frame whose
 * origin is the disc centre, and a second leftward shift for the strip. Touches set mCenterPaint's
 * colour and the marker position mX/mY and then call invalidate. OnColorChangedListener gets
 * throttled updates while dragging on the disc and one more on release over the disc or a swatch;
 * OnXyChangedListener gets the marker position when a press starts and ends on the preview circle.
 */
package com.jieli.bluetoothbox.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class ColorPickerView extends ImageButton {

    private final boolean debug = true;
    private final String TAG = "ColorPicker";

    /**
     * Holds the height passed to init minus 36, the same value init gives setMinimumHeight and
     * onMeasure reports.
     */
    private int mHeight;
    private int mWidth;
    private int screenWidth, screenHeight;
    Context context;
    /**
     * Seven stops whose first and last entries are equal, so the sweep closes without a seam and
     * interpCircleColor gives the same colour at unit 0 and unit 1.
     */
    private int[] mCircleColors;


    private Paint mPaint;
    private Paint mPointPaint;
    private Paint mCenterPaint;
    private Paint mLinePaint;
    /**
     * highlightCenter means the press began on the preview circle and is still on it;
     * highlightCenterLittle means it began there but has moved off. Both are cleared on ACTION_UP.
     */
    private boolean highlightCenter;
    private boolean highlightCenterLittle;
    private OnColorChangedListener mListener;
    private OnXyChangedListener xyListener;
    /**
     * Marker position in the disc-centred frame; it stays at the disc centre (0, 0) until a touch
     * or setm_X/setm_Y changes it.
     */
    private float mX;
    private float mY;
    /**
     * Read only inside init, so setmInitialColor has to be called before init to affect the
     * preview circle.
     */
    private int mInitialColor;

    /**
     * Disc radius, set in init as width / 2 * 0.6f with integer division first: width 1000 gives
     * 500 * 0.6 = 300, and width 1001 also gives 300.
     */
    private float r;
    private float centerRadius;

    /**
     * Bounds of the swatch strip in the strip's own frame, which is shifted left of the disc
     * frame; the seven swatches are laid out from rectRight, not from rectLeft.
     */
    private float rectTop;
    private float rectBottom;
    private float rectLeft;
    private float rectRight;
    private Paint mRedPaint;
    private Paint mOrangePaint;
    private Paint mYellowPaint;
    private Paint mGreenPaint;
    private Paint mCyanPaint;
    private Paint mBluePaint;
    private Paint mPurplePaint;

    private Paint mTextPaint;
    private String title;

    /**
     * Starts true, so a MOVE that arrives before any DOWN can still pick from the disc.
     */
    private boolean downInCircle = true;


    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the sizes, builds every paint and places the strip. onDraw and onTouchEvent depend on
     * these fields, so this must run first.
     */
    public void init(Context context, int height, int width, int screenHeight, int screenWidth) {
        // 变量初始化
        mHeight = height - 36;
        mWidth = width;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Same sizes as onMeasure passes to super: mWidth + 120 wide and mHeight tall.
        setMinimumHeight(height - 36);
        setMinimumWidth(width + 120);

        mCircleColors = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

        // Centred at (0, 0) because onDraw moves the canvas origin to the disc centre before
        // drawing the disc.
        Shader s = new SweepGradient(0, 0, mCircleColors, null);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.FILL);

        // 设置圆的半径
        r = width / 2 * 0.6f;

        // 提示点
        mPointPaint = new Paint();
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeWidth(3);
        mPointPaint.setAntiAlias(true);

        // 中心
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fields default to 0, so without an earlier setmInitialColor the preview starts as colour
        // 0, which is fully transparent.
        mCenterPaint.setColor(mInitialColor);
        mCenterPaint.setStrokeWidth(5);
        // With r = 300 this is 54.
        centerRadius = r * 0.18f;
        Log.e("Nike", "radius:"+centerRadius);

        // title

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(26);
        mTextPaint.setColor(Color.WHITE);

        // xy
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.parseColor("#72A1D1"));
        mLinePaint.setStrokeWidth(4);

        // rect
        mRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOrangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCyanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPurplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRedPaint.setColor(0xFFFF0000);
        mOrangePaint.setColor(0xFFFF9800);
        mYellowPaint.setColor(0xFFFFFF00);
        mGreenPaint.setColor(0xFF00FF00);
        mCyanPaint.setColor(0xFF00FFFF);
        mBluePaint.setColor(0xFF0000FF);
        mPurplePaint.setColor(0xFF8B00FF);

        // Two screen sizes get fixed pixel geometry here and in onDraw/onTouchEvent; every other
        // screen uses the r-relative branch.
        if (screenWidth == 480 && screenHeight == 800) {
            rectTop = 169;
            rectBottom = rectTop + 52;
            rectLeft = -130;
            rectRight = -65;
        } else if (screenWidth == 640 && screenHeight == 960) {
            rectTop = 189;
            rectBottom = rectTop + 52 + 20;
            rectLeft = -110;
            rectRight = -55;
        } else {
            // Example with r = 300: top 390, bottom 510, left -300, right -150.
            rectTop = r * 1.3f;
            rectBottom = rectTop + r * 0.4f;
            rectLeft = -r;
            rectRight = -r * 0.5f;
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the disc centre. The x fraction of mWidth depends on the screen size
        // and y is always 0.35 of mHeight; with mWidth 1000 and mHeight 1200 in the last branch
        // the origin is at (630, 420).
        if (screenWidth == 480 && screenHeight == 800)
            canvas.translate(mWidth * 0.66f, mHeight * 0.35f);
        else if (screenWidth == 640 && screenHeight == 960)
            canvas.translate(mWidth * 0.64f, mHeight * 0.35f);
        else if(screenWidth > 1080 && screenHeight > 1920)
            canvas.translate(mWidth * 0.565f, mHeight * 0.35f);
        else if((screenWidth == 1080 && screenHeight == 1920)
                ||(screenWidth == 1152 && screenHeight == 1920)
                ||(screenWidth == 1080 && screenHeight == 1812)
                ||(screenWidth == 1080 && screenHeight == 1776))
            canvas.translate(mWidth * 0.61f, mHeight * 0.35f);
        else
            canvas.translate(mWidth * 0.63f, mHeight * 0.35f);


        // 中间高亮显示
        if (screenWidth == 480 && screenHeight == 800)
            canvas.drawCircle(r, r - 15, centerRadius, mCenterPaint);
        else if (screenWidth == 640 && screenHeight == 960)
            canvas.drawCircle(r, r - 75, centerRadius, mCenterPaint);
        else
            canvas.drawCircle(r, r, centerRadius, mCenterPaint);

        // Draws an outline over the filled preview circle, fully opaque while the finger is on the
        // circle and at alpha 0x90 once it has left.
        if (highlightCenter || highlightCenterLittle) {
            int c = mCenterPaint.getColor();
            mCenterPaint.setStyle(Paint.Style.STROKE);

            if (highlightCenter) {
                mCenterPaint.setAlpha(0xFF);
            } else if (highlightCenterLittle) {
                mCenterPaint.setAlpha(0x90);
            }
            if (screenWidth == 480 && screenHeight == 800)
                canvas.drawCircle(r, r - 15, centerRadius, mCenterPaint);
            else if (screenWidth == 640 && screenHeight == 960)
                canvas.drawCircle(r, r - 75, centerRadius, mCenterPaint);
            else
                canvas.drawCircle(r, r, centerRadius, mCenterPaint);

            mCenterPaint.setStyle(Paint.Style.FILL);
            // Putting the saved colour back also restores its alpha, and the switch back to FILL
            // is needed because the next onDraw fills the preview circle with this same paint.
            mCenterPaint.setColor(c);
        }
        Log.e("Nike", "r:"+r);
        // On the two fixed screens the disc radius is 130 px whatever r is.
        if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800))
            canvas.drawOval(new RectF(-130, -130, 130, 130), mPaint);
        else
            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);

        // Two concentric rings (black, radius 4; light grey, radius 6) mark the picked point at
        // (mX, mY).
        mPointPaint.setColor(Color.BLACK);
        canvas.drawCircle(mX, mY, 4, mPointPaint);
        mPointPaint.setColor(0xffdddddd);
        canvas.drawCircle(mX, mY, 6, mPointPaint);
        // Shifts the origin left for the swatch strip; onTouchEvent adds the same amount back
        // before its swatch tests.
        if (screenWidth == 480 && screenHeight == 800)
            canvas.translate(-mWidth * 0.285f, 0);
        else if (screenWidth == 640 && screenHeight == 960)
            canvas.translate(-mWidth * 0.37f, 0);
        else
            canvas.translate(-mWidth * 0.235f, 0);
        // Each swatch is 0.4r wide, from rectRight - 0.2r to rectRight + 2.6r. With r = 300 and
        // rectRight = -150, red spans -210 to -90 and purple spans 510 to 630.
        canvas.drawRect(rectRight - 0.2f * r, rectTop, rectRight + 0.2f * r, rectBottom, mRedPaint);
        canvas.drawRect(rectRight + 0.2f * r, rectTop, rectRight + 0.6f * r, rectBottom, mOrangePaint);
        canvas.drawRect(rectRight + 0.6f * r, rectTop, rectRight + r, rectBottom, mYellowPaint);
        canvas.drawRect(rectRight + r, rectTop, rectRight + 1.4f * r, rectBottom, mGreenPaint);
        canvas.drawRect(rectRight + 1.4f * r, rectTop, rectRight + 1.8f * r, rectBottom, mCyanPaint);
        canvas.drawRect(rectRight + 1.8f * r, rectTop, rectRight + 2.2f * r, rectBottom, mBluePaint);
        canvas.drawRect(rectRight + 2.2f * r, rectTop, rectRight + 2.6f * r, rectBottom, mPurplePaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("Nike", "onTouchEvent");
        float x;
        float y;
        boolean inColorCircle;
        boolean inCenterCircle;
        boolean inRect, inRed, inOrange, inYellow, inGreen,
                inCyan, inBlue, inPurple;
        // Same 0.35 y offset onDraw applies, giving y in the disc-centred frame.
        y = event.getY() - mHeight * 0.35f;

        if (screenWidth == 480 && screenHeight == 800) {
            x = event.getX() - mWidth * 0.66f;
            inColorCircle = inColorCircle(x, y, 130, 0);
            inCenterCircle = inCenter(x, y, centerRadius);
            // Subtracting the negative shift adds mWidth * 0.285 back, undoing onDraw's second
            // translate so x lands in the strip's frame.
            inRect = inRect(x - -mWidth * 0.285f, y);
            inRed = inRed(x - -mWidth * 0.285f, y);
            inOrange = inOrange(x - -mWidth * 0.285f, y);
            inYellow = inYellow(x - -mWidth * 0.285f, y);
            inGreen = inGreen(x - -mWidth * 0.285f, y);
            inCyan = inCyan(x - -mWidth * 0.285f, y);
            inBlue = inBlue(x - -mWidth * 0.285f, y);
            inPurple = inPurple(x - -mWidth * 0.285f, y);
        } else if (screenWidth == 640 && screenHeight == 960) {
            x = event.getX() - mWidth * 0.64f;
            inColorCircle = inColorCircle(x, y, 130, 0);
            inCenterCircle = inCenter(x, y, 130);
            inRect = inRect(x - -mWidth * 0.37f, y);
            inRed = inRed(x - -mWidth * 0.37f, y);
            inOrange = inOrange(x - -mWidth * 0.37f, y);
            inYellow = inYellow(x - -mWidth * 0.37f, y);
            inGreen = inGreen(x - -mWidth * 0.37f, y);
            inCyan = inCyan(x - -mWidth * 0.37f, y);
            inBlue = inBlue(x - -mWidth * 0.37f, y);
            inPurple = inPurple(x - -mWidth * 0.37f, y);
        } else {
            // Every screen not matched above uses the 0.63 x offset here.
            x = event.getX() - mWidth * 0.63f;
            y = event.getY() - mHeight * 0.35f;
            inColorCircle = inColorCircle(x, y, r, 0);
            inCenterCircle = inCenter(x, y, centerRadius);
            inRect = inRect(x - -mWidth * 0.235f, y);
            inRed = inRed(x - -mWidth * 0.235f, y);
            inOrange = inOrange(x - -mWidth * 0.235f, y);
            inYellow = inYellow(x - -mWidth * 0.235f, y);
            inGreen = inGreen(x - -mWidth * 0.235f, y);
            inCyan = inCyan(x - -mWidth * 0.235f, y);
            inBlue = inBlue(x - -mWidth * 0.235f, y);
            inPurple = inPurple(x - -mWidth * 0.235f, y);
        }

        // Only DOWN, MOVE and UP are handled; any other action leaves all state unchanged.
        switch (event.getAction()) {
            // Records where the press began. There is no break, so DOWN runs the MOVE code as
            // well, which lets a single tap pick a colour.
            case MotionEvent.ACTION_DOWN:
                downInCircle = inColorCircle;
                downInRect = inRect;
                highlightCenter = inCenterCircle;
                downInRed = inRed;
                downInOrange = inOrange;
                downInYellow = inYellow;
                downInGreen = inGreen;
                downInCyan = inCyan;
                downInBlue = inBlue;
                downInPurple = inPurple;
            case MotionEvent.ACTION_MOVE:

                // The disc pick needs the press to have begun in the disc and the finger to still
                // be inside it, so a drag from a swatch onto the disc changes nothing.
                if (downInCircle && inColorCircle) {		// 在颜色环中操作
                    // atan2 with y pointing down grows clockwise from the positive x axis, the
                    // same way the SweepGradient runs. Touch (0, 150) gives PI/2 and unit 0.25;
                    // negative angles get 1 added, so -PI/2 becomes 0.75.
                    float angle = (float) Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = (float) (angle / (2 * Math.PI));
                    if (unit < 0) {
                        unit += 1;
                    }
                    // The marker follows the finger exactly, while the colour comes from its angle
                    // alone, so any radius on the same ray gives the same colour.
                    mCenterPaint.setColor(interpCircleColor(mCircleColors, unit));
                    mX = x;
                    mY = y;
                    putColorBack();
                } else if (downInRed && inRed) {		// 在矩形操作
                    mCenterPaint.setColor(0xFFFF0000);
                    if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800)) {
                        // 120.9 is 0.93 × 130, the fixed disc radius on these two screens.
                        mX = 120.9f;
                        mY = 0;
                    } else {
                        mX = 0.93f * r;
                        mY = 0;
                    }
                } else if (downInOrange && inOrange) {
                    mCenterPaint.setColor(0xFFFF9800);
                    if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800)) {
                        mX = 104.39f;
                        mY = -60.06f;
                    } else {
                        // (0.803r, -0.462r) is about 0.93r at -30°: 0.93 × cos 30° ≈ 0.805 and
                        // 0.93 × sin 30° ≈ 0.465.
                        mX = 0.803f * r;
                        mY = -0.462f * r;
                    }

                } else if (downInYellow && inYellow) {
                    mCenterPaint.setColor(0xFFFFFF00);
                    if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800)) {
                        mX = 60.84f;
                        mY = -105.04f;
                    } else {
                        mX = 0.468f * r;
                        mY = -0.808f * r;
                    }
                } else if (downInGreen && inGreen) {
                    mCenterPaint.setColor(0xFF00FF00);
                    if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800)) {
                        mX = -62.4f;
                        mY = -107.9f;
                    } else {
                        mX = -0.48f * r;
                        mY = -0.83f * r;
                    }
                } else if (downInCyan && inCyan) {
                    mCenterPaint.setColor(0xFF00FFFF);
                    if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800)) {
                        mX = -120.9f;
                    } else {
                        mX = -0.93f * r;
                    }
                    mY = 0;
                } else if (downInBlue && inBlue) {
                    mCenterPaint.setColor(0xFF0000FF);
                    if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800)) {
                        mX = -59.54f;
                        mY = 102.44f;
                    } else {
                        mX = -0.458f * r;
                        mY = 0.788f * r;
                    }
                } else if (downInPurple && inPurple) {
                    mCenterPaint.setColor(0xFF8B00FF);
                    mX = 0;
                    if ((screenWidth == 640 && screenHeight == 960) || (screenWidth == 480 && screenHeight == 800)) {
                        mY = 120.9f;
                    } else {
                        mY = 0.93f * r;
                    }
                }

                // Once a press has started on the preview, moving off it drops to the dim outline
                // and moving back brings the full one back. A press that started elsewhere never
                // highlights.
                if ((highlightCenter && inCenterCircle) || (highlightCenterLittle && inCenterCircle)) {		// 在中心圆中操作
                    highlightCenter = true;
                    highlightCenterLittle = false;
                } else if (highlightCenter || highlightCenterLittle) {
                    highlightCenter = false;
                    highlightCenterLittle = true;
                } else {
                    highlightCenter = false;
                    highlightCenterLittle = false;
                }
                invalidate();

                break;
            // Uses where the finger is lifted, not where the press began.
            case MotionEvent.ACTION_UP:

                // Reports the current preview colour whenever the release point is on the disc or
                // any swatch, even if it has not changed.
                if (inColorCircle || inRed || inOrange || inYellow || inGreen
                        || inCyan || inBlue || inPurple) {
                    if (mListener != null) {
                        mListener.colorChanged(mCenterPaint.getColor());
                    }
                }

                // Fires only if the press started on the preview and is released on it, passing
                // the marker position and the value set through setm_x.
                if (highlightCenter && inCenterCircle) {
                    if (xyListener != null) {
                        xyListener.xyChanged(mX, mY, mx);
                    }
                }

                // The per-swatch down flags are not cleared here; the next ACTION_DOWN overwrites
                // them.
                if (downInCircle) {
                    downInCircle = false;
                }
                if (downInRect) {
                    downInRect = false;
                }
                if (highlightCenter) {
                    highlightCenter = false;
                }
                if (highlightCenterLittle) {
                    highlightCenterLittle = false;
                }
                invalidate();
                break;
        }
        // Returning true consumes every event, so this view receives the rest of each gesture.
        return true;
    }

    /**
     * Not reset on ACTION_DOWN, so the count carries over from one drag to the next.
     */
    private int moveCount = 0;

    /**
     * The listener is throttled while dragging on the ring: it is called on every 16th call, when
     * moveCount passes 15. The counter advances only while a listener is set. ACTION_UP reports the
     * final colour separately.
     */
    private void putColorBack() {
        if (mListener != null) {
            moveCount++;
            if (moveCount > 15)	// 当改变次数大于15次则传回一次颜色信息
            {
                // The colour was already set by the disc branch of onTouchEvent before this call.
                mListener.colorChanged(mCenterPaint.getColor());
                moveCount = 0;
            }
        }
    }

    /**
     * The seven swatch tests use the same x ranges as the rectangles in onDraw, with strict
     * bounds, so a point exactly on the edge between two swatches matches neither.
     */
    private boolean inPurple(float x, float y) {
        return (x > (rectRight + 2.2f * r) && x < (rectRight + 2.6f * r) && y > rectTop && y < rectBottom);
    }

    private boolean inBlue(float x, float y) {
        return (x > (rectRight + 1.8f * r) && x < (rectRight + 2.2f * r) && y > rectTop && y < rectBottom);
    }

    private boolean inCyan(float x, float y) {
        return (x > (rectRight + 1.4f * r) && x < (rectRight + 1.8f * r) && y > rectTop && y < rectBottom);
    }

    private boolean inGreen(float x, float y) {
        return (x > (rectRight + 1.0f * r) && x < (rectRight + 1.4f * r) && y > rectTop && y < rectBottom);
    }

    private boolean inYellow(float x, float y) {
        return (x > (rectRight + 0.6f * r) && x < (rectRight + 1.0f * r) && y > rectTop && y < rectBottom);
    }

    private boolean inOrange(float x, float y) {
        return (x > (rectRight + 0.2f * r) && x < (rectRight + 0.6f * r) && y > rectTop && y < rectBottom);
    }

    /**
     * With r = 300 and rectRight = -150 this accepts x between -210 and -90 and y between 390 and
     * 510.
     */
    private boolean inRed(float x, float y) {
        return (x > (rectRight - r * 0.2f) && x < (rectRight + r * 0.2f) && y > rectTop && y < rectBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the sizes from init directly in place of the parent's measure specs.
        super.onMeasure(mWidth + 120, mHeight);
    }

    /**
     * Compares π·d² with π·R², which is the same as comparing squared distances. Touch (3, 4) with
     * outRadius 10 gives 25π < 100π, so it is inside. An inRadius of 0 leaves out only the exact
     * centre.
     */
    private boolean inColorCircle(float x, float y, float outRadius, float inRadius) {
        double outCircle = Math.PI * outRadius * outRadius;
        double inCircle = Math.PI * inRadius * inRadius;
        double fingerCircle = Math.PI * (x * x + y * y);
        if (fingerCircle < outCircle && fingerCircle > inCircle) {
            return true;
        }
        return false;
    }

    /**
     * Tests a square with half-side centerRadius around (r, r), the point where onDraw places the
     * preview circle on screens other than the two fixed ones.
     */
    private boolean inCenter(float x, float y, float centerRadius) {
        // 这个地方直接把圆当做了正方形，没有太在意，可以改动为算点到圆心的距离判断，但感觉没必要
        return (x < (r + centerRadius) && x > (r - centerRadius) &&
                y < (r + centerRadius) && y > (r - centerRadius));
    }

    // 判断是否在矩形内，x、y是触摸点的坐标
    private boolean inRect(float x, float y) {
        // Inclusive bounds over rectLeft..rectRight; the result is stored only in downInRect.
        return (x <= rectRight && x >= rectLeft && y <= rectBottom && y >= rectTop);
    }


    /**
     * Below 0 or at 0 gives the first stop, and 1 or above gives the last. In between, unit is
     * spread over length - 1 segments and the two neighbouring stops are blended channel by
     * channel.
     */
    private int interpCircleColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // With seven stops, unit 0.25 gives p = 1.5, so i = 1 and the fraction is 0.5. Blending
        // 0xFFFF00FF with 0xFF0000FF gives red ave(255, 0, 0.5) = 128 and blue 255.
        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }


    /**
     * Splits at x = 0: negative x blends colors[0] into colors[1] with p = (x + rectRight) /
     * rectRight, and other x blends colors[1] into colors[2] with p = x / rectRight.
     */
    private int interpRectColor(int colors[], float x) {
        int color0, color1;
        float p;
        if (x < 0) {
            color0 = colors[0];
            color1 = colors[1];
            p = (x + rectRight) / rectRight;
        } else {
            color0 = colors[1];
            color1 = colors[2];
            p = x / rectRight;
        }

        int a = ave(Color.alpha(color0), Color.alpha(color1), p);
        int r = ave(Color.red(color0), Color.red(color1), p);
        int g = ave(Color.green(color0), Color.green(color1), p);
        int b = ave(Color.blue(color0), Color.blue(color1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Linear blend rounded with Math.round, which rounds halves upward: ave(255, 0, 0.5) = 255 +
     * round(-127.5) = 255 - 127 = 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }


    /**
     * Called with the full ARGB preview colour, both during throttled disc drags and on release.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Called from ACTION_UP with mX, mY and the value last given to setm_x.
     */
    public interface OnXyChangedListener {
        void xyChanged(float X, float Y, float x);
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getmInitialColor() {
        return mInitialColor;
    }

    /**
     * Must come before init, which copies this value into the preview paint.
     */
    public void setmInitialColor(int mInitialColor) {
        this.mInitialColor = mInitialColor;
    }

    /**
     * Moves the marker in the disc-centred frame. Nothing is invalidated here, so the change shows
     * on the next redraw.
     */
    public void setm_X(float m_X) {
        this.mX = m_X;
    }

    public void setm_Y(float m_Y) {
        this.mY = m_Y;
    }

    /**
     * Stored only to be passed as the third argument of xyChanged.
     */
    public void setm_x(float m_x) {
        this.mx = m_x;
    }

    private float mx;

    public OnColorChangedListener getmListener() {
        return mListener;
    }

    public OnXyChangedListener getXyListener() {
        return xyListener;
    }

    /**
     * When null, putColorBack does not count moves and releases report nothing.
     */
    public void setmListener(OnColorChangedListener mListener) {
        this.mListener = mListener;
    }

    public void setXyListener(OnXyChangedListener xyListener) {
        this.xyListener = xyListener;
    }


    private boolean downInRect;
    private boolean downInRed;
    private boolean downInOrange;
    private boolean downInYellow;
    private boolean downInGreen;
    private boolean downInCyan;
    private boolean downInBlue;
    private boolean downInPurple;

}
