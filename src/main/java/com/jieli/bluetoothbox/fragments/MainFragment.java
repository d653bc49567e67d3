/*
 * Drives the main menu grid of a Bluetooth speaker controller. Each tile is a single-key map in
 * mListMaps, keyed connection, bt_case, udisk, music, radio, eq_setting, battery or setting, and
 * clicks and icon updates find tiles by that key rather than by position. onActivityCreated
 * registers mHandler with mBluetoothControl, seeds the list, wires clicks and starts a timer.
 * Control messages then rebuild the tiles from the device's play-mode list, track connection and
 * the current device, and smooth battery readings into icons. The timer polls the play mode every
 * 500 ms and syncUIState highlights the matching tile; onDestroyView cancels the timer and
 * unregisters the receiver that onActivityCreated registered.
 */
package com.jieli.bluetoothbox.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.adapter.MainAdapter;
import com.jieli.bluetoothbox.bean.CommonInfo;
import com.jieli.bluetoothbox.bean.DeviceInfo;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothcontrol.PlayModeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends BaseContainerFragment {

    /**
     * Bundle key under which newInstance stores its boolean argument.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Log tag taken from the runtime class name.
     */
    private String tag = getClass().getSimpleName();
    private GridView mGridView;

    private BluetoothAdapter mBtAdapter;
    private List<PlayModeInfo> mPlayModeList;
    private List<PlayModeInfo> mPlayModeInfoList;
    /**
     * Device the phone currently has an audio connection to, as reported by mBluetoothControl; it
     * is refreshed on the connection tap, on resume, on the settings broadcast, on disconnect and
     * in updatePlayingInfo.
     */
    private BluetoothDevice autoDevice;
    /**
     * Seeded in onActivityCreated from the connect state of the application's current DeviceInfo,
     * or false when there is none.
     */
    private boolean isConnected = false;
    /**
     * Labels and icons come from two parallel resource arrays, so index i in menuArray pairs with
     * index i in mTypeArray; the TypedArray is recycled in onDestroyView.
     */
    private String[] menuArray;
    private TypedArray mTypeArray;
    /**
     * Each entry holds exactly one key that names its tile. The initial empty list is replaced in
     * onActivityCreated by the list kept in MyApplication.
     */
    private List<HashMap<String, CommonInfo>> mListMaps = new ArrayList<HashMap<String, CommonInfo>>();
    private MainAdapter mAdapter;
    /**
     * Last play mode read from the device. A value of -1 makes most tiles show the please-connect
     * toast, and 0 to 3 choose which tile syncUIState highlights.
     */
    private int currMode;
    /**
     * Bonded devices, with the application's current device at index 0 when one is known.
     */
    private final List<DeviceInfo> mDeviceList = new ArrayList<DeviceInfo>();
    private boolean noRadioDeviceMusicFlag = false;
    private boolean noRadioFlag = false;
    private boolean noDeviceMusicFlag = false;
    private boolean radioDeviceMusicFlag = false;
    /**
     * Last value from getBatteryNum, compared against the bands up to 34, 35 to 36, 37 and from
     * 38.
     */
    private int batteryNum;
    private String myModeName;
    /**
     * Per-band counters of consecutive battery readings; a reading in one band resets the other
     * three.
     */
    private int mBatteryLevel1;
    private int mBatteryLevel2;
    private int mBatteryLevel3;
    private int mBatteryLevel4;
    /**
     * A reading must land in the same band this many times in a row before the battery icon
     * changes.
     */
    private static final int BATTERY_COUNT = 6;

    /**
     * Wraps the flag in the argument bundle so the framework can restore it when it recreates the
     * fragment.
     */
    public static MainFragment newInstance(boolean param1) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Only inflates and keeps the grid; the adapter and click listener are attached in
     * onActivityCreated, once the activity and the shared tile list are available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is registered first so that the control's mode, connection and battery
        // messages reach this fragment from now on.
        mBluetoothControl.setMsgHandler(mHandler);
        // Seeds currMode so that click checks against -1 work before the first timer tick has
        // polled the device.
        currMode = mBluetoothControl.getDevicePlayMode();

        // The activity's top bar is blanked while this menu is shown.
        Topbar topbar = (Topbar) getActivity().findViewById(R.id.top_bar);
        topbar.setTitle("");
        topbar.setLeftIcon(0);
        topbar.setRightIcon(0);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices can be null when the adapter is unavailable, so both uses below are
        // guarded.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices != null) {
            Log.w(tag, "device size=" + pairedDevices.size() + ", getName= " + mBtAdapter.getName());
        }
        // Cleared so that running onActivityCreated again does not duplicate entries.
        mDeviceList.clear();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            DeviceInfo deviceInfo = MyApplication.getInstance().getCurrDeviceInfo();
            for (BluetoothDevice device : pairedDevices) {
                Log.e(tag,
                        "device name=" + device.getName() + ",isConnected "
                                + mBluetoothControl.isConnected() + ",isSocketConnected "
                                + mBluetoothControl.isSocketConnected() + ",Address="
                                + device.getAddress());
                // 当前连接设备重复不添加
                if (deviceInfo == null || device.getName() == null
                        || !device.getName().equals(deviceInfo.getBluetoothDevice().getName())) {
                    mDeviceList.add(new DeviceInfo(device, false));
                }
            }

            if (deviceInfo != null) {
                // Putting the current device first makes it the one that the 12339 message marks
                // as connected.
                mDeviceList.add(0, deviceInfo);
            }

        } else {
            showToastShort(getString(R.string.no_devices_have_been_paired));
        }

        final DeviceInfo deviceInfo = MyApplication.getInstance().getCurrDeviceInfo();
        isConnected = false;
        if (deviceInfo != null) {
            isConnected = deviceInfo.isConnectState();
        }

        Log.e(tag,
                "curr mode=" + currMode + ", state=" + mBluetoothControl.getDevicePlayStatus()
                        + ", isConnected=" + isConnected);

        // 注册广播
        registerBroadcast();

        // Labels and icons are read on every call, but they are only used when the shared list is
        // empty.
        menuArray = getResources().getStringArray(R.array.menu_list);
        mTypeArray = getResources().obtainTypedArray(R.array.menu_icons);

        mListMaps = MyApplication.getInstance().getListMaps();
        // Tiles are seeded from resources only when the application has no list yet. Indexes 0 to
        // 4 get the keys below, and any further index would add an empty map.
        if (mListMaps.size() <= 0 && menuArray != null) {
            for (int i = 0; i < menuArray.length; i++) {
                HashMap<String, CommonInfo> map = new HashMap<String, CommonInfo>();
                Drawable drawable = getResources().getDrawable(mTypeArray.getResourceId(i, 0));

                switch (i) {
                    case 0:
                        map.put("connection", new CommonInfo(i, menuArray[i], drawable));
                        break;

                    case 1:
                        map.put("bt_case", new CommonInfo(i, menuArray[i], drawable));
                        break;

                    case 2:
                        map.put("eq_setting", new CommonInfo(i, menuArray[i], drawable));
                        break;
                    case 3:
                        // The battery tile starts without an icon; the battery handling and
                        // syncUIState set one later.
                        map.put("battery", new CommonInfo(i, menuArray[i], null));
                        break;
                    case 4:
                        map.put("setting", new CommonInfo(i, menuArray[i], drawable));
                        break;
                }
                mListMaps.add(map);
            }
        }

        // The adapter is created once per fragment instance and is built on the list in mListMaps
        // at that moment.
        if (mAdapter == null) {
            mAdapter = new MainAdapter(getActivity(), mListMaps);
        }

        mGridView.setAdapter(mAdapter);

        if (mGridView != null) {
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position indexes straight into mListMaps, because the adapter was
                    // built on the same list; the key in that map decides the action.
                    HashMap<String, CommonInfo> map = mListMaps.get(position);
                    Log.e(tag, "position=" + position + ", currMode=" + currMode);

                    if (map.containsKey("connection")) {
                        Log.e(tag, "connection");
                        // BLUETOOTH_CONNECT_FLAG is true while no RFCOMM link is up (12309 sets it
                        // and 12308 clears it), so a tap tries to connect only in that state and
                        // otherwise reports that the device is already connected.
                        if (Constants.BLUETOOTH_CONNECT_FLAG) {
                            mBluetoothControl.initBluetoothDevice();
                            mBluetoothControl.setVersionIdString(getResources().getString(
                                    R.string.cfg_id_version));

                            // 1.获取设备
                            autoDevice = mBluetoothControl.getAudioConnectedDevice();
                            // 2.连接设备
                            if (autoDevice != null && !mBluetoothControl.isConnected()) {
                                Log.i(tag, "tryToConnectBluetoothSocket");
                                mBluetoothControl.tryToConnectBluetoothSocket(autoDevice
                                        .getAddress());
                            } else {
                                showToastShort(R.string.nia_please_connect_bluetooth);
                            }

                        } else {
                            showToastShort(R.string.nia_bluetooth_connected);
                        }
                        Log.i(tag, "----0:BLUETOOTH_CONNECT_FLAG="
                                + Constants.BLUETOOTH_CONNECT_FLAG + ", getAudioConnectedDevice="
                                + mBluetoothControl.isConnected() + ", autoDevice="
                                + mBluetoothControl.getAudioConnectedDevice());
                    } else if (map.containsKey("bt_case")) {
                        Log.e(tag, "bt");
                        // A play mode of -1 is treated as no device, so no command is sent.
                        if (currMode == -1) {
                            showToastShort(R.string.nia_please_connect_bluetooth);
                        } else {
                            // Mode 0 is the wireless music mode (see syncUIState), so the switch
                            // command is sent only when the device is in another mode.
                            if (mBluetoothControl.getDevicePlayMode() != 0) {
                                tryToEnterDeviceMusicMode("bt_case");
                            }
                            Log.i(tag, "----1:BLUETOOTH_CONNECT_FLAG="
                                    + Constants.BLUETOOTH_CONNECT_FLAG + ", getAudioConnectedDevice="
                                    + mBluetoothControl.isConnected() + ", autoDevice="
                                    + mBluetoothControl.getAudioConnectedDevice() + ", currMode="
                                    + mBluetoothControl.getDevicePlayMode());
                        }
                    } else if (map.containsKey("udisk")) {
                        Log.e(tag, "card music");
                        if (currMode == -1) {
                            showToastShort(R.string.nia_please_connect_bluetooth);
                        } else {
                            tryToEnterDeviceMusicMode("udisk");
                        }
                    } else {
                        // Returns early on -1. Otherwise it continues into the checks below, but
                        // those find no key because each tile has only one key.
                        if (map.containsKey("music")) {
                            if (currMode == -1) {
                                showToastShort(R.string.nia_please_connect_bluetooth);
                                return;
                            }
                            tryToEnterDeviceMusicMode("music");
                        }

                        if (map.containsKey("radio")) {
                            Log.e(tag, "fm");
                            if (currMode == -1) {
                                showToastShort(R.string.nia_please_connect_bluetooth);
                            } else {
                                tryToEnterDeviceMusicMode("radio");
                            }
                        } else if (map.containsKey("eq_setting")) {
                            Log.e(tag, "eq");
                            if (currMode == -1) {
                                showToastShort(R.string.nia_please_connect_bluetooth);
                            } else {
                                // An existing instance is reused by tag so that repeated taps do
                                // not stack duplicate equalizer fragments.
                                Fragment targetFragment = getActivity()
                                        .getSupportFragmentManager()
                                        .findFragmentByTag(
                                                EqualizerSettingsFragment.class.getSimpleName());
                                if (targetFragment == null) {
                                    targetFragment = new EqualizerSettingsFragment();
                                }
                                changeFragment(R.id.container, targetFragment,
                                        EqualizerSettingsFragment.class.getSimpleName());
                            }
                        } else if (map.containsKey("battery")) {
                            Log.e(tag, "battery");
                            if (currMode == -1) {
                                showToastShort(R.string.nia_please_connect_bluetooth);
                            }
                        } else if (map.containsKey("setting")) {
                            Log.e(tag, "setting");
                            if (currMode == -1) {
                                showToastShort(R.string.nia_please_connect_bluetooth);
                            } else {
                                // As with the equalizer, the settings fragment is looked up by its
                                // class name tag before a new one is created.
                                Fragment targetFragment = getActivity().getSupportFragmentManager()
                                        .findFragmentByTag(SettingsFragment.class.getSimpleName());
                                if (targetFragment == null) {
                                    targetFragment = new SettingsFragment();
                                }
                                changeFragment(R.id.container, targetFragment,
                                        SettingsFragment.class.getSimpleName());
                            }
                        }
                    }
                }
            });
        }

        // Started last because every tick calls syncUIState, which needs the grid, the adapter and
        // the filled tile list.
        Mytimer();
    }

    /**
     * Registered on the application context rather than the fragment, so onDestroyView must
     * unregister the same receiver instance through the same context.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jieli.bluetooth.my.settings");
        MyApplication.getInstance().registerReceiver(mReceiver, filter);
    }

    /**
     * On the settings broadcast, only the cached audio-connected device is refreshed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.jieli.bluetooth.my.settings".equals(action)) {
                autoDevice = mBluetoothControl.getAudioConnectedDevice();
                if (autoDevice != null && !mBluetoothControl.isConnected()) {
                }
            }
        }
    };

    /**
     * Retries the connection on every resume while the disconnected flag is set, with the same
     * init, version string and connect sequence as the connection tile but without toasts.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "----onResume:BLUETOOTH_CONNECT_FLAG=" + Constants.BLUETOOTH_CONNECT_FLAG
                + ", getAudioConnectedDevice=" + mBluetoothControl.isConnected() + ", autoDevice="
                + mBluetoothControl.getAudioConnectedDevice());

        if (Constants.BLUETOOTH_CONNECT_FLAG) {
            mBluetoothControl.initBluetoothDevice();
            mBluetoothControl.setVersionIdString(getResources().getString(R.string.cfg_id_version));
            autoDevice = mBluetoothControl.getAudioConnectedDevice();
            if (autoDevice != null && !mBluetoothControl.isConnected()) {
                mBluetoothControl.tryToConnectBluetoothSocket(autoDevice.getAddress());
            }
        }
    }

    /**
     * Finds the first entry in the device's play-mode list whose name equals modeName and sends
     * control command 132 with that entry's mode number. Example: for the list music=1, radio=2
     * and the name "radio", it sends (132, 2). An empty name throws; a null list or no match is
     * only logged.
     */
    private void tryToEnterDeviceMusicMode(String modeName) {
        if (TextUtils.isEmpty(modeName)) {
            throw new IllegalArgumentException("Mode name " + modeName);
        }

        List<PlayModeInfo> infoList = mBluetoothControl.getPlayModeInfoList();
        if (infoList != null) {

            boolean find = false;
            for (PlayModeInfo mode : infoList) {
                Log.i(tag, "mode=" + mode);
                if (modeName.equals(mode.mModeName)) {
                    find = true;
                    mBluetoothControl.tryToSendControlCmd((short) 132,
                            (short) mode.mMode, null);
                    break;
                }
            }
            if (!find) {
                Log.e(tag, "not find device music");
            }
        } else {
            Log.e(tag, "PlayModeInfoList is null");
        }
    }

    /**
     * The callback returns false, so the Handler's own handleMessage is also called, and that does
     * nothing here. Messages run on the looper thread the Handler was created on.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Log text names this the device mode-list update. The tiles are rebuilt in a
                // fixed order: connection, bt_case, then the device's modes, then eq_setting,
                // battery and setting.
                case 12322:
                    Log.e(tag,
                            "====MESSAGE_DEVICE_MODE_LIST_UPDATE "
                                    + mBluetoothControl.getPlayModeInfoList());

                    if (mListMaps != null) {
                        mListMaps.clear();
                    }
                    HashMap<String, CommonInfo> map = new HashMap<String, CommonInfo>();
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_connection);
                    map.put("connection", new CommonInfo(
                            0, getString(R.string.nia_connect_new_device), drawable));
                    mListMaps.add(map);
                    map = new HashMap<String, CommonInfo>();
                    drawable = getResources().getDrawable(R.mipmap.ic_bluetooth);
                    map.put("bt_case", new CommonInfo(1, getString(R.string.nia_wireless_music),
                            drawable));
                    mListMaps.add(map);

                    List<PlayModeInfo> infoList = mBluetoothControl.getPlayModeInfoList();
                    // Example: modes music then radio give connection, bt_case, music, radio,
                    // eq_setting, battery, setting. Modes radio then udisk put udisk at index 2,
                    // ahead of radio. If the list is null, only the first two tiles remain, and
                    // they are neither published nor shown.
                    if (infoList != null) {
                        for (PlayModeInfo mode : infoList) {
                            if ("udisk".equals(mode.mModeName)) {
                                map = new HashMap<String, CommonInfo>();
                                drawable = getResources().getDrawable(R.mipmap.ic_card_music);
                                map.put("udisk", new CommonInfo(2,
                                        getString(R.string.nia_card_music), drawable));
                                mListMaps.add(2, map);
                            } else if ("music".equals(mode.mModeName)) {
                                map = new HashMap<String, CommonInfo>();
                                drawable = getResources().getDrawable(R.mipmap.ic_card_music);
                                map.put("music", new CommonInfo(2,
                                        getString(R.string.nia_card_music), drawable));
                                mListMaps.add(map);
                            } else if ("radio".equals(mode.mModeName)) {
                                map = new HashMap<String, CommonInfo>();
                                drawable = getResources().getDrawable(R.mipmap.ic_fm_radio);
                                map.put("radio", new CommonInfo(3, getString(R.string.nia_fm_radio),
                                        drawable));
                                mListMaps.add(map);
                            }
                        }

                        map = new HashMap<String, CommonInfo>();
                        drawable = getResources().getDrawable(R.mipmap.ic_eq_setting);
                        map.put("eq_setting", new CommonInfo(
                                4, getString(R.string.nia_eq_setting), drawable));
                        mListMaps.add(map);
                        map = new HashMap<String, CommonInfo>();
                        drawable = getResources().getDrawable(R.mipmap.ic_battery);
                        map.put("battery", new CommonInfo(
                                5, getString(R.string.nia_battery), drawable));
                        mListMaps.add(map);
                        map = new HashMap<String, CommonInfo>();
                        drawable = getResources().getDrawable(R.mipmap.ic_setting);
                        map.put("setting", new CommonInfo(
                                6, getString(R.string.nia_setting), drawable));
                        mListMaps.add(map);
                        // Publishes the rebuilt list so that a later onActivityCreated reuses it
                        // instead of seeding from resources.
                        MyApplication.getInstance().setListMaps(mListMaps);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Log.e(tag, "getPlayModeInfoList is null");
                    }
                    break;

                case 12321:
                    // Asks the user to insert a TF card.
                    showToastLong(getResources().getString(R.string.nia_please_insert_tf_card));
                    break;

                // Log text names this the mode update. Icons follow currMode from the last poll,
                // while arg1 is forwarded in the device_mode_switch broadcast for other
                // components.
                case 12343:
                    int switchMode = msg.arg1;

                    syncUIState(currMode);

                    Log.i(tag,
                            "Flags.MESSAGE_UPDATE_MODE---switchMode:"
                                    + switchMode
                                    + ", mode="
                                    + mBluetoothControl.getDevicePlayMode()
                                    + "---modeName:"
                                    + mBluetoothControl.getPlayModeName(mBluetoothControl
                                            .getDevicePlayMode()));
                    Intent intent = new Intent("com.jieli.bluetooth.device_mode_switch");
                    intent.putExtra("device_mode", msg.arg1);
                    MyApplication.getInstance().sendBroadcast(intent);

                    break;

                // Log text names this the RFCOMM connect. Clearing the flag stops the reconnect
                // attempts in onResume, in updatePlayingInfo and on the connection tile.
                case 12308:
                    Log.e(tag, "abc MESSAGE_RFCOMM_CONNECTED, is connect:"
                            + mBluetoothControl.isConnected());
                    Constants.BLUETOOTH_CONNECT_FLAG = false;
                    // Pairing by ID and command 128 are sent only when BLUETOOTH_FRAGMENT_FLAG is
                    // false.
                    if (Constants.BLUETOOTH_FRAGMENT_FLAG == false) {
                        Log.i(tag, "---pairedID---A");
                        //获取设备连接信息
                        mBluetoothControl.setEnableIdPair(true);
                        mBluetoothControl.tryToSendControlCmd((short) 128);
                    }
                    break;

                // Setting the flag again re-enables the reconnect paths, and autoDevice is
                // refreshed for the next attempt.
                case 12309:
                    Log.i(tag, "abc MESSAGE_RFCOMM_DISCONNECTED");
                    Constants.BLUETOOTH_CONNECT_FLAG = true;
                    // 当前连接设备置空
                    MyApplication.getInstance().setCurrDeviceInfo(null);
                    autoDevice = mBluetoothControl.getAudioConnectedDevice();
                    break;

                // The break inside the loop stops it after the first element, which is the current
                // device when one was known in onActivityCreated, or else the first bonded device
                // in set order. An empty list changes nothing.
                case 12339:
                    // 只处理设备列表中的第一个设备
                    for (DeviceInfo deviceInfo : mDeviceList) {
                        deviceInfo.setConnectState(true);
                        // Requests the play-mode list from the device if the SDK does not already
                        // hold it; see updatePlayModeList.
                        updatePlayModeList();
                        Log.w(tag, "deviceInfo===========" + deviceInfo.isConnectState());
                        // 选择当前连接设备存入数据中
                        MyApplication.getInstance().setCurrDeviceInfo(deviceInfo);
                        break;
                    }
                    break;

                // The pairing ID is not accepted, so the current device is cleared and the user is
                // told it is unpaired.
                case 12340:
                    MyApplication.getInstance().setCurrDeviceInfo(null);
                    showToastShort(R.string.Version_id_unpaired);
                    break;

                // These messages are only logged, with the code in hex.
                case 6:
                case 12361:
                case 20036:
                    Log.i(tag, String.format("msg what=0x%04x", msg.what) + ", arg1=" + msg.arg1
                            + ", arg2=" + msg.arg2);
                    break;

                case 12385:
                    boolean playing = (Boolean) msg.obj;
                    break;

                // Battery readings are debounced into four icons. Example: six readings of 36 in a
                // row set my_battery_2 on the sixth, but a 38 in between resets that counter to 0.
                case 12377:
                    batteryNum = mBluetoothControl.getBatteryNum();
                    if (batteryNum <= 34) {
                        mBatteryLevel1++;
                        mBatteryLevel2 = 0;
                        mBatteryLevel3 = 0;
                        mBatteryLevel4 = 0;
                        // Only the first band resets its counter after drawing, so it redraws
                        // every sixth reading; the other bands redraw on every further reading
                        // once they reach six.
                        if (mBatteryLevel1 >= BATTERY_COUNT) {
                            mBatteryLevel1 = 0;
                            drawable = getResources().getDrawable(R.mipmap.my_battery_1);
                            for (HashMap<String, CommonInfo> batteryMap : mListMaps) {
                                if (batteryMap.containsKey("battery")) {
                                    batteryMap.get("battery").setIcon(drawable);
                                    break;
                                }
                            }
                        }
                    } else if (batteryNum >= 35 && batteryNum <= 36) {
                        mBatteryLevel2++;
                        mBatteryLevel1 = 0;
                        mBatteryLevel3 = 0;
                        mBatteryLevel4 = 0;
                        if (mBatteryLevel2 >= BATTERY_COUNT) {
                            drawable = getResources().getDrawable(R.mipmap.my_battery_2);
                            for (HashMap<String, CommonInfo> batteryMap : mListMaps) {
                                if (batteryMap.containsKey("battery")) {
                                    batteryMap.get("battery").setIcon(drawable);
                                    break;
                                }
                            }
                        }

                    } else if (batteryNum >= 37 && batteryNum < 38) {
                        mBatteryLevel3++;
                        mBatteryLevel1 = 0;
                        mBatteryLevel2 = 0;
                        mBatteryLevel4 = 0;
                        if (mBatteryLevel3 >= BATTERY_COUNT) {
                            drawable = getResources().getDrawable(R.mipmap.my_battery_3);
                            for (HashMap<String, CommonInfo> batteryMap : mListMaps) {
                                if (batteryMap.containsKey("battery")) {
                                    batteryMap.get("battery").setIcon(drawable);
                                    break;
                                }
                            }
                        }
                    } else if (batteryNum >= 38) {
                        mBatteryLevel4++;
                        mBatteryLevel2 = 0;
                        mBatteryLevel3 = 0;
                        mBatteryLevel1 = 0;
                        if (mBatteryLevel4 >= BATTERY_COUNT) {
                            drawable = getResources().getDrawable(R.mipmap.my_battery_4);
                            for (HashMap<String, CommonInfo> batteryMap : mListMaps) {
                                if (batteryMap.containsKey("battery")) {
                                    batteryMap.get("battery").setIcon(drawable);
                                    break;
                                }
                            }
                        }
                    }

                    // The adapter is notified on every reading, whether or not an icon changed.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;

            }
            return false;
        }
    });

    /**
     * While disconnected, this re-inits the device and refreshes autoDevice but does not open a
     * socket.
     */
    @Override
    public void updatePlayingInfo(Object msg) {
        super.updatePlayingInfo(msg);
        Log.i(tag, "updatePlayingInfo---connectFlag:" + Constants.BLUETOOTH_CONNECT_FLAG
                + ", is connect " + mBluetoothControl.isConnected());
        if (Constants.BLUETOOTH_CONNECT_FLAG) {
            mBluetoothControl.initBluetoothDevice();
            mBluetoothControl.setVersionIdString(getResources().getString(R.string.cfg_id_version));
            autoDevice = mBluetoothControl.getAudioConnectedDevice();
        }
    }

    public void updatePlayModeList() {
        Log.e(tag, "- updatePlayModeList -");
        if (mPlayModeList == null) {
            //SDK中已经有该列表直接获取
            List<PlayModeInfo> infoList = mBluetoothControl.getPlayModeInfoList();
            if (infoList == null) {
                Log.e(tag, "- updatePlayModeList ==null -");
                // When the SDK has no list yet, command 133 is sent to request it; the list
                // arrives later through the 12322 message, which rebuilds the tiles.
                mBluetoothControl.tryToSendControlCmd((short) 133);
            } else {
                Log.e(tag, "- updatePlayModeList !=null -");
            }
        }
    }

    // 设置模式
    private void syncUIState(int ui_state) {
        // Resource lookups are skipped once the fragment is detached, because getResources needs
        // an attached context.
        if (isAdded()) {
            Drawable drawable = null;
            String modeName = mBluetoothControl.getPlayModeName(ui_state);
            switch (ui_state) {
                case -1:
                    drawable = getResources().getDrawable(R.mipmap.ic_bluetooth);
                    for (HashMap<String, CommonInfo> bluetoothMap : mListMaps) {
                        if (bluetoothMap.containsKey("bt_case")) {
                            bluetoothMap.get("bt_case").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_card_music);
                    for (HashMap<String, CommonInfo> musicMap : mListMaps) {
                        if (musicMap.containsKey("udisk")) {
                            musicMap.get("udisk").setIcon(drawable);
                        } else if (musicMap.containsKey("music")) {
                            musicMap.get("music").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_fm_radio);
                    for (HashMap<String, CommonInfo> radioMap : mListMaps) {
                        if (radioMap.containsKey("radio")) {
                            radioMap.get("radio").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_battery);
                    for (HashMap<String, CommonInfo> batteryMap : mListMaps) {
                        if (batteryMap.containsKey("battery")) {
                            batteryMap.get("battery").setIcon(drawable);
                        }
                    }
                    break;

                case 0:
                    // 无线音乐模式
                    drawable = getResources().getDrawable(R.mipmap.ic_bluetooth_slt);
                    for (HashMap<String, CommonInfo> bluetoothMap : mListMaps) {
                        if (bluetoothMap.containsKey("bt_case")) {
                            bluetoothMap.get("bt_case").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_card_music);
                    for (HashMap<String, CommonInfo> musicMap : mListMaps) {
                        if (musicMap.containsKey("udisk")) {
                            musicMap.get("udisk").setIcon(drawable);
                        } else if (musicMap.containsKey("music")) {
                            musicMap.get("music").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_fm_radio);
                    for (HashMap<String, CommonInfo> radioMap : mListMaps) {
                        if (radioMap.containsKey("radio")) {
                            radioMap.get("radio").setIcon(drawable);
                        }
                    }
                    break;

                case 1:
                    drawable = getResources().getDrawable(R.mipmap.ic_card_music_slt);
                    for (HashMap<String, CommonInfo> musicMap : mListMaps) {
                        if (musicMap.containsKey("udisk")) {
                            musicMap.get("udisk").setIcon(drawable);
                        } else if (musicMap.containsKey("music")) {
                            musicMap.get("music").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_bluetooth);
                    for (HashMap<String, CommonInfo> bluetoothMap : mListMaps) {
                        if (bluetoothMap.containsKey("bt_case")) {
                            bluetoothMap.get("bt_case").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_fm_radio);
                    for (HashMap<String, CommonInfo> radioMap : mListMaps) {
                        // A tile has a single key, so this holds only when modeName is "radio".
                        if (radioMap.containsKey("radio") && radioMap.containsKey(modeName)) {
                            drawable = getResources().getDrawable(R.mipmap.ic_fm_radio_slt);
                            radioMap.get("radio").setIcon(drawable);
                        } else if (radioMap.get("radio") != null) {
                            radioMap.get("radio").setIcon(drawable);
                        }
                    }
                    break;

                case 2:
                case 3:
                    drawable = getResources().getDrawable(R.mipmap.ic_fm_radio_slt);
                    for (HashMap<String, CommonInfo> radioMap : mListMaps) {
                        if (radioMap.containsKey("radio")) {
                            radioMap.get("radio").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_bluetooth);
                    for (HashMap<String, CommonInfo> bluetoothMap : mListMaps) {
                        if (bluetoothMap.containsKey("bt_case")) {
                            bluetoothMap.get("bt_case").setIcon(drawable);
                        }
                    }
                    drawable = getResources().getDrawable(R.mipmap.ic_card_music);
                    for (HashMap<String, CommonInfo> musicMap : mListMaps) {
                        if (musicMap.containsKey("udisk")) {
                            musicMap.get("udisk").setIcon(drawable);
                        } else if (musicMap.containsKey("music")) {
                            musicMap.get("music").setIcon(drawable);
                        }
                    }
                    break;
            }

            // The connection icon follows the live socket state on every call, whatever the mode.
            if (mBluetoothControl.isConnected()) {
                drawable = getResources().getDrawable(R.mipmap.ic_connection_slt);
            } else {
                drawable = getResources().getDrawable(R.mipmap.ic_connection);
            }
            // Skipped when the list has one tile or none.
            if (mListMaps.size() > 1) {
                for (HashMap<String, CommonInfo> connectMap : mListMaps) {
                    if (connectMap.containsKey("connection")) {
                        connectMap.get("connection").setIcon(drawable);
                    }
                }
            }
        }
        // Runs even when the fragment is not added, so mAdapter must already exist; the timer
        // starts only after onActivityCreated has created it.
        mAdapter.notifyDataSetChanged();
    }

    private Timer timer;

    /**
     * The TimerTask runs on a background thread every 500 ms after a 500 ms delay. It only posts
     * runUpdate to mHandler with another 500 ms delay, so the polling and the UI changes run on
     * the handler's thread.
     */
    private void Mytimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.postDelayed(runUpdate, 500);
            }
        }, 500, 500);
    }

    private Runnable runUpdate = new Runnable() {

        @Override
        public void run() {
            // Polls the play mode, so a mode change made on the device itself shows within about a
            // second.
            currMode = mBluetoothControl.getDevicePlayMode();
            syncUIState(currMode);
            // Removes any other pending posts of itself, so a backlog from the timer collapses
            // into this one run.
            mHandler.removeCallbacks(runUpdate);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the timer so that no more runUpdate posts are made after the view is gone.
        timer.cancel();
        if (mTypeArray != null) {
            mTypeArray.recycle();
        }
        if (mReceiver != null) {
            // Pairs with registerBroadcast; the same receiver is unregistered from the application
            // context it was registered on.
            MyApplication.getInstance().unregisterReceiver(mReceiver);
        }
    }

}
