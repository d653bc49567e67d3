/*
 * Holds app-wide settings in two kinds of fields: public static booleans and final String
 * identifiers. The booleans are not final, so any class can change them at runtime, and every
 * reader then sees the new value because one copy is shared. Nothing here synchronizes access, so
 * threads that write these flags must coordinate among themselves. The ACTION_ and KEY_ strings
 * are fixed identifiers, and a sender and a receiver match only when both use exactly the same
 * constant.
 */
package com.jieli.bluetoothbox.lib;

/**
 * The Constants
 * For save the action and status
 */
@SuppressWarnings("all")
public class Constants {
	/**
	 * The values below are only starting values, because any code may reassign these flags;
	 * restarting the process resets them to what is written here.
	 */
	public static boolean UPDATE_DETAIL = true;
	public static boolean UPDATE_BON = true;
	public static boolean UPDATE_LISTVIEW = true;
	public static boolean UPDATE_SELECT = false;
	public static boolean CHANGE_MODE = false;
	public static boolean UPDATE_VOLUME = true;
	public static boolean UPDATE_BTN = true;
	public static boolean UPDATE_CHECKBOX = true;
	public static boolean UPDATE_DEVICE = true;

	/**
	 * These connection flags are shared in the same way as the UPDATE_ flags above: they are
	 * mutable statics with no lock around them.
	 */
	public static boolean BLUETOOTH_PROGRESS_FLAG = true;
	public static boolean BLUETOOTH_CONNECT_FLAG = true;
	public static boolean BLUETOOTH_FRAGMENT_FLAG = false;
	public static boolean BLUETOOTH_CHANGE_DEVICE = false;
	public static final String ACTION_NETRADIO_STATUS = "com.jieli.bluetooth.netradio_status";
	public static final String ACTION_BLUETOOTH_SETTINGS = "com.jieli.bluetooth.settings";
	public static final String ACTION_BLUETOOTH_SETTING = "com.jieli.bluetooth.my.settings";
	public static final String ACTION_CHANGE_DEV_VOLUME = "com.jieli.bluetooth.change_dev_volume";
	public static final String ACTION_VERSION_SUCCESS = "com.jieli.version_success_paired";
	public static final String ACTION_UPGRADE_SUCCESS = "com.jieli.firework.upgrade.success";
	public static final String ACTION_LIST_DATA_CHANGE = "com.jieli.bluetooth.list_data_change";
	public static final String ACTION_PHONE_MUSIC_PLAY_PAUSE = "com.jieli.phone.music.playandpaused";
	public static final String ACTION_UPDATE_LIST_DEVICE = "com.jieli.bluetooth.device.update_list";
	public static final String ACTION_CHANGE_DEVICE = "com.jieli.bluetooth.device.change";
	public static final String ACTION_CHANGE_MY_MODE = "com.jieli.change_my_mode";
	public static final String ACTION_DEVICE_NO_READY = "com.jieli.phone.music.device.media.no.ready";
	public static final String ACTION_UPDEATE_PLAYING_FILE = "com.jieli.bluetooth.update_playing_file_flag";
	public static final String ACTION_UPDATE_ID3_DATA = "com.jieli.bluetooth.update_id3_data";
	public static final String ACTION_RECEIVING_DIR_DATA = "com.jieli.bluetooth.receiving_dir_data";
	public static final String ACTION_RECEIVING_ID3_DATA = "com.jieli.bluetooth.receiving_id3_data";
	public static final String ACTION_CHANGE_LIGHT = "com.jieli.light";
	public static final String ACTION_DATABASE_CLEAR = "com.jieli.bluetooth.database_clear";
	// volume up event
	public static final String ACTION_VOLUME_UP = "com.jieli.bluetooth.action_volume_up";
	// volume down event
	public static final String ACTION_VOLUME_DOWN = "com.jieli.bluetooth.action_volume_down";
	/**
	 * The string values are what must match between users, so editing a value breaks any listener
	 * that compares it literally rather than through the constant.
	 */
	public static final String ACTION_DEVICE_MODE_SWITCH = "com.jieli.bluetooth.device_mode_switch";
	// key code event
	public static final String ACTION_KEY_CODE = "com.jieli.keycode";
	/**
	 * Unlike the dotted ACTION_ values above, this value is a bare word.
	 */
	public static final String ACTION_KEY_DEVICE_MODE = "device_mode";

	//bluetooth
	public final static String KEY_BATTERY = "battery"; //Battery
	/**
	 * The KEY_ values are short plain names and do not use the dotted form of the ACTION_ strings.
	 */
	public final static String KEY_SETTING = "setting"; //Settings
	public final static String KEY_EQ_SETTING = "eq_setting";
	public final static String KEY_CONNECTION = "connection";

}
