/*
 * Process-wide singleton holding state shared between screens. That state includes the
 * BluetoothControl, a static stack of activities, the current activity, fragment and handler, and
 * device-version match flags. It also holds the current device, the current file item and a list
 * of maps. onCreate builds the control and then publishes the instance, so getInstance returns
 * null until the application has been created. Screens read and write the fields through plain
 * getters and setters; none of them synchronizes, and each getter returns the stored reference
 * itself.
 */
package com.jieli.bluetoothbox;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.jieli.bluetoothbox.bean.CommonInfo;
import com.jieli.bluetoothbox.bean.DeviceInfo;
import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.FilePathItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class MyApplication extends Application {
	private static final String TAG = MyApplication.class.getSimpleName();

	/**
	 * Assigned in onCreate; a caller reaching getInstance before that gets null.
	 */
	private static MyApplication instance = null;

	// activity栈对象
	private static Stack<Activity> mActivityStack = new Stack<Activity>();

	private BluetoothControl mBluetoothControl;

	/**
	 * Device version, -1 until setVersion stores one; getVerison returns it unchanged.
	 */
	public int version_data = -1;

	private Activity mActivity;

	private boolean sub_record = false;
	private boolean useSeekbar= false;

	private boolean changeUsbSdFlag = false;

	private boolean alarmOn = false;
	
	private boolean alarmOFF = false;

	private boolean version_match = false;
	
	private boolean version_match50 = false;

	private boolean version_match00 = false;


	/**
	 * This public field and the accessor pair below read and write the same reference.
	 */
	public BaseContainerFragment mActivityFragment;
	
	/**
	 * Volume kept for a silent reset; 0 until setVolumeForSilentReset stores a value.
	 */
	private int volume = 0;
	
	private DeviceInfo mCurrDeviceInfo;
	
	private Handler mCurrentActvityHandler;
	
	private FilePathItem mFilePathItem;

	/**
	 * Starts as an empty list. getListMaps hands out this same list, so one caller's changes are
	 * seen by all, and setListMaps replaces it wholesale.
	 */
	private List<HashMap<String, CommonInfo>> listMaps = new ArrayList<HashMap<String, CommonInfo>>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Built before instance is assigned. getBluetoothControl still rebuilds it if it is ever
		// null.
		mBluetoothControl = new BluetoothControl(getApplicationContext());
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/***
	 * 移除Activity
	 *
	 * @param activity
	 */
	public void popActivity(Activity activity) {
		// Finishes the activity before removing it from the stack. A null argument is ignored, and
		// an activity not on the stack is still finished.
		if (activity != null) {
			activity.finish();
			mActivityStack.remove(activity);
		}
	}

	/** 存储一个Activity到栈中 **/
	public void pushActivity(Activity activity) {
		if (activity != null) {
			// Duplicates are allowed: pushing the same activity twice leaves two entries, and
			// popActivity removes only the first.
			mActivityStack.add(activity);
		}
	}

	public void clearAllActivity() {
		// Pops from the top, so activities finish newest first; the stack is empty afterwards.
		while (!mActivityStack.isEmpty()) {
			Activity activity = mActivityStack.pop();
			if (activity != null) {
				activity.finish();
			}
		}
		mActivityStack.clear();
	}

	public BluetoothControl getBluetoothControl() {
		// Rebuilds the control on the application context when it is missing, so this getter never
		// returns null.
		if (mBluetoothControl == null) {
			mBluetoothControl = new BluetoothControl(getApplicationContext());
		}
		return mBluetoothControl;
	}

	public void setVersion(int version_data) {
		this.version_data = version_data;
	}

	public int getVerison() {
		return this.version_data;
	}

	public void setCurrentActivityFragment(BaseContainerFragment fragment) {
		this.mActivityFragment = fragment;
	}

	public BaseContainerFragment getCurrentActivityFragment() {
		return mActivityFragment;
	}

	public void setCurrentActivity(Activity act) {
		this.mActivity = act;
	}

	public Activity getCurrentActivity() {
		return this.mActivity;
	}

	/**
	 * Three independent version-match flags, each false until set; nothing here links them to
	 * version_data.
	 */
	public void setMatchVersionFlag(boolean flag) {
		this.version_match = flag;
	}
	
	public boolean getMatchVersionFlag() {
		return this.version_match;
	}
	
	public void setMatchVersionFlag50(boolean flag) {
		this.version_match50 = flag;
	}
	
	public boolean getMatchVersionFlag50() {
		return this.version_match50;
	}
	
	public void setMatchVersionFlag00(boolean flag) {
		this.version_match00 = flag;
	}
	
	public boolean getMatchVersionFlag00() {
		return this.version_match00;
	}

	/**
	 * Each flag in the pairs below starts false and holds whatever the last caller set.
	 */
	public void setSubRecordMode(boolean flag) {
		this.sub_record = flag;
	}

	public boolean getSubRecordMode() {
		return this.sub_record;
	}
	
	public void setChangeUsbSdFlag(boolean flag) {
		this.changeUsbSdFlag = flag;
	}
	
	public boolean getChangeUsbSdFlag() {
		return this.changeUsbSdFlag;
	}
	
	public void setAlarmOn(boolean flag) {
		this.alarmOn = flag;
	}
	
	public boolean getAlarmOn() {
		return this.alarmOn;
	}
	
	public void setVolumeSeekbar(boolean flag) {
		this.useSeekbar = flag;
	}
	
	public boolean getVolumeSeekbar() {
		return this.useSeekbar;
	}
	
	/**
	 * Holds the handler of whichever screen set it last; a later call replaces it.
	 */
	public void setActivityHandler(Handler mHandler) {
		this.mCurrentActvityHandler = mHandler;
	}
	
	public Handler getCurrentActivityHandler() {
		return mCurrentActvityHandler;
	}
	
	public void setVolumeForSilentReset(int volume) {
		this.volume = volume;
	}
	
	public int getVolumeForSilentReset() {
		return this.volume;
	}

	public DeviceInfo getCurrDeviceInfo() {
		return mCurrDeviceInfo;
	}

	/**
	 * MainActivity sets this to null on exit.
	 */
	public void setCurrDeviceInfo(DeviceInfo currDeviceInfo) {
		this.mCurrDeviceInfo = currDeviceInfo;
	}
	
	public void setCurrentFileItem(FilePathItem filePathItem) {
		this.mFilePathItem = filePathItem;
	}
	
	public FilePathItem getFilePathItem() {
		return mFilePathItem;
	}

	public List<HashMap<String, CommonInfo>> getListMaps() {
		return listMaps;
	}

	public void setListMaps(List<HashMap<String, CommonInfo>> listMaps) {
		this.listMaps = listMaps;
	}
}
