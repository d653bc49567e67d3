package com.jieli.bluetoothbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * Base of every activity: holds the application's BluetoothControl, swaps fragments into a
 * container and shows toasts. onCreate sets no content view, since subclasses call
 * requestWindowFeature after it.
 */
public class BaseActivity extends FragmentActivity {

	protected BluetoothControl mBluetoothControl;

	private Toast mToastShort;
	private Toast mToastLong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication application = (MyApplication) getApplication();
		mBluetoothControl = application.getBluetoothControl();
		application.pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		((MyApplication) getApplication()).popActivity(this);
		super.onDestroy();
	}

	/**
	 * Replaces the container's fragment under the tag and keeps the old one on the back stack, so
	 * it can be found again by its tag. Allows state loss, since broadcasts can ask for a change
	 * after onSaveInstanceState.
	 */
	public void changeFragment(int containerId, Fragment fragment, String fragmentTag) {
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(containerId, fragment, fragmentTag);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * One Toast per length is reused and its text replaced.
	 */
	public void showToastShort(int msg) {
		if (mToastShort != null) {
			mToastShort.setText(msg);
		} else {
			mToastShort = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}
		mToastShort.show();
	}

	public void showToastLong(int msg) {
		if (mToastLong != null) {
			mToastLong.setText(msg);
		} else {
			mToastLong = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		}
		mToastLong.show();
	}
}
