/*
 * Splash screen that animates the logo and moves on once Bluetooth is usable. clickLogo runs after
 * one second, or six when the device has no Bluetooth adapter, or sooner on a tap or long press.
 * With no adapter it shows a notice dialog. When Bluetooth is off it asks the system to enable it
 * and re-checks on approval; when it is on, it starts MainTaskActivity and finishes. The shared
 * BluetoothControl from MyApplication is initialized in onCreate only if Bluetooth is already on,
 * and the back key opens a confirm dialog that releases the control before finishing.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothcontrol.BluetoothControl;

import java.io.File;

public class WelcomeActivity extends BaseActivity {
	private static final String TAG = "WelcomeActivity";
	public static final boolean DBG = false;
	private MyApplication myApplication;
	private Intent verIntent;
	private int sdk;
	private Context mContext;
	private int sdkver;
	private ConfirmDialog noticeDialog;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothControl mBluetoothControl = null;
	private Toast mToast = null;
	/**
	 * Request code that links enableBluetoothAdapter to its case in onActivityResult.
	 */
	private static final int CODE_REQUEST_ENABLE_BLUETOOTH = 0x6688; // Intent请求码 开启蓝牙
	private boolean mOpenningSelectDevice = false;
	/**
	 * Its handleMessage adds nothing. It posts clickLogoTask and is passed to the control through
	 * setMsgHandler.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, hence this order.
		WelcomeActivity.this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_layout);
		myApplication = (MyApplication) getApplication();
		mContext = myApplication.getApplicationContext();
		mBluetoothControl = myApplication.getBluetoothControl();
		// getDefaultAdapter returns null on devices without Bluetooth; clickLogo and the splash
		// delay both branch on that null.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			showToast(R.string.mBluetoothAdapter_info);
		} else {
			if (mBluetoothAdapter.isEnabled()) {
				// Skipped when Bluetooth is off. In that case, approval in the enable prompt leads
				// straight to MainTaskActivity without init being called here.
				mBluetoothControl.init();// 初始化
			}
		}

		initUiAndListener();
	}

	private void initUiAndListener() {
		ImageView btLogo = (ImageView) findViewById(R.id.btlogo);
		Animation scaleAnimation = AnimationUtils
				.loadAnimation(this, R.anim.scale);
		btLogo.startAnimation(scaleAnimation);
		// 没有蓝牙适配器时停留更久，以便看到提示
		if (mBluetoothAdapter == null) {
			// Tapping reaches clickLogo sooner; onPause drops the task once the screen is left.
			mHandler.postDelayed(clickLogoTask, 6 * 1000);
		} else {
			// With an adapter the splash shows for one second before clickLogo runs by itself.
			mHandler.postDelayed(clickLogoTask, 1 * 1000);
		}
		// A tap or long press calls clickLogo early. With no adapter the dialog does not pause the
		// activity, so the pending task still fires and showNoticeDialog reuses the same dialog.
		btLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickLogo();
			}
		});
		btLogo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clickLogo();
				// Consumed, so no click follows and MainTaskActivity is started once.
				return true;
			}
		});
	}

	/**
	 * Posted once from initUiAndListener and removed in onPause.
	 */
	Runnable clickLogoTask = new Runnable() {

		@Override
		public void run() {
			clickLogo();
		}
	};

	/**
	 * Each call re-reads the adapter state, so it gives the same answer whether reached from the
	 * timer, a click or an activity result.
	 */
	private void clickLogo() {
		if (mBluetoothAdapter == null) {
			String info = this.getResources().getString(
					R.string.mBluetoothAdapter_info);
			showNoticeDialog(info);
			return;
		}
		// When Bluetooth is off, the toast shows and the system enable prompt opens; the answer
		// returns under CODE_REQUEST_ENABLE_BLUETOOTH.
		if (!mBluetoothAdapter.isEnabled()) {
			showToast(R.string.btlogo_showToast);
			enableBluetoothAdapter();// 启动蓝牙
		} else {
			Intent intent = new Intent();
			intent.setClass(WelcomeActivity.this, MainTaskActivity.class);
			startActivity(intent);
			// Finishing removes the splash, so back from MainTaskActivity does not return here.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		// Request code 4096 only passes mHandler to the control again and takes no further action.
		switch (requestCode) {
		case 4096:
			mBluetoothControl.setMsgHandler(mHandler);
			if (mBluetoothControl.getSocketConnectedDevice() != null && resultCode == 1) {
			}
			break;
		case CODE_REQUEST_ENABLE_BLUETOOTH:
			Log.i(TAG, "CODE_REQUEST_ENABLE_BLUETOOTH");
			// Re-runs the check only when the user allowed it; after a refusal the splash stays
			// and a tap on the logo asks again.
			if (resultCode == RESULT_OK) {
				clickLogo();
			}
			if (mOpenningSelectDevice) {
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed to the exit dialog, so it never finishes the splash
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog(R.string.exit_title);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any pending toast so it does not show over the next screen, and the pending
		// entry, so leaving the screen starts nothing more.
		mHandler.removeCallbacks(clickLogoTask);
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes mHandler to the control again on every resume, including after the enable prompt
		// returns.
		mBluetoothControl.setMsgHandler(mHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean isPrivateFileExist(String fileName)// 私有文件是否存在
	{
		// Searches the names in the app's private files directory for an exact match; an empty
		// listing returns false at once.
		Context ctx = getApplicationContext();
		boolean isExist = false;
		// 把应用程序下的所有文件变成数组
		String[] fileList = ctx.fileList();

		// 如果文件夹为空就不用这个方法了
		if (fileList.length <= 0) {
			return isExist;
		}

		// 遍历
		for (String fName : fileList) {
			if (fName.equals(fileName)) {
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	private void createShortcut()// 创建快捷方式-桌面
	{
		// Asks the launcher through the INSTALL_SHORTCUT broadcast, with "duplicate" false so no
		// second copy is requested. The target intent's component joins the package name with this
		// activity's local class name.
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式显示的名字
		intent.putExtra("android.intent.extra.shortcut.NAME",
				getString(R.string.app_launcher_name));
		// 快捷方式不允许有重复
		intent.putExtra("duplicate", false);

		Intent mainIntent = new Intent("android.intent.action.MAIN");
		mainIntent.addCategory("android.intent.category.LAUNCHER");
		mainIntent.setComponent(new ComponentName(this.getPackageName(),
				this.getPackageName() + "." + this.getLocalClassName()));
		// 快捷方式关联的意图
		intent.putExtra("android.intent.extra.shortcut.INTENT", mainIntent);

		intent.putExtra(
				"android.intent.extra.shortcut.ICON_RESOURCE",
				Intent.ShortcutIconResource.fromContext(this,
						com.jieli.bluetoothcontrol.R.drawable.ic_launcher));
		sendBroadcast(intent);
	}

	private void removeShortcurt()// 删除快捷方式-桌面
	{
		// Sends the launcher's UNINSTALL_SHORTCUT broadcast, matched by the shortcut name and
		// target component in the three local strings.
		Intent intent = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");

		String appname = "xx.xx.xx";
		String packagename = "xx.xx.xx";
		String activityname = "xx.xx.xx.XxActivity";

		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);
		intent.putExtra(
				Intent.EXTRA_SHORTCUT_INTENT,
				new Intent().setComponent(new ComponentName(packagename,
						activityname)).setAction(Intent.ACTION_MAIN));
		sendBroadcast(intent);
	}

	private String mLockFile = "app_has_opened_lock.txt";

	/**
	 * The marker file in the app's files directory records an earlier launch; only when it is
	 * absent is it created and the shortcut requested. A failure to create it is printed and the
	 * shortcut is still requested, so the next call asks again.
	 */
	private void checkAppFirstOpen() {
		Context ctx = getApplicationContext();
		if (!isPrivateFileExist(mLockFile)) {// 如果不存在，创建桌面快捷方式
			File file = null;
			try {
				file = new File(ctx.getFilesDir().getAbsolutePath()
						+ File.separator + mLockFile);
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}

			createShortcut();// 创建桌面快捷图标
		}
	}

	private void enableBluetoothAdapter() {
		Intent intent_bt = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Opens the system enable prompt; the user's answer comes back through onActivityResult.
		startActivityForResult(intent_bt, CODE_REQUEST_ENABLE_BLUETOOTH);
	}

	/**
	 * 显示没有找到蓝牙设备对话框
	 * 
	 * @param info
	 */
	private void showNoticeDialog(String info) {
		// Built once and then reused, so only the first info string becomes its message. Later
		// calls reapply the same buttons, and a dialog already showing is dismissed and shown
		// again.
		if (noticeDialog == null) {
			noticeDialog = new ConfirmDialog(this, info);
		}
		if (noticeDialog != null && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}

		noticeDialog.setNotifyVisibility(View.VISIBLE);
		noticeDialog.setNotify(getString(R.string.dialog_notify));
		noticeDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
		noticeDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
		noticeDialog.setLeft(R.string.dialog_notify_btn_no);
		noticeDialog.setRight(R.string.dialog_notify_btn_yes);
		if (!noticeDialog.isShowing()) {
			noticeDialog.show();
		}
		// The listener reacts only to the positive button, which dismisses the dialog.
		noticeDialog
				.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dialog, int btn) {
						switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							noticeDialog.dismiss();
							break;
						}
					}
				});

	}

	private void showExitDialog(int info) {
		// A new dialog is built on every back press; its positive button releases the shared
		// control and finishes the splash.
		ConfirmDialog mExitDialog = new ConfirmDialog(this, info);
		if (mExitDialog != null && mExitDialog.isShowing()) {
			mExitDialog.dismiss();
		}

		mExitDialog.setNotifyVisibility(View.VISIBLE);
		mExitDialog.setNotify(getString(R.string.dialog_notify));
		mExitDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
		mExitDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
		mExitDialog.setLeft(R.string.dialog_notify_btn_no);
		mExitDialog.setRight(R.string.dialog_notify_btn_yes);
		if (!mExitDialog.isShowing()) {
			mExitDialog.show();
		}
		mExitDialog
				.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dialog, int btn) {
						switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							mBluetoothControl.release();
							finish();
							break;
						}
					}
				});

	}

	/**
	 * Toast 通知
	 * 
	 * @param resId
	 */
	private void showToast(int resId) {
		// Cancelling the previous toast stops long toasts from queueing, and the kept reference
		// lets onPause cancel the last one.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
		mToast.show();
	}
}
