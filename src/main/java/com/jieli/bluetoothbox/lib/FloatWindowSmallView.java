package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jieli.bluetooth.nuoyada.R;

/**
 * The small floating window: one icon (mImageView) that its owner sets to the light's state and
 * listens to for taps.
 */
public class FloatWindowSmallView extends LinearLayout {

	public ImageView mImageView;

	public FloatWindowSmallView(Context context) {
		super(context);
		mImageView = new ImageView(context);
		mImageView.setImageResource(R.drawable.light_off);
		addView(mImageView);
	}
}
