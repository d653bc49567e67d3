/*
 * Binds the main screen's leftmost menu to a click handler. The constructor injects click bindings
 * into the given view. Pressing the update item opens an UpgradeDialog built from the activity and
 * the Bluetooth control, then hides the menu.
 */
package com.jieli.bluetoothbox.utils;

import android.view.View;

import com.dbjtech.inject.Inject;
import com.dbjtech.inject.annotation.InjectClick;
import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.MainTaskActivity;
import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * Main Activity中最左边按钮的事件控制类
 *
 */

public class AppMainMenuLeft {

	private BluetoothControl bluetoothControl;
	private MainTaskActivity mainTaskActivity;
	private UpgradeDialog updateDialog;

	public AppMainMenuLeft(MainTaskActivity mainTaskActivity, View view, BluetoothControl bluetoothControl) {
		this.mainTaskActivity = mainTaskActivity;
		this.bluetoothControl = bluetoothControl;

		// Runs after both fields are assigned, because the bound click handler reads them.
		Inject.init(this, view);
	}
	
	@InjectClick(id = R.id.firework_update)
	public void actionFireworkUpdate(View v) {
		// A new dialog is built on every click, so state from an earlier dialog is not reused.
		updateDialog = new UpgradeDialog(mainTaskActivity, bluetoothControl);
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		if (!updateDialog.isShowing()) {
			updateDialog.show();
		}
		mainTaskActivity.hideMenu();
	}
}
