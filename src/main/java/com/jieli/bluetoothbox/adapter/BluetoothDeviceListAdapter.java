/*
 * Feeds a ListView with Bluetooth device entries from SubBluetoothFragment, showing each entry's
 * name. It marks the row whose name matches the device that BluetoothControl reports as
 * audio-connected. The list is held by reference, and refresh swaps it and redraws. Each getView
 * asks for the connected device again, so the marks follow the current connection on every redraw.
 * Two optional listeners let the owner react: one receives taps on the connected row's Bluetooth
 * icon, and the other gets each row's indicator views whenever a device is connected, so it may
 * restyle them after the adapter has set them.
 */
package com.jieli.bluetoothbox.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.subfragments.SubBluetoothFragment;
import com.jieli.bluetoothcontrol.BluetoothControl;

import java.util.ArrayList;

/**
 * 蓝牙列表适配器
 */
public class BluetoothDeviceListAdapter extends BaseAdapter {
    /**
     * Holds the name reported by getAudioConnectedDevice at the last getView, or null when no
     * device is connected then.
     */
    private BluetoothControl mBluetoothControl;
    private ArrayList<SubBluetoothFragment.DeviceListItem> list;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Shared scratch value across getView calls; each call assigns it before reading it, so no row
     * depends on a value left by an earlier row.
     */
    private String deviceName;//设备名称

    /**
     * Receives taps on the Bluetooth icon; the icon's handler reads this field at tap time, so a
     * listener set after the rows were bound still takes effect.
     */
    private OnBluetoothIconListener mBluetoothIconListener;

    public void setBluetoothIconListener(OnBluetoothIconListener listener) {
        mBluetoothIconListener = listener;
    }

    /**
     * Called from getView after the default visibility is applied, so whatever it sets on the
     * row's views wins over the adapter's choice.
     */
    private OnDeviceConnnectStateListener mDeviceConnectStateListener;

    public void setDeviceConnnectStateListener(OnDeviceConnnectStateListener listener) {
        mDeviceConnectStateListener = listener;
    }

    /**
     * Keeps the caller's list object rather than a copy; later edits to that list appear only
     * after the next notifyDataSetChanged.
     */
    public void refresh(ArrayList<SubBluetoothFragment.DeviceListItem> newlist) {
        list = newlist;
        notifyDataSetChanged();
    }


    /**
     * The device list must be non-null, since getCount and getView dereference it without a check.
     */
    public BluetoothDeviceListAdapter(BluetoothControl bluetoothControl, Context context, ArrayList<SubBluetoothFragment.DeviceListItem> deviceList) {
        mBluetoothControl = bluetoothControl;
        mContext = context;
        list = deviceList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SubBluetoothFragment.DeviceListItem item = list.get(position);

        ViewHolder viewHolder = null;
        // A new view is inflated and its four child views are cached in a ViewHolder stored as the
        // view's tag; a recycled view gets that holder back from the tag instead of repeating the
        // lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_list_item, null);
            viewHolder = new ViewHolder((ImageView) convertView.findViewById(R.id.device_select)
                    , (TextView) convertView.findViewById(R.id.device_select_name)
                    , (TextView) convertView.findViewById(R.id.device_connect_state)
                    , (ImageButton) convertView.findViewById(R.id.bluetooth_icon));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.deviceSelectName.setText(item.deviceName);


        //get connected device
        BluetoothDevice autoDevice = mBluetoothControl.getAudioConnectedDevice();

        // This lookup runs once per row, so redrawing N rows queries the connection N times; a
        // null device clears deviceName and no row is marked.
        if (autoDevice != null) {
            Log.i("Nike", "name:" + autoDevice.getName());
            //有已经连接的设备
            deviceName = autoDevice.getName();
        } else {
            deviceName = null;
        }

        if (list != null && list.size() > 0) {

            if (position < list.size()) {
                Log.i("Nike", "deviceName:" + deviceName + "---list.get(position).deviceName):" + list.get(position).deviceName);
                // Matching is by display name with equals: if the connected device is named Box
                // and two entries are named Box, both rows show the selection image, state text
                // and icon; a null connected name never matches.
                if (deviceName != null && deviceName.equals(list.get(position).deviceName)) {
                    //当前设备处于连接状态

                    //蓝图背景 音乐图标 显示
                    viewHolder.deviceSelectState.setVisibility(View.VISIBLE);
                    viewHolder.deviceSelect.setVisibility(View.VISIBLE);

                    //蓝牙 icon 显示
                    viewHolder.bluetoothIcon.setVisibility(View.VISIBLE);
                    // A fresh handler is attached each time a connected row is bound; rows bound
                    // while unconnected hide the icon but keep whatever handler they had.
                    viewHolder.bluetoothIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mBluetoothIconListener != null)
                                mBluetoothIconListener.onClick(v);
                        }
                    });
                } else {
                    //蓝图背景 音乐图标 不显示
                    viewHolder.deviceSelectState.setVisibility(View.INVISIBLE);
                    // INVISIBLE rather than GONE keeps the space of these views, so connected and
                    // unconnected rows keep the same layout.
                    viewHolder.deviceSelect.setVisibility(View.INVISIBLE);

                    //蓝牙 icon 不显示
                    viewHolder.bluetoothIcon.setVisibility(View.INVISIBLE);
                }

                // Fires for every row, not only the matching one, whenever any device is
                // connected; the listener receives no position, so it cannot tell which row it is
                // styling.
                if (deviceName != null && mDeviceConnectStateListener != null) {
                    mDeviceConnectStateListener.set(viewHolder.deviceSelect, viewHolder.deviceSelectState, viewHolder.bluetoothIcon);
                }

            }
        }
        return convertView;
    }

    public interface OnBluetoothIconListener {
        void onClick(View view);
    }

    public interface OnDeviceConnnectStateListener {
        void set(ImageView deviceSelect, TextView deviceSelectState, ImageButton bluetoothIcon);
    }


    /**
     * Caches the selection image, name text, connection state text and icon button of one row.
     */
    class ViewHolder {
        ImageView deviceSelect;
        TextView deviceSelectName;
        TextView deviceSelectState;
        ImageButton bluetoothIcon;

        public ViewHolder(ImageView deviceSelect, TextView deviceSelectName, TextView deviceSelectState, ImageButton bluetoothIcon) {
            super();
            this.deviceSelect = deviceSelect;
            this.deviceSelectName = deviceSelectName;
            this.deviceSelectState = deviceSelectState;
            this.bluetoothIcon = bluetoothIcon;
        }
    }
}
