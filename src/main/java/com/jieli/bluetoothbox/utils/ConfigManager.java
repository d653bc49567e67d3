package com.jieli.bluetoothbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
	
	/**
	 * Created lazily by getInstance. The constructor keeps only the preferences object, not the
	 * Context.
	 */
	private static ConfigManager mInstance;
	private SharedPreferences mSharedPreferences;
	private static final String SHAREDPREFERENCES_FILE_NAME = "config";
	private static final String SCENE_NUBMER = "scene_number";
	private static final String RADIO_VOLUME = "radio_volume";
	private static final String DEVICE_MUSIC_VOLUME = "device_music_volume";
	private static final String PHONE_MUSIC_PROGRESS = "phone_music_progress";
	private static final String PHONE_MUSIC_PROGRESS_MAX = "phone_music_progress_max";
	private static final String ID = "id";
	private static final String PLAY_STATE = "play_state";
	private static final String CLICK_POSITION = "click_position";
	private static final String FM_PLAY_PAUSE_STATE = "fm_play_pause_state";
	private static final String CURRENT_FREQUENCY = "current_frequency";
	private static final String DIRECT_NAME = "direct_name";
	private static final String REPEAT_NAME = "repeat_name";
	
	private final static String UPDATE_MENU = "upate_menu";
	private final static String UPDATE_MENU_FRAGMENT = "upate_menu_fragment";
	private final static String DEVICE_MUSIC_PLAY_PROGRESS = "play_progress";
	
	private final static String DEVICE_TOTT_TIME = "total_time";
	
	/**
	 * Synchronized so two threads cannot both see null and build two instances. The Context is
	 * checked on every call, even when an instance exists, but only the first caller's Context
	 * opens the file.
	 */
	public synchronized static ConfigManager getInstance(Context context) {
		if(context == null) {
			throw new NullPointerException("Context can not be null!");
		}
		if (mInstance == null) {
			mInstance = new ConfigManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Public, so code can also build its own instance, which opens the same "config" file by name.
	 */
	public ConfigManager(Context context) {
		mSharedPreferences = context.getSharedPreferences(SHAREDPREFERENCES_FILE_NAME, Activity.MODE_PRIVATE);
	}
	
	public void saveUpdateMenuFragment(int updateMenu){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(UPDATE_MENU_FRAGMENT, updateMenu);
		// Because commit() finishes the write before returning, a get right after this call sees
		// the new value.
		editor.commit();
	}
	/**
	 * Getters synchronize on the instance while savers do not. Each save calls edit() for its own
	 * Editor, so concurrent saves never share one.
	 */
	public synchronized int getUpdateMenuFragment() {
		// Defaults to -1, not 0, so callers can tell an unsaved value from a saved 0.
		int updateMenu = mSharedPreferences.getInt(UPDATE_MENU_FRAGMENT, -1);
		return updateMenu;
	}
	public void saveUpdateMenu(int updateMenu){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(UPDATE_MENU, updateMenu);
		editor.commit();
	}
	public synchronized int getUpdateMenu() {
		int updateMenu = mSharedPreferences.getInt(UPDATE_MENU, -1);
		return updateMenu;
	}
	
	public void saveSceneNum(int scene){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(SCENE_NUBMER, scene);
		editor.commit();
	}
	public synchronized int getSceneNum() {
		// Defaults to 0 when no scene was ever saved.
		int scene = mSharedPreferences.getInt(SCENE_NUBMER, 0);
		return scene;
	}
	 
	public void savePhoneMusicProgress(int progress){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PHONE_MUSIC_PROGRESS, progress);
		editor.commit();
	}
	
	/**
	 * Stored under the key "total_time", defaulting to 0.
	 */
	public synchronized int getDeviceTottTime() {
		int totalTime = mSharedPreferences.getInt(DEVICE_TOTT_TIME, 0);
		return totalTime;
	}
	public void saveDeviceTottTime(int totalTime){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(DEVICE_TOTT_TIME, totalTime);
		editor.commit();
	}
	
	public synchronized int getPhoneMusicProgress() {
		int progress = mSharedPreferences.getInt(PHONE_MUSIC_PROGRESS, 0);
		return progress;
	}
	
	public void savePhoneMusicProgressMax(int progressMax){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PHONE_MUSIC_PROGRESS_MAX, progressMax);
		editor.commit();
	}
	public synchronized int getRadioVoume() {
		int radioVolume = mSharedPreferences.getInt(RADIO_VOLUME, 0);
		return radioVolume;
	}
	
	public void saveRadioVolume(int radioVolume){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(RADIO_VOLUME, radioVolume);
		editor.commit();
	}
	
	public synchronized int getDeviceMusicVoume() {
		int deviceMusicVolume = mSharedPreferences.getInt(DEVICE_MUSIC_VOLUME, 0);
		return deviceMusicVolume;
	}
	public void saveDeviceMusicVolume(int deviceMusicVolume){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(DEVICE_MUSIC_VOLUME, deviceMusicVolume);
		editor.commit();
	}
	
	public synchronized int getPhoneMusicProgressMax() {
		int progressMax = mSharedPreferences.getInt(PHONE_MUSIC_PROGRESS_MAX, 0);
		return progressMax;
	}
	
	
	/**
	 * Written under the key "play_progress", not a key named after the method.
	 */
	public void savePlayProgress(int playProgress){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(DEVICE_MUSIC_PLAY_PROGRESS, playProgress);
		editor.commit();
	}
	public synchronized int getPlayProgress() {
		int playProgress = mSharedPreferences.getInt(DEVICE_MUSIC_PLAY_PROGRESS, 0);
		return playProgress;
	}
	
	public synchronized int getMyId() {
		// Defaults to -1, like the update-menu values, so 0 remains a real saved id.
		int id = mSharedPreferences.getInt(ID, -1);
		return id;
	}
	public void saveMyId(int id){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(ID, id);
		editor.commit();
	}
	
	
	public synchronized int getPlayState() {
		// Defaults to -1; saving -1 therefore reads back the same as never saving.
		int playState = mSharedPreferences.getInt(PLAY_STATE, -1);
		return playState;
	}
	public void savePlayState(int playState){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PLAY_STATE, playState);
		editor.commit();
	}
	
	public void saveClickPosition(int clickPosition){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(CLICK_POSITION, clickPosition);
		editor.commit();
	}
	
	public synchronized int getClickPosition() {
		int clickPosition = mSharedPreferences.getInt(CLICK_POSITION, 0);
		return clickPosition;
	}
	
	
	public void saveFmPlayState(int fmPlayState){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(FM_PLAY_PAUSE_STATE, fmPlayState);
		editor.commit();
	}

	public synchronized int getFmPlayState() {
		int fmPlayState = mSharedPreferences.getInt(FM_PLAY_PAUSE_STATE, 0);
		return fmPlayState;
	}
	
	public void saveCurrentFrequency(float currentFrequency){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putFloat(CURRENT_FREQUENCY, currentFrequency);
		editor.commit();
	}

	public synchronized float getCurrentFrequency() {
		// Stored with putFloat, so it must be read with getFloat. Reading this key as an int
		// throws ClassCastException.
		float currentFrequency = mSharedPreferences.getFloat(CURRENT_FREQUENCY, 0);
		return currentFrequency;
	}
	
	public void saveDirectName(String directName){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(DIRECT_NAME, directName);
		editor.commit();
	}

	public synchronized String getDirectName() {
		// Returns the empty string, never null, when nothing is stored. Saving null removes the
		// key, so this then returns the empty string too.
		String dircetName = mSharedPreferences.getString(DIRECT_NAME, "");
		return dircetName;
	}
	
	public void saveRepeatName(String repeatName){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(REPEAT_NAME, repeatName);
		editor.commit();
	}

	public synchronized String getRepeatName() {
		// Same empty-string default as getDirectName.
		String repeatName = mSharedPreferences.getString(REPEAT_NAME, "");
		return repeatName;
	}
}
