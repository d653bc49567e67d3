package com.jieli.bluetoothbox.utils;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs: a Dialog with the given theme that remembers which button closed it
 * (setDialogId: 1 = OK, 0 = cancel).
 */
public class TVAnimDialog extends Dialog {

    private int mDialogId = -1;

    public TVAnimDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setDialogId(int id) {
        mDialogId = id;
    }
}
