package com.jieli.bluetoothcontrol;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * RFCOMM client for the speaker: the A2DP profile proxy tells which device plays audio, a worker
 * thread opens the socket, a read thread hands each chunk read to onDataReceived, and socketWrite
 * writes whole frames in order from any thread. Subclasses override the on* hooks.
 * onSocketDisconnected is called once per connection that came up; a failed connect calls nothing.
 */
public class BluetoothDeviceControl {

    private static final String TAG = "BluetoothDeviceControl";
    /** Serial port profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context mContext;
    private Handler mMsgHandler;
    private BluetoothA2dp mA2dp;
    private boolean mReceiverRegistered;
    private boolean mProxyRequested;

    private final Object mWriteLock = new Object();
    private BluetoothSocket mSocket;
    private BluetoothDevice mSocketDevice;
    private OutputStream mOutputStream;
    private boolean mConnecting;
    /** Counts release()s, so a connect that finishes after one is dropped. */
    private int mGeneration;

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBluetoothBroacastingReceived(context, intent);
        }
    };

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = null;
                mProxyRequested = false;
            }
        }
    };

    public BluetoothDeviceControl(Context ctx) {
        mContext = ctx;
    }

    /**
     * False when there is no adapter or it is off; otherwise sets up as initBluetoothDevice does.
     */
    public boolean init() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        initBluetoothDevice();
        return true;
    }

    /**
     * Registers the Bluetooth receiver and asks for the A2DP proxy, once until release().
     */
    public void initBluetoothDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothReceiver, filter);
            mReceiverRegistered = true;
        }
        if (!mProxyRequested) {
            mProxyRequested = adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
        }
    }

    public void setMsgHandler(Handler handler) {
        mMsgHandler = handler;
    }

    /**
     * The first device the A2DP proxy reports connected, or null (also while the proxy is not bound).
     */
    public BluetoothDevice getAudioConnectedDevice() {
        BluetoothA2dp a2dp = mA2dp;
        if (a2dp == null) {
            return null;
        }
        List<BluetoothDevice> devices = a2dp.getConnectedDevices();
        return devices.isEmpty() ? null : devices.get(0);
    }

    public boolean isDeviceBonded(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        return adapter.getRemoteDevice(address).getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public synchronized boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    public boolean isSocketConnected() {
        return isConnected();
    }

    public synchronized BluetoothDevice getSocketConnectedDevice() {
        return mSocket != null ? mSocketDevice : null;
    }

    public String getConnectedDeviceAddress() {
        BluetoothDevice device = getSocketConnectedDevice();
        return device != null ? device.getAddress() : null;
    }

    /**
     * Opens the RFCOMM socket to address on a worker thread. False when a connection is up or
     * being made, or the address is invalid.
     */
    public synchronized boolean tryToConnectBluetoothSocket(String address) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mConnecting || mSocket != null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        mConnecting = true;
        final int generation = mGeneration;
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        new Thread("BluetoothConnect") {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    adapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    InputStream in = socket.getInputStream();
                    synchronized (BluetoothDeviceControl.this) {
                        mConnecting = false;
                        if (generation != mGeneration) {
                            socket.close();
                            return;
                        }
                        mSocket = socket;
                        mSocketDevice = device;
                        synchronized (mWriteLock) {
                            mOutputStream = socket.getOutputStream();
                        }
                    }
                    startReadThread(socket, in);
                    onSocketConnected(device);
                } catch (IOException e) {
                    Log.w(TAG, "connect failed: " + e);
                    synchronized (BluetoothDeviceControl.this) {
                        mConnecting = false;
                    }
                    closeQuietly(socket);
                }
            }
        }.start();
        return true;
    }

    private void startReadThread(final BluetoothSocket socket, final InputStream in) {
        new Thread("BluetoothRead") {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        if (n > 0) {
                            onDataReceived(Arrays.copyOf(buf, n));
                        }
                    }
                } catch (IOException e) {
                    Log.i(TAG, "read ended: " + e);
                }
                if (dropSocket(socket)) {
                    onSocketDisconnected();
                }
            }
        }.start();
    }

    /**
     * Closes socket if it is still the connection; true when it was.
     */
    private synchronized boolean dropSocket(BluetoothSocket socket) {
        if (socket == null || socket != mSocket) {
            return false;
        }
        mSocket = null;
        mSocketDevice = null;
        synchronized (mWriteLock) {
            mOutputStream = null;
        }
        closeQuietly(socket);
        return true;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }

    /**
     * Closes the socket; the object stays usable.
     */
    public void releaseSocket() {
        BluetoothSocket socket;
        synchronized (this) {
            socket = mSocket;
        }
        if (dropSocket(socket)) {
            onSocketDisconnected();
        }
    }

    /**
     * Closes the socket when it is connected to address (or to any device when address is null).
     */
    public void diconnectDevice(String address) {
        BluetoothDevice device = getSocketConnectedDevice();
        if (device != null && (address == null || address.equals(device.getAddress()))) {
            releaseSocket();
        }
    }

    /**
     * Drops the socket, any connect under way and the receiver; initBluetoothDevice() registers
     * again. The A2DP proxy is kept, so the screens that connect right after a release still find
     * the audio device.
     */
    public void release() {
        synchronized (this) {
            mGeneration++;
        }
        releaseSocket();
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Writes buf whole, in call order across threads. False when no socket is up or the write fails.
     */
    protected boolean socketWrite(byte[] buf) {
        boolean written = false;
        synchronized (mWriteLock) {
            if (mOutputStream != null && buf != null) {
                try {
                    mOutputStream.write(buf);
                    mOutputStream.flush();
                    written = true;
                } catch (IOException e) {
                    Log.w(TAG, "write failed: " + e);
                }
            }
        }
        onDataSended(written);
        return written;
    }

    /**
     * The socket's device dropping its link, or Bluetooth going off, ends the connection.
     */
    protected void onBluetoothBroacastingReceived(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                diconnectDevice(device.getAddress());
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            releaseSocket();
        }
    }

    public void onDataReceived(byte[] buf) {
    }

    public void onDataSended(boolean isSuccess) {
    }

    public void onSocketConnected(BluetoothDevice dev) {
    }

    public void onSocketDisconnected() {
    }
}
