/*
 * Shows a dialog with a title and an optional cancel button, built on BaseDialogFragment.
 * newInstance stores the title in the fragment arguments. onCreate picks a full-screen translucent
 * theme, onCreateView builds the content and hides cancel when no listener is set,
 * onActivityCreated sizes the window by orientation and applies the title, and onStart dims
 * whatever is behind the dialog. Because the listener is checked when the view is created,
 * setOnDialogListener must be called before the dialog is shown if the cancel button should
 * appear.
 */
package com.jieli.bluetoothbox.popwindow;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseDialogFragment;

public class LoadingDialog extends BaseDialogFragment {
	/**
	 * The key is used only between newInstance and onActivityCreated, so its value only has to
	 * match in those two places.
	 */
	private static final String ARG_TITLE = "param1";
	private TextView mTitle;
	private OnDialogListener mOnDialogListener = null;

	public static LoadingDialog newInstance(String title) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		LoadingDialog fragment = new LoadingDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnDialogListener(OnDialogListener listener) {
		this.mOnDialogListener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		if (null != window) {
			WindowManager.LayoutParams windowParams = window.getAttributes();
			windowParams.dimAmount = 0.5f;
			// dimAmount has an effect only while FLAG_DIM_BEHIND is set, which is why the flag is
			// added here.
			windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(windowParams);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.radio_loading_dialog, container, false);
		mTitle = (TextView) v.findViewById(R.id.text);
		TextView textView = (TextView) v.findViewById(R.id.dialog_cancel);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so onCancel sees the dialog
				// already closing.
				getDialog().dismiss();
				if (mOnDialogListener != null) {
					mOnDialogListener.onCancel();
				}
			}
		});
		// This check happens only once, at view creation; a listener set later is still called on
		// click, but the button stays invisible and so cannot be tapped.
		if (mOnDialogListener == null) {
			textView.setVisibility(View.INVISIBLE);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getDialog() == null || getDialog().getWindow() == null) {
			return;
		}
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape sizes both edges from the screen height. For example, a height of 1080
			// gives a window 1060 wide and 648 tall, while in portrait a width of 1080 gives 1020
			// by 540. Any other orientation keeps the theme's size.
			params.width = displayMetrics.heightPixels - 20;
			params.height = displayMetrics.heightPixels * 3 / 5;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.width = displayMetrics.widthPixels - 60;
			params.height = displayMetrics.widthPixels / 2;
		}
		params.gravity = Gravity.CENTER;
		getDialog().getWindow().setAttributes(params);
		if (getArguments() != null) {
			// A missing or empty title leaves the layout's own text in place.
			String title = getArguments().getString(ARG_TITLE, "");
			if (!TextUtils.isEmpty(title)) {
				mTitle.setText(title);
			}
		}
	}

	public interface OnDialogListener {

		void onCancel();
	}

}
