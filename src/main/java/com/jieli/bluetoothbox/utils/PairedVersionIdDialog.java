package com.jieli.bluetoothbox.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * Shown while the connected speaker's ID is checked. Showing it starts the check the way
 * MainFragment does (ID pairing on, command 0x80); the speaker's answer (12339 / 12340) reaches
 * the screen that opened it, which dismisses it.
 */
public class PairedVersionIdDialog extends Dialog {

    private BluetoothControl mBluetoothControl;

    public PairedVersionIdDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        setContentView(R.layout.dialog_progress);
        ((TextView) findViewById(R.id.notify_message)).setText(R.string.hint);
        ((TextView) findViewById(R.id.dialog_message)).setText(R.string.paired_version_checking);
        setCancelable(false);
    }

    public void setBluetoothControl(BluetoothControl bluetoothControl) {
        mBluetoothControl = bluetoothControl;
    }

    @Override
    public void show() {
        super.show();
        if (mBluetoothControl != null) {
            mBluetoothControl.setEnableIdPair(true);
            mBluetoothControl.tryToSendControlCmd((short) 0x80);
        }
    }
}
