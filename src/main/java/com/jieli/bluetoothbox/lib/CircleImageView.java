package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * The round album picture ("disc") of the music screens: draws its image cut to a circle and
 * spins while the music plays (startRotation/stopRotation).
 */
public class CircleImageView extends ImageView {
	private static final long ROUND_TIME = 10000;// one turn, ms
	private final Path mClipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mClipPath.reset();
		mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}

	/** Starts spinning the disc (no-op when it already spins). */
	public void startRotation() {
		if (getAnimation() != null && getAnimation().hasStarted() && !getAnimation().hasEnded()) {
			return;
		}
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(ROUND_TIME);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		startAnimation(rotate);
	}

	/** Stops spinning the disc. */
	public void stopRotation() {
		clearAnimation();
	}
}
