/*
 * Keeps the dial's position as a pixel offset, mOffset, between 0 and (MAX - MIN) * mStepWidth,
 * and derives the frequency by rounding that offset to the nearest step. Dragging shifts the
 * offset by the finger's movement. Lifting the finger either starts a Scroller fling, whose
 * positions computeScroll feeds into moveBy, or snaps the dial at once. setValue is refused while
 * a touch is tracked or a fling runs, so outside updates never fight the user.
 */
package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * The FM frequency dial: a horizontal ruler from 87.5 to 108.0 MHz in steps of 0.1 MHz, dragged
 * or flung under a fixed centre line. The value under the line is reported while it moves
 * (onChange), when the finger lifts without a fling (onActionUp) and when a fling settles
 * (onFling). Values are in MHz.
 */
public class ScrollRadioView extends View {

	public interface OnValueChangeListener {
		void onChange(ScrollRadioView view, int position, float value);

		void onActionUp(float value);

		void onFling(float value);
	}

	/**
	 * 875 to 1080 in tenths gives 206 marks, so 205 steps.
	 */
	private static final int MIN = 875; // tenths of a MHz
	private static final int MAX = 1080;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller mScroller;
	private final int mMinFlingVelocity;
	/**
	 * 8 dp per step, so the whole ruler is 205 * 8 = 1640 dp long.
	 */
	private final float mStepWidth; // pixels per 0.1 MHz
	private VelocityTracker mVelocityTracker;
	private OnValueChangeListener mListener;
	/**
	 * Zero puts 87.5 under the line; the offset grows as the frequency rises.
	 */
	private float mOffset; // pixels from MIN to the centre line
	private float mLastX;
	private boolean mFlinging;

	public ScrollRadioView(Context context) {
		this(context, null);
	}

	public ScrollRadioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mStepWidth = 8 * density;
		mPaint.setTextSize(12 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mScroller = new Scroller(context);
		mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Moves the dial to a frequency in MHz without reporting it; ignored while the user moves it.
	 */
	public void setValue(float value) {
		// A non-null tracker means a finger is down, since the tracker is released on up and
		// cancel.
		if (mVelocityTracker != null || mFlinging) {
			return;
		}
		// Example: 100.0 MHz gives round(1000) - 875 = 125 steps, so 125 * mStepWidth pixels;
		// values off the scale are clamped to its ends.
		mOffset = (Math.round(value * 10) - MIN) * mStepWidth;
		clamp();
		invalidate();
	}

	public float getValue() {
		// Example: an offset of 125 steps gives (875 + 125) / 10 = 100.0 MHz.
		return (MIN + getPosition()) / 10f;
	}

	private int getPosition() {
		// Nearest mark: with a 16 px step, an offset of 2010 px is 125.6 steps, which rounds to
		// 126.
		return Math.round(mOffset / mStepWidth);
	}

	private void clamp() {
		mOffset = Math.max(0, Math.min(mOffset, (MAX - MIN) * mStepWidth));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Seven steps tall; resolveSize keeps this within the parent's limits.
		int height = (int) (mStepWidth * 7);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		float centre = width / 2f;
		mPaint.setColor(Color.DKGRAY);
		mPaint.setStrokeWidth(mStepWidth / 6);
		// x = centre + (f - MIN) * step - offset, so the mark at the current offset lands on the
		// centre line; marks outside the view are skipped.
		for (int f = MIN; f <= MAX; f++) {
			float x = centre + (f - MIN) * mStepWidth - mOffset;
			if (x < 0 || x > width) {
				continue;
			}
			// Whole MHz marks are half the height, half-MHz marks a third and the rest a fifth;
			// whole marks are labelled by integer division, so 880 shows as "88".
			float length = f % 10 == 0 ? height / 2f : f % 5 == 0 ? height / 3f : height / 5f;
			canvas.drawLine(x, height - length, x, height, mPaint);
			if (f % 10 == 0) {
				canvas.drawText(String.valueOf(f / 10), x, mPaint.getTextSize(), mPaint);
			}
		}
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(mStepWidth / 3);
		// Drawn last so the red line sits over the ticks.
		canvas.drawLine(centre, 0, centre, height, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is obtained on the first event of a gesture and released on up or cancel.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a running fling so the finger takes over from where the dial is.
			mScroller.forceFinished(true);
			mFlinging = false;
			mLastX = event.getX();
			// Keeps a scrolling parent from taking the horizontal drag away from the dial.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive dx and raises the frequency.
			moveBy(mLastX - event.getX());
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Pixels per second; the fling gets the negated velocity because the offset moves
			// against the finger.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (Math.abs(velocity) > mMinFlingVelocity) {
				mFlinging = true;
				// Bounded to the same 0 to (MAX - MIN) * mStepWidth range that clamp keeps.
				mScroller.fling((int) mOffset, 0, -velocity, 0, 0,
						(int) ((MAX - MIN) * mStepWidth), 0, 0);
				postInvalidateOnAnimation();
			} else {
				// Without a fling the dial snaps now and reports the snapped value.
				settle();
				if (mListener != null) {
					mListener.onActionUp(getValue());
				}
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// computeScroll is called on every redraw, so this returns early unless a fling is under
		// way.
		if (!mFlinging) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			// Moves by the gap to the scroller's position, so onChange fires during the fling just
			// as it does during a drag.
			moveBy(mScroller.getCurrX() - mOffset);
			postInvalidateOnAnimation();
		} else {
			// The flag is cleared before settle, so setValue is accepted again once the value is
			// reported through onFling.
			mFlinging = false;
			settle();
			if (mListener != null) {
				mListener.onFling(getValue());
			}
		}
	}

	private void moveBy(float dx) {
		int oldPosition = getPosition();
		mOffset += dx;
		clamp();
		invalidate();
		// Reported only when the nearest mark changes, so moves smaller than half a step send
		// nothing.
		if (mListener != null && getPosition() != oldPosition) {
			mListener.onChange(this, getPosition(), getValue());
		}
	}

	/** Snaps the line onto the nearest 0.1 MHz mark. */
	private void settle() {
		// Example: an offset of 2010 px with a 16 px step is position 126, which becomes 2016 px.
		mOffset = getPosition() * mStepWidth;
		invalidate();
	}
}
