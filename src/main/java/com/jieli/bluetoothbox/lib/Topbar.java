/*
 * Builds a header bar with icons on both sides by inflating the topbar layout into this
 * FrameLayout, with a scrolling title in the center. Clicks on the left and right icons go through
 * this view's onClick, which uses the view id to pick the matching optional listener. An unset
 * listener drops the click. The hide setters use INVISIBLE, so the layout space is kept.
 */
package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jieli.bluetooth.nuoyada.R;

public class Topbar extends FrameLayout implements View.OnClickListener {
	private MarqueeTextView headCenter;
	private ImageView headLeft, headRight;
	private OnLeftClickListener mOnLeftClickListener;
	private OnRightClickListener mOnRightClickListener;

	public void setOnLeftClickListener(OnLeftClickListener listener) {
		this.mOnLeftClickListener = listener;
	}

	public void setOnRightClickListener(OnRightClickListener listener) {
		this.mOnRightClickListener = listener;
	}

	public Topbar(Context context) {
		this(context, null);
	}

	public Topbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching to this view puts the layout's children directly under it, which is what the
		// findViewById calls below need.
		LayoutInflater.from(context).inflate(R.layout.topbar, this, true);

		headLeft = (ImageView) findViewById(R.id.head_left_icon);
		headCenter = (MarqueeTextView) findViewById(R.id.head_center_text);
		headRight = (ImageView) findViewById(R.id.head_right_icon);

		// The center title gets no click listener, so only the two icons respond to taps.
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
	}

	public void setLeftIcon(int id) {
		headLeft.setImageResource(id);
	}

	public void setRightIcon(int id) {
		headRight.setImageResource(id);
	}

	public void setTitle(String title) {
		headCenter.setText(title);
	}

	public void setTitle(int title) {
		headCenter.setText(title);
	}

	public void setTopBarVisible(boolean flag) {
		// The INVISIBLE state still takes part in layout, so the bar's height is kept when it is
		// hidden.
		this.setVisibility(flag == true ? View.VISIBLE : View.INVISIBLE);
	}

	public void setLeftVisible(boolean flag) {
		headLeft.setVisibility(flag == true ? View.VISIBLE : View.INVISIBLE);
	}

	public void setCenterVisible(boolean flag) {
		headCenter.setVisibility(flag == true ? View.VISIBLE : View.INVISIBLE);
	}

	public void setRightVisible(boolean flag) {
		headRight.setVisibility(flag == true ? View.VISIBLE : View.INVISIBLE);
	}

	public interface OnLeftClickListener {
		public void onClick(View v);
	}

	public interface OnRightClickListener {
		public void onClick(View v);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_icon:
			if (mOnLeftClickListener != null)
				mOnLeftClickListener.onClick(v);
			break;
		// The right side here is head_right_icon, while the equalizer variant uses
		// head_right_textview, so each bar needs its own layout ids.
		case R.id.head_right_icon:
			if (mOnRightClickListener != null)
				mOnRightClickListener.onClick(v);
			break;
		}
	}

}
