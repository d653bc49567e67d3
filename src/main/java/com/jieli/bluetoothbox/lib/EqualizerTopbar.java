/*
 * Builds a header bar by inflating the equalizer_topbar layout into this FrameLayout, with a left
 * icon, a scrolling center title and clickable right text. Both clickable parts send their clicks
 * to this view's own onClick, which uses the view id to choose between the optional left and right
 * listeners. A listener that was never set makes the click do nothing. The visibility setters
 * switch between VISIBLE and INVISIBLE, so hidden parts still take up their space.
 */
package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jieli.bluetooth.nuoyada.R;

/**
 * The EqualizerTopbar
 */
public class EqualizerTopbar extends FrameLayout implements View.OnClickListener {
	private MarqueeTextView headCenter, headRight;
	private ImageView headLeft;
	private OnLeftClickListener mOnLeftClickListener;
	private OnRightClickListener mOnRightClickListener;

	public void setOnLeftClickListener(OnLeftClickListener listener) {
		this.mOnLeftClickListener = listener;
	}

	public void setOnRightClickListener(OnRightClickListener listener) {
		this.mOnRightClickListener = listener;
	}

	public EqualizerTopbar(Context context) {
		this(context, null);
	}

	public EqualizerTopbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing true attaches the inflated children straight under this FrameLayout, which lets
		// the findViewById calls below find them; each lookup needs the layout to contain its id.
		LayoutInflater.from(context).inflate(R.layout.equalizer_topbar, this,
				true);

		headLeft = (ImageView) findViewById(R.id.head_left_icon);
		headCenter = (MarqueeTextView) findViewById(R.id.head_center_text);
		headRight = (MarqueeTextView) findViewById(R.id.head_right_textview);

		// Only the left icon and the right text register this class as their listener, so the
		// center title never raises a click.
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
	}

	public void setLeftIcon(int id) {
		headLeft.setImageResource(id);
	}

	public void setRightText(String rightText) {
		headRight.setText(rightText);
	}

	public void setRightText(int rightText) {
		headRight.setText(rightText);
	}

	public void setTitle(String title) {
		headCenter.setText(title);
	}

	public void setTitle(int title) {
		headCenter.setText(title);
	}

	public void setTopBarVisible(boolean flag) {
		// INVISIBLE rather than GONE keeps the bar's height in the parent layout, so hiding it
		// does not shift the views around it.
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
		// Dispatch works by id, so a layout that changes these ids must change these case labels
		// too, or clicks will fall through silently.
		switch (v.getId()) {
		case R.id.head_left_icon:
			if (mOnLeftClickListener != null)
				mOnLeftClickListener.onClick(v);
			break;
		case R.id.head_right_textview:
			if (mOnRightClickListener != null)
				mOnRightClickListener.onClick(v);
			break;
		}
	}

}
