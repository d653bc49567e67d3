/*
 * Lists bonded and newly discovered Bluetooth devices, lets the user tap a row to pair through the
 * system settings or open a socket connection through the inherited mBluetoothControl, and shows
 * connection state on the tapped row. Each onResume calls init(), which rebuilds the list from the
 * bonded devices, registers mReceiver for discovery broadcasts and wires the top-bar search button
 * and the disconnect icon. mReceiver appends found devices, while mHandler, installed on
 * mBluetoothControl in onResume, receives connect, disconnect and version-pairing messages and
 * swaps the adapter's state listener. clickPosition, or the saved click position when autoDevice
 * is set, ties a list entry to the state the adapter draws. mReceiver is unregistered in onPause
 * and discovery is cancelled in onDestroy.
 */
package com.jieli.bluetoothbox.subfragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.adapter.BluetoothDeviceListAdapter;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothbox.utils.PairedVersionIdDialog;
import com.jieli.bluetoothbox.utils.UpgradeDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class SubBluetoothFragment extends BaseContainerFragment {
    public static final String TAG = "SubBluetoothFragment";
    /**
     * Static, so it is shared by every instance of the fragment; it starts as the four-letter
     * string "null", is set to the tapped row's address, and is reset to real null by the negative
     * button of each confirm dialog.
     */
    static String BlueToothAddress = "null";
    private View convertView;
    /**
     * Used for the bonded-device queries and for starting and cancelling discovery.
     */
    private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Replaced by init() on every onResume and handed to the adapter, so its indices match the
     * list view rows that clickPosition refers to.
     */
    private ArrayList<DeviceListItem> list;
    private ListView mListView;
    private BluetoothDeviceListAdapter mAdapter;
    private int sdkVersion = -1;
    private ConfirmDialog connectBTDialog;// dialog 连接dialog
    private ConfirmDialog disBTConnectDialog;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private UpgradeDialog updateDialog;
    /**
     * Holds arg1 of the last 12368 message; case 12308 opens the upgrade dialog only when it
     * equals 8.
     */
    private int updateState;
    private PairedVersionIdDialog mPairedVersionIdDialog;

    /**
     * Posted by showProgressDialog with the caller's delay, so the progress dialog closes by
     * itself when nothing cancels it sooner.
     */
    private final Runnable mProgressTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            cancelProgressDialogAndDelayHandler();
        }
    };

    /**
     * Handles discovery broadcasts; found devices are appended to list and the adapter is
     * refreshed, and an empty list at the end of discovery produces a toast.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only unbonded devices are added here; bonded ones already come from init() and
                // the search button.
                int state = device.getBondState();
                if (state != BluetoothDevice.BOND_BONDED) {
                    Log.i(TAG, "--found:" + device.getName());
                    Log.i(TAG, "---device.getName():" + device.getName() + "---save name:" + ConfigManager.getInstance(mContext).getRepeatName());
                    // A name is skipped only when it equals the last saved repeat name, so
                    // consecutive events with the same name are suppressed: found names A, A, B
                    // give one A and then B. The name is saved before the address check, so it
                    // still blocks the next event even if this device is already listed.
                    if (device.getName() != null && device.getAddress() != null
                            && !device.getName().equals(ConfigManager.getInstance(mContext).getRepeatName())) {
                        ConfigManager.getInstance(mContext).saveRepeatName(device.getName());
                        // A linear scan over addresses with no early exit; a device whose address
                        // is already in the list is not added a second time.
                        boolean alreadyListed = false;
                        for (DeviceListItem item : list) {
                            if (item.deviceAddress.equals(device.getAddress())) {
                                alreadyListed = true;
                            }
                        }
                        if (!alreadyListed) {

                            list.add(new DeviceListItem(device.getName(),
                                    device.getAddress(),false));

                        }
                    }
                    // Runs for every unbonded found device, even when nothing was added, and then
                    // scrolls to the last row.
                    mAdapter.refresh(list);
                    // 移动到链表最后一项，显示刚搜到的设备
                    mListView.setSelection(list.size() - 1);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // getCount reads the adapter's row count, so the toast appears only when neither
                // the bonded list nor discovery produced a row.
                if (mListView.getCount() == 0) {
                    showToastShort(mContext.getString(R.string.no_bluetooth_device_found));
                    mAdapter.notifyDataSetChanged();
                    // 移动到链表最后一项，显示刚搜到的设备
                    mListView.setSelection(list.size() - 1);
                }
            }
        }
    };
    /**
     * Index of the last tapped row, 0 until a tap; the handler, search button and disconnect
     * dialog use it to pick the row whose connectState they read or write.
     */
    private int clickPosition;
    /**
     * Audio-connected device reported by mBluetoothControl; when it is non-null, onResume reads
     * the position persisted in ConfigManager instead of clickPosition.
     */
    private BluetoothDevice autoDevice;
    /**
     * Last tapped row; its name becomes the message of the pair dialog.
     */
    private DeviceListItem item;
    // mDeviceClickListener 设备点击事件
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // Records and persists the position, then broadcasts the address under action
        // "com.jieli.bluetooth.settings" with extra "deviceAddress". The two checks that follow
        // are independent: an unbonded device gets the pair dialog, and whenever no socket is
        // connected a connection attempt starts, whether or not the device is bonded.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clickPosition = position;
            ConfigManager.getInstance(mContext).saveClickPosition(clickPosition);
            // When the list is empty, item keeps the row from the previous tap.
            if (list != null && list.size() > 0) {
                item = list.get(position);
            }
            BlueToothAddress = item.deviceAddress;
            Intent intent = new Intent("com.jieli.bluetooth.settings");
            intent.putExtra("deviceAddress", BlueToothAddress);
            mContext.sendBroadcast(intent);
            Log.i(TAG, "mBluetoothControl.getConnectedDeviceAddress():" + mBluetoothControl.getConnectedDeviceAddress() + "--bluetoothAddress:" + BlueToothAddress);
            if (!mBluetoothControl.isDeviceBonded(BlueToothAddress)) {

                showPairBTDialog();
            }
                if (!mBluetoothControl.isConnected()) {
                    mBluetoothControl.tryToConnectBluetoothSocket(BlueToothAddress);
                }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept because init() looks up the list view and top bar in it on
        // each resume.
        convertView = inflater.inflate(R.layout.bt_mode_fragment, container, false);
        return convertView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext is null until this point; the receiver, handler and onResume all read it, and
        // onResume runs after this callback.
        mContext = getActivity();
    }

    /**
     * @category 显示正在加载对话框
     */
    private void showProgressDialog(String message, int delayLenTime) {
        // Builds a fresh content view on each call but reuses one ProgressDialog instance until
        // cancelProgressDialogAndDelayHandler clears it.
        try {
            if (getActivity() != null) {
// 获取inflater
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View v = inflater.inflate(R.layout.dialog_progress, null);
                TextView notify = (TextView) v.findViewById(R.id.notify_message);
                TextView dialog_message = (TextView) v.findViewById(R.id.dialog_message);
                notify.setText(R.string.hint);
                dialog_message.setText(message);
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(getActivity());
                }
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(false);
                // The dialog is shown and the timeout posted only when it is not already showing,
                // so a repeated call while it is visible swaps the text without queuing a second
                // timeout.
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                    mHandler.postDelayed(mProgressTimeoutRunnable, delayLenTime);
                }
                // The content is set after show() so that it replaces the layout the dialog
                // installs when it is first created.
                mProgressDialog.getWindow().setContentView(v);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog whether the timeout fired or a caller closed it early.
     */
    private void cancelProgressDialogAndDelayHandler() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.cancel();
            } catch (Exception e) {
            }
        }
        // Clearing the reference makes the next showProgressDialog build a new dialog, and
        // removing the callback stops an old timeout from closing a later dialog.
        mProgressDialog = null;
        mHandler.removeCallbacks(mProgressTimeoutRunnable);
    }

    /**
     * @category 连接标志位为真时初始化蓝牙，并自动连接已连接的音频设备
     */

    @Override
    public void updatePlayingInfo(Object obj) {
        super.updatePlayingInfo(obj);
        Log.i(TAG, "updatePlayingInfo---connectFlag:" + Constants.BLUETOOTH_CONNECT_FLAG);
        if (Constants.BLUETOOTH_CONNECT_FLAG) {
            mBluetoothControl.initBluetoothDevice();
            mBluetoothControl.setVersionIdString(getResources().getString(
                    R.string.cfg_id_version));
            autoDevice = mBluetoothControl.getAudioConnectedDevice();
            if (autoDevice != null && !mBluetoothControl.isConnected()) {
                mBluetoothControl.tryToConnectBluetoothSocket(autoDevice.getAddress());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installs mHandler before anything else so that connection messages raised during this
        // resume reach this fragment.
        MyWindowManager.hideSmallWindow(mContext);
        mBluetoothControl.setMsgHandler(mHandler);    //设置消息Handler
        // Clears the saved repeat name so a name stored in an earlier session cannot suppress the
        // first bonded or found device.
        ConfigManager.getInstance(mContext).saveRepeatName("");
        if (Constants.BLUETOOTH_PROGRESS_FLAG) {
            // Shows the refresh dialog for at most 3500 ms when the progress flag is set.
            showProgressDialog(
                    getActivity().getString(R.string.refresh_device_list),
                    3500);
        }
        // init() replaces the list with new entries whose connectState starts false, so the state
        // is restored below from isConnected().
        init();
        if (autoDevice != null) {
            // An out-of-range saved position returns early and skips the listener and click setup
            // below; for example, with 3 rows and position 1, row 1 takes the value of
            // isConnected().
            if (ConfigManager.getInstance(mContext).getClickPosition() >= list
                    .size()) {
                return;
            } else {
                list.get(
                        ConfigManager.getInstance(mContext).getClickPosition()).connectState = mBluetoothControl
                        .isConnected();
            }
        } else {
            // Same as above without autoDevice: with 1 row and clickPosition 1 the method returns
            // before the listener is set.
            if (clickPosition == 1 && list.size() == 1 || clickPosition >= list.size()) {
                return;
            } else {
                list.get(clickPosition).connectState = mBluetoothControl.isConnected();
            }
        }
        // With autoDevice set, a connected row shows the connected text, icon and button and an
        // unconnected row hides them; without autoDevice, only the text is changed, and only when
        // the row is connected.
        mAdapter.setDeviceConnnectStateListener(new BluetoothDeviceListAdapter.OnDeviceConnnectStateListener() {
            @Override
            public void set(ImageView imageView, TextView textView, ImageButton bluetoothButton) {
                // A search rebuilds the list, so the position may no longer index a row. The
                // adapter's own drawing then stays.
                int position = autoDevice != null ? ConfigManager.getInstance(mContext).getClickPosition() : clickPosition;
                if (position >= list.size()) {
                    return;
                }
                if (autoDevice != null) {
                    if (list.get(position).connectState) {
                        String connected = mContext
                                .getString(R.string.connected);
                        textView.setText(connected);
                        imageView.setVisibility(View.VISIBLE);
                        bluetoothButton.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                        bluetoothButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (list.get(position).connectState) {
                        String connected = mContext.getString(R.string.connected);
                        textView.setText(connected);
                    }
                }
            }
        });

        // Redraws the rows so the listener just set is applied.
        mAdapter.notifyDataSetChanged();

        // Set again only when not connected; init() has already set it for this resume.
        if (!mBluetoothControl.isConnected()) {
            mListView.setOnItemClickListener(mDeviceClickListener);
        }

    }

    /**
     * Builds a new ConfirmDialog on each call, titled with the pair string and the tapped row's
     * name, and shows it before attaching the click listener.
     */
    private void showPairBTDialog() {
        connectBTDialog = new ConfirmDialog(getActivity());
        if (connectBTDialog != null && connectBTDialog.isShowing()) {
            connectBTDialog.dismiss();
        }
        connectBTDialog.setNotifyVisibility(View.VISIBLE);
        connectBTDialog.setNotify(getString(R.string.pair));
        connectBTDialog.setMessage(item.deviceName);
        connectBTDialog
                .setNotifyIcon(android.R.drawable.ic_dialog_info);
        connectBTDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
        connectBTDialog.setLeft(R.string.dialog_notify_btn_no);
        connectBTDialog.setRight(R.string.dialog_notify_btn_yes);
        if (!connectBTDialog.isShowing()) {
            connectBTDialog.show();
        }
        connectBTDialog
                .setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
                    public void onDialogClick(Dialog dialog, int which) {
                        // 确定
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system Bluetooth settings through the activity with
                            // request code 212, so any result goes to the activity, not to this
                            // fragment.
                            Intent intent = new Intent(
                                    Settings.ACTION_BLUETOOTH_SETTINGS);
                            getActivity()
                                    .startActivityForResult(intent, 212);
                        }
                        // 取消
                        else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Declining clears the shared address.
                            BlueToothAddress = null;
                        }
                    }
                });
    }

    /**
     * Same flow as the pair dialog, but titled with the connect string.
     */
    private void showConnectBTDialog() {
        connectBTDialog = new ConfirmDialog(getActivity());
        if (connectBTDialog != null && connectBTDialog.isShowing()) {
            connectBTDialog.dismiss();
        }
        connectBTDialog.setNotifyVisibility(View.VISIBLE);
        connectBTDialog.setNotify(getString(R.string.connect));
        connectBTDialog.setMessage(item.deviceName);
        connectBTDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        connectBTDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
        connectBTDialog.setLeft(R.string.dialog_notify_btn_no);
        connectBTDialog.setRight(R.string.dialog_notify_btn_yes);
        if (!connectBTDialog.isShowing()) {
            connectBTDialog.show();
        }
        connectBTDialog
                .setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
                    public void onDialogClick(Dialog dialog, int which) {
                        // 确定
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(
                                    Settings.ACTION_BLUETOOTH_SETTINGS);
                            getActivity()
                                    .startActivityForResult(intent, 212);
                        }
                        // 取消
                        else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            BlueToothAddress = null;
                        }
                    }
                });
    }

    // init 初始化蓝牙设备配对
    @SuppressWarnings("static-access")
    private void init() {
        // A new list and adapter on every call, so rows and their connectState values never carry
        // over from an earlier resume.
        list = new ArrayList<DeviceListItem>();
        mAdapter = new BluetoothDeviceListAdapter(mBluetoothControl, getActivity(), list);
        mListView = (ListView) convertView.findViewById(R.id.device_listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mDeviceClickListener);
        // The receiver is registered for the found action here and again below with the
        // discovery-finished action added, so it also sees the end of discovery.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(mReceiver, filter);
        IntentFilter discoveryFilter = new IntentFilter();
        discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (getActivity() != null) {
            getActivity().registerReceiver(mReceiver, discoveryFilter);
        }
        // Bonded devices are listed with the same repeat-name and address checks as found devices:
        // two consecutive bonded devices with the same name yield one row. A null name is never
        // listed.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // 如果备份的设备名为空或与配对设备不同，就添加
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null && !device.getName().equals(
                        ConfigManager.getInstance(mContext)
                                .getRepeatName())) {
                    ConfigManager.getInstance(mContext)
                            .saveRepeatName(device.getName());
                    boolean alreadyListed = false;
                    for (DeviceListItem item : list) {
                        if (item.deviceAddress.equals(device.getAddress())) {
                            alreadyListed = true;
                        }
                    }
                    if (!alreadyListed) {
                        list.add(new DeviceListItem(device.getName(),
                                device.getAddress(),false));
                    }
                }
                // Runs once per bonded device, including skipped ones, so the view scrolls to the
                // last row after each one.
                mAdapter.notifyDataSetChanged();
                // 移动到链表最后一项，显示刚搜到的设备
                mListView.setSelection(list.size() - 1);
            }
        } else {
            showToastShort(getString(R.string.no_devices_have_been_paired));
        }
        Topbar mTopbar = (Topbar) convertView.findViewById(R.id.top_bar);
        mTopbar.setLeftVisible(false);
        mTopbar.setTitle(R.string.bluetooth_connect);
        mTopbar.setRightIcon(R.drawable.device_music_search_drawable);
        // Acts as a toggle: while discovery runs it cancels it; otherwise it rebuilds the list
        // from bonded devices and starts discovery, and mReceiver then appends what is found.
        mTopbar.setOnRightClickListener(new Topbar.OnRightClickListener() {
            @Override
            public void onClick(View v) {
                // The search button does nothing while the clicked row is marked connected.
                if (list == null) {
                    return;
                }
                // When clickPosition is past the end of the rebuilt list, the short-circuit lets
                // the search proceed instead of indexing out of range.
                if (list.size() <= clickPosition || !list.get(clickPosition).connectState) {
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    } else {
                        // The list is cleared in place because the adapter holds this same object;
                        // the repeat name is cleared so the first bonded name is not suppressed.
                        list.clear();
                        mAdapter.notifyDataSetChanged();
                        ConfigManager.getInstance(mContext).saveRepeatName("");
                        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device : pairedDevices) {
                                Log.i(TAG, "---device.getName():" + device.getName() + "---save name:" + ConfigManager.getInstance(mContext).getRepeatName());
                                if (device.getName() != null && !device.getName().equals(ConfigManager.getInstance(mContext).getRepeatName())) {
                                    ConfigManager.getInstance(mContext).saveRepeatName(device.getName());
                                    boolean alreadyListed = false;
                                    for (DeviceListItem item : list) {
                                        if (item.deviceAddress.equals(device.getAddress())) {
                                            alreadyListed = true;
                                        }
                                    }
                                    if (!alreadyListed) {
                                        list.add(new DeviceListItem(device.getName(), device.getAddress(),false));
                                    }

                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            showToastShort(mContext.getString(R.string.no_devices_have_been_paired));
                        }

                        // removeDuplicate returns the same list instance, so the adapter's
                        // reference stays valid before discovery starts.
                        list = removeDuplicate(list);
                        mBtAdapter.startDiscovery();
                    }
                }
            }
        });
        // Each tap on the row's Bluetooth icon builds a new disconnect confirm dialog with a fixed
        // message.
        mAdapter.setBluetoothIconListener(new BluetoothDeviceListAdapter.OnBluetoothIconListener() {
            @Override
            public void onClick(View v) {
                disBTConnectDialog = new ConfirmDialog(getActivity());
                if (disBTConnectDialog != null && disBTConnectDialog.isShowing()) {
                    disBTConnectDialog.dismiss();
                }
                disBTConnectDialog.setNotifyVisibility(View.VISIBLE);
                disBTConnectDialog.setNotify(getString(R.string.disconnect));
                String name = "";
                if (autoDevice != null) {
                    name = autoDevice.getName();
                } else if (item != null) {
                    name = item.deviceName;
                }
                disBTConnectDialog.setMessage(mContext.getString(R.string.disconnect_str));
                disBTConnectDialog
                        .setNotifyIcon(android.R.drawable.ic_dialog_info);
                disBTConnectDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
                disBTConnectDialog.setLeft(R.string.dialog_notify_btn_no);
                disBTConnectDialog.setRight(R.string.dialog_notify_btn_yes);
                if (!disBTConnectDialog.isShowing()) {
                    disBTConnectDialog.show();
                }
                disBTConnectDialog
                        .setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
                            public void onDialogClick(Dialog dialog, int which) {
                                // 确定
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    disBTConnectDialog.dismiss();
                                    // Releases the control, then disconnects the device the socket
                                    // was connected to, read before the release drops it. It may have
                                    // been connected without a row tap, so BlueToothAddress can be
                                    // the placeholder or null.
                                    String address = mBluetoothControl.getConnectedDeviceAddress();
                                    mBluetoothControl.release();
                                    mBluetoothControl.diconnectDevice(address);
                                    // Marks the tapped row disconnected only when clickPosition
                                    // still indexes a row.
                                    if (clickPosition < list.size()) {
                                        list.get(clickPosition).connectState = false;
                                    }
                                    // The new listener draws the disconnected text and hides the
                                    // icon and button only for a row whose connectState is false.
                                    mAdapter.setDeviceConnnectStateListener(new BluetoothDeviceListAdapter.OnDeviceConnnectStateListener() {
                                        @Override
                                        public void set(ImageView imageView, TextView textView, ImageButton bluetoothButton) {
                                            if (clickPosition < list.size() && !list.get(clickPosition).connectState) {
                                                String disconnected = mContext.getString(R.string.disconnected);
                                                textView.setText(disconnected);
                                                imageView.setVisibility(View.INVISIBLE);
                                                bluetoothButton.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    });
                                    mAdapter.notifyDataSetChanged();
                                    // Row taps are re-enabled so the user can pick a device to
                                    // connect again.
                                    mListView.setOnItemClickListener(mDeviceClickListener);
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    // Declining clears the shared address as the other dialogs do.
                                    BlueToothAddress = null;
                                }
                            }
                        });
            }
        });

        // Runs last so the list the adapter shows has gone through the same duplicate pass as a
        // search.
        list = removeDuplicate(list);
    }

    /**
     * Rebuilds the list in place through a LinkedHashSet, keeping the first occurrence of each
     * entry in order, and returns the same object. DeviceListItem keeps Object's equals and
     * hashCode, so only repeated references to the same instance count as duplicates; the address
     * scans before each add keep addresses unique.
     */
    public ArrayList<DeviceListItem> removeDuplicate(ArrayList<DeviceListItem> list) {
        Set<DeviceListItem> set = new LinkedHashSet<DeviceListItem>();
        set.addAll(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    /**
     * One row of the list: name and address from the BluetoothDevice, plus connectState, which the
     * fragment sets from mBluetoothControl.isConnected() and clears on disconnect.
     */
    public class DeviceListItem {
        public String deviceName;
        public String deviceAddress;
        public boolean connectState;

        public DeviceListItem(String name, String address,boolean isConnect) {
            deviceName = name;
            deviceAddress = address;
            connectState = isConnect;
        }
    }

    /**
     * Dismisses any earlier version-id dialog, then builds a new one bound to mBluetoothControl
     * and shows it unless the activity is finishing. It is called from case 12308 when
     * BLUETOOTH_FRAGMENT_FLAG is false.
     */
    private void pairedID() {
        Log.i(TAG, "---pairedID---A");
        if (mPairedVersionIdDialog != null) {
            mPairedVersionIdDialog.dismiss();
        }
        if (getActivity() != null) {
            Log.i(TAG, "---pairedID---B");
            mPairedVersionIdDialog = new PairedVersionIdDialog(getActivity(),
                    R.style.PairedVersionDialog);
            mPairedVersionIdDialog.setBluetoothControl(mBluetoothControl);
            if (!getActivity().isFinishing()) {
                if (!mPairedVersionIdDialog.isShowing()) {
                    mPairedVersionIdDialog.show();
                }
            }
        }
    }

    /**
     * new Handler() binds to the looper of the thread that creates the fragment; the control
     * delivers its messages here after onResume installs it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Closes the version-id dialog and broadcasts "com.jieli.version_success_paired"
                // when the fragment is still attached.
                case 12339: {
                    if (mPairedVersionIdDialog != null) {
                        mPairedVersionIdDialog.dismiss();
                    }
                    Intent intent = new Intent("com.jieli.version_success_paired");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                }
                break;
                // Closes the version-id dialog and shows the unpaired toast.
                case 12340:
                    if (mPairedVersionIdDialog != null) {
                        mPairedVersionIdDialog.dismiss();
                    }
                    showToastShort(R.string.Version_id_unpaired);
                    break;
                case 12308: {
                    Log.e(TAG, "MESSAGE_RFCOMM_CONNECTED");
                    // The upgrade dialog opens only when the last 12368 message carried arg1 8.
                    if (updateState == 8) {
                        updateDialog = new UpgradeDialog(mContext, mBluetoothControl);
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        if (!updateDialog.isShowing()) {
                            updateDialog.show();
                        }
                    }
                    // Clearing the flag stops updatePlayingInfo from starting more socket
                    // connections.
                    Constants.BLUETOOTH_CONNECT_FLAG = false;
                    Log.e(TAG, "Constants.BLUETOOTH_FRAGMENT_FLAG:" + Constants.BLUETOOTH_FRAGMENT_FLAG);
                    if (!Constants.BLUETOOTH_FRAGMENT_FLAG) {
                        pairedID();
                    }
                    // Copies the live connection state into the tapped row, then installs a
                    // listener that draws it; drawing a connected row also cancels discovery.
                    if (clickPosition < list.size()) {
                        list.get(clickPosition).connectState = mBluetoothControl.isConnected();
                    }
                    mAdapter.setDeviceConnnectStateListener(new BluetoothDeviceListAdapter.OnDeviceConnnectStateListener() {
                        @Override
                        public void set(ImageView imageView, TextView textView, ImageButton bluetoothButton) {
                            if (clickPosition < list.size()) {
                                if (list.get(clickPosition).connectState) {
                                    mBtAdapter.cancelDiscovery();
                                    String connected = mContext.getString(R.string.connected);
                                    textView.setText(connected);
                                    imageView.setVisibility(View.VISIBLE);
                                    bluetoothButton.setVisibility(View.VISIBLE);
                                } else {
                                    imageView.setVisibility(View.INVISIBLE);
                                    bluetoothButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                    mAdapter.notifyDataSetChanged();
                }
                break;
                case 12309: {
                    Log.i(TAG, "MESSAGE_RFCOMM_DISCONNECTED");
                    // This case does not change any row's connectState, so the listener draws the
                    // disconnected look only for a row already marked false, such as one cleared
                    // by the disconnect dialog.
                    mAdapter.setDeviceConnnectStateListener(new BluetoothDeviceListAdapter.OnDeviceConnnectStateListener() {
                        @Override
                        public void set(ImageView imageView, TextView textView, ImageButton bluetoothButton) {
                            if (clickPosition < list.size() && !list.get(clickPosition).connectState) {
                                String disconnected = mContext.getString(R.string.disconnected);
                                textView.setText(disconnected);
                                imageView.setVisibility(View.INVISIBLE);
                                bluetoothButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    mAdapter.notifyDataSetChanged();
                    mListView.setOnItemClickListener(mDeviceClickListener);
                    // When an audio device is still connected, a new socket connection to it
                    // starts at once.
                    autoDevice = mBluetoothControl.getAudioConnectedDevice();
                    if (autoDevice != null) {
                        mBluetoothControl.tryToConnectBluetoothSocket(autoDevice.getAddress());
                    }
                }
                break;
                case 12368:
                    // Only stores arg1; case 12308 reads it.
                    updateState = msg.arg1;
                    break;
            }
            // Handler's own handleMessage does nothing, so this call adds no further handling.
            super.handleMessage(msg);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Pairs with the registration in init(); the next onResume registers the receiver
            // again.
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            // Stops discovery so it does not keep running after the fragment is destroyed.
            mBtAdapter.cancelDiscovery();
        }
    }


}
