package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Keeps the one floating light window, laid over other windows through the application's
 * WindowManager. The window is made on first use and added only once the app may draw overlays;
 * show and hide may be called any number of times, before or after it exists.
 */
public class MyWindowManager {

	private static FloatWindowSmallView smallWindow;
	private static boolean added;

	public static FloatWindowSmallView createSmallWindow(Context context) {
		if (smallWindow == null) {
			smallWindow = new FloatWindowSmallView(context.getApplicationContext());
		}
		addIfAllowed(context.getApplicationContext());
		return smallWindow;
	}

	public static void showSmallWindow(Context context) {
		if (context == null) {
			return;
		}
		createSmallWindow(context).setVisibility(View.VISIBLE);
	}

	public static void hideSmallWindow(Context context) {
		if (smallWindow != null) {
			smallWindow.setVisibility(View.GONE);
		}
	}

	private static void addIfAllowed(Context context) {
		if (added || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Settings.canDrawOverlays(context))) {
			return;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(smallWindow, params);
		added = true;
	}
}
