package com.jieli.bluetoothbox.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * Asks the speaker to upgrade its own firmware (the app carries no firmware image). OK sends the
 * upgrade request (control command 0x8B, see BTCFrameAdapter) and waits for the speaker's answer:
 * the status of the command's CSW, reported as message 12372. Status 0 broadcasts
 * Constants.ACTION_UPGRADE_SUCCESS; any other status only tells the user it failed.
 */
public class UpgradeDialog extends TVAnimDialog {

	public static final short CMD_UPGRADE = 0x8B;

	private final BluetoothControl mBluetoothControl;
	private boolean mWaiting;
	private Handler mScreenHandler;

	public UpgradeDialog(Context context, BluetoothControl bluetoothControl) {
		super(context, R.style.MyDialog);
		mBluetoothControl = bluetoothControl;
		setContentView(R.layout.dialog_confirm);
		findViewById(R.id.notify).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.notify_message)).setText(R.string.firework_update);
		findViewById(R.id.notify_icon).setBackgroundResource(android.R.drawable.ic_dialog_info);
		((TextView) findViewById(R.id.dialog_message)).setText(R.string.upgrade_message);
		findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogId(0);
				dismiss();
			}
		});
		findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogId(1);
				// The speaker's answer comes to this dialog's handler, which hands the screen's back
				// once it has come.
				mScreenHandler = mBluetoothControl.getMsgHandler();
				mBluetoothControl.setMsgHandler(mHandler);
				mWaiting = mBluetoothControl.tryToSendControlCmd(CMD_UPGRADE);
				if (!mWaiting) {
					Toast.makeText(getContext(), R.string.nia_please_connect_bluetooth, Toast.LENGTH_SHORT).show();
				}
				dismiss();
			}
		});
	}

	private final Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 12372 && mWaiting) {
				mWaiting = false;
				mBluetoothControl.setMsgHandler(mScreenHandler);
				if (msg.arg1 == 0) {
					Toast.makeText(getContext(), R.string.upgrade_success, Toast.LENGTH_LONG).show();
					getContext().sendBroadcast(new Intent(Constants.ACTION_UPGRADE_SUCCESS));
				} else {
					Toast.makeText(getContext(), R.string.upgrade_failed, Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	});
}
