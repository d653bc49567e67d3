/*
 * Lays out and draws a normal horizontal SeekBar with its axes swapped. onMeasure swaps the specs
 * and results, onSizeChanged passes swapped sizes, and onDraw turns the canvas -90 degrees and
 * shifts it back by the height. Touches are turned into progress from their y position. Keeping
 * the listener in mListener lets changes made by touch be reported with fromUser true while the
 * superclass's own report is held back.
 */
package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its minimum at the bottom. It handles touches itself and still
 * reports start, change and stop of tracking to the listener.
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Kept here because the listener is needed for the start, stop and change reports sent from
	 * onTouchEvent.
	 */
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass gets the height as its width, so its track runs along the long vertical
		// side.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Measured with swapped specs, then the measured width and height are swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 degree turn about the origin the bar would sit above the view; moving by
		// -height along the turned axis brings it back in.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Repeats the swapped size pass after every progress change, so the thumb is placed again
		// for the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			// fall through: the press also moves the thumb
		case MotionEvent.ACTION_MOVE:
			int height = getHeight() - getPaddingTop() - getPaddingBottom();
			float fromBottom = getHeight() - getPaddingBottom() - event.getY();
			// Example: max 100, a 200 px track and a touch 50 px above the bottom padding give 25;
			// a zero-height track gives 0.
			int progress = height > 0 ? Math.round(getMax() * fromBottom / height) : 0;
			// Clamped to 0..max for touches beyond the ends of the track.
			setProgressFromUser(Math.max(0, Math.min(getMax(), progress)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void setProgressFromUser(int progress) {
		// An unchanged progress reports nothing.
		if (progress != getProgress()) {
			// Detached so setProgress does not report a second time with fromUser false; it is
			// attached again and called once as a user change.
			super.setOnSeekBarChangeListener(null);
			setProgress(progress);
			super.setOnSeekBarChangeListener(mListener);
			if (mListener != null) {
				mListener.onProgressChanged(this, progress, true);
			}
		}
	}
}
