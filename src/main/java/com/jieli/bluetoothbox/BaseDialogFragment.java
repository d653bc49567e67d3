package com.jieli.bluetoothbox;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments; adds isShowing(), which DialogFragment lacks.
 */
public class BaseDialogFragment extends DialogFragment {

	/**
	 * True only while the fragment is added and its dialog is on screen, so that dismiss() is safe.
	 */
	public boolean isShowing() {
		return isAdded() && getDialog() != null && getDialog().isShowing();
	}
}
