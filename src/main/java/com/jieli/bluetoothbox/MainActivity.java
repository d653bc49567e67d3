/*
 * Hosts the app's screens in R.id.container, starting on MainFragment, and replaces them through
 * changeFragment in response to broadcasts and back navigation. A receiver registered on the
 * application context in onCreate, and removed in onDestroy, reacts to Bluetooth disconnects, ACL
 * connections and device mode switches. Mode 0 returns to MainFragment, while modes 1 to 3 pick a
 * radio or music screen. The top bar's left button and the back key share one path. Off
 * MainFragment they return to it; on MainFragment, two back presses within two seconds release the
 * shared Bluetooth control and end the process.
 */
package com.jieli.bluetoothbox;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.fragments.DeviceMusicFragment;
import com.jieli.bluetoothbox.fragments.MainFragment;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.subfragments.SubRadioFragment;

import java.util.List;

public class MainActivity extends BaseActivity {
	private String tag = getClass().getSimpleName();
	/**
	 * Request code that links settingBluetooth to its case in onActivityResult; a result arriving
	 * under any other code is ignored there.
	 */
	private static final int ACTION_BLUETOOTH_SETTINGS = 0x8888;
	/**
	 * Window in milliseconds within which a second back press on MainFragment exits.
	 */
	private static final int TIME_INTERVAL = 2000;
	private Topbar mTopBar;
	/**
	 * Time of the last back press on MainFragment. It starts at 0, so the first press can never
	 * exit.
	 */
	private long mBackPressedTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// Tagged with the simple class name, so onBackPressed can find this same instance again
		// with findFragmentByTag.
		changeFragment(R.id.container, new MainFragment(),
				MainFragment.class.getSimpleName());
		mTopBar = (Topbar) findViewById(R.id.top_bar);
		mTopBar.setOnLeftClickListener(onLeftClickListener);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction("com.jieli.bluetooth.device_mode_switch");
		intentFilter.addAction("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED");
		// Registered on the application context rather than on the activity; onDestroy must
		// unregister on that same context.
		MyApplication.getInstance().registerReceiver(mReceiver,
				intentFilter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTION_BLUETOOTH_SETTINGS:
			Intent mIntent = new Intent();
			mIntent.setAction("com.jieli.bluetooth.my.settings");
			sendBroadcast(mIntent);
			break;
		}
	}

	/**
	 * Opens the system Bluetooth settings under ACTION_BLUETOOTH_SETTINGS, so the return reaches
	 * onActivityResult.
	 */
	public void settingBluetooth() {// 蓝牙设置
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, ACTION_BLUETOOTH_SETTINGS);
	}

	/**
	 * Dispatches on the action string. Only the three actions in the filter arrive, and each has
	 * its own branch.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// On disconnect, the toast appears only while Constants.BLUETOOTH_CONNECT_FLAG is
			// false. In every case the control is released and MainFragment is shown.
			if ("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED".equals(action)) {
				if (Constants.BLUETOOTH_CONNECT_FLAG == false) {
					showToastShort(R.string.No_bluetooth_please_connect_with_the_device);
				}
				mBluetoothControl.release();
				changeFragment(R.id.container, new MainFragment(),
						MainFragment.class.getSimpleName());
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED
					.equalsIgnoreCase(action)) {
				// EXTRA_DEVICE carries the newly connected device; only its name is logged.
				BluetoothDevice mBluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.i(tag, "MainActivity: We are now connected to "
						+ mBluetoothDevice.getName());

			} else if ("com.jieli.bluetooth.device_mode_switch".equals(action)) {
				// A missing device_mode extra defaults to 0, which shows MainFragment.
				int switchMode = intent.getIntExtra("device_mode", 0);
				Log.i(tag, "MainActivity: ACTION_DEVICE_MODE_SWITCH switchMode=" + switchMode);

				if (switchMode == 0) {
					changeFragment(R.id.container, new MainFragment(),
							MainFragment.class.getSimpleName());
				} else if (switchMode == 1) {
					// For mode 1 the screen depends on the name getPlayModeName(1) returns.
					// "radio" gives SubRadioFragment, "music" gives DeviceMusicFragment, and any
					// other name leaves the current screen unchanged.
					Log.i(tag, "--modeName:" + mBluetoothControl.getPlayModeName(switchMode));
					if (mBluetoothControl.getPlayModeName(switchMode).equals(
							"radio")) {
						// The fragment list and back stack size are only logged. The
						// findFragmentByTag result below is discarded, and a fresh
						// SubRadioFragment is created each time.
						List<Fragment> fragmentList = getSupportFragmentManager()
								.getFragments();
						for (Fragment f : fragmentList) {
							Log.w(tag, "f=" + f);
						}
						Log.i(tag,
								"11 size="
										+ MainActivity.this
												.getSupportFragmentManager()
												.getBackStackEntryCount());
						MainActivity.this
								.getSupportFragmentManager().findFragmentByTag(
										SubRadioFragment.class.getSimpleName());
						changeFragment(R.id.container, new SubRadioFragment(),
								SubRadioFragment.class.getSimpleName());

					} else if (mBluetoothControl.getPlayModeName(switchMode)
							.equals("music")) {
						List<Fragment> fragmentList = getSupportFragmentManager()
								.getFragments();
						for (Fragment f : fragmentList) {
							Log.w(tag, "f=" + f);
						}
						Log.i(tag,
								"11 size="
										+ MainActivity.this
												.getSupportFragmentManager()
												.getBackStackEntryCount());
						MainActivity.this
								.getSupportFragmentManager().findFragmentByTag(
										DeviceMusicFragment.class
												.getSimpleName());
						changeFragment(R.id.container, new DeviceMusicFragment(),
								DeviceMusicFragment.class.getSimpleName());

					}

				} else if (switchMode == 2 || switchMode == 3) {
					// Modes 2 and 3 both show SubRadioFragment without consulting the mode name.
					// Any value other than 0 to 3 changes nothing.
					List<Fragment> fragmentList = getSupportFragmentManager()
							.getFragments();
					for (Fragment f : fragmentList) {
						Log.w(tag, "f=" + f);
					}
					Log.i(tag,
							"22 size="
									+ MainActivity.this
											.getSupportFragmentManager()
											.getBackStackEntryCount());
					MainActivity.this.getSupportFragmentManager()
							.findFragmentByTag(
									SubRadioFragment.class.getSimpleName());
					changeFragment(R.id.container, new SubRadioFragment(),
							SubRadioFragment.class.getSimpleName());
				}

			}
		}
	};

	/**
	 * Acts as back only when the container is not showing MainFragment, so the top bar never
	 * reaches the double-press exit prompt.
	 */
	private final Topbar.OnLeftClickListener onLeftClickListener = new Topbar.OnLeftClickListener() {
		@Override
		public void onClick(View view) {
			Fragment f = MainActivity.this.getSupportFragmentManager()
					.findFragmentById(R.id.container);
			if (!(f instanceof MainFragment)) {
				onBackPressed();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The fragment currently in the container decides between the exit check and returning to
		// MainFragment.
		Fragment f = MainActivity.this.getSupportFragmentManager()
				.findFragmentById(R.id.container);
		if (f instanceof MainFragment) {
			// Example: a first press at 10000 ms stores 10000. A second press at 11500 exits
			// because 12000 > 11500, while one at 12500 shows the toast again and restarts the
			// window.
			if (mBackPressedTimes + TIME_INTERVAL > System.currentTimeMillis()) {
				// Releases the shared control and clears the stored device before finishing and
				// ending the process.
				MyApplication.getInstance().getBluetoothControl().release();
				MyApplication.getInstance().setCurrDeviceInfo(null);
				finish();
				System.exit(0);
			} else {
				showToastShort(R.string.nia_double_tap_to_exit);
				mBackPressedTimes = System.currentTimeMillis();
			}

		} else {
			// Reuses a MainFragment still held by the fragment manager under its tag, otherwise
			// creates one. super.onBackPressed is never called, so the back stack is not popped
			// here.
			Fragment fragment = MainActivity.this.getSupportFragmentManager()
					.findFragmentByTag(MainFragment.class.getSimpleName());
			Log.e(tag, "==============fragment=" + f + ", f=" + fragment);
			if (fragment == null) {
				changeFragment(R.id.container, new MainFragment(),
						MainFragment.class.getSimpleName());
			} else {
				changeFragment(R.id.container, fragment,
						MainFragment.class.getSimpleName());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must match the application-context registration in onCreate; unregistering from a
		// context the receiver was not registered on throws IllegalArgumentException.
		if (mReceiver != null) {
			MyApplication.getInstance().unregisterReceiver(mReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only delegates; back-key behaviour lives in onBackPressed.
		return super.onKeyDown(keyCode, event);
	}
}
