package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.bluetoothbox.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlTest {

    private Speaker speaker;
    private BluetoothControl control;
    private final List<Message> messages = new ArrayList<Message>();

    @Before
    public void setUp() {
        speaker = Speaker.attach();
        control = ((MyApplication) RuntimeEnvironment.getApplication()).getBluetoothControl();
        control.setMsgHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
    }

    private int count(int what) {
        int n = 0;
        for (Message m : messages) {
            if (m.what == what) {
                n++;
            }
        }
        return n;
    }

    private void connect() {
        control.initBluetoothDevice();
        control.tryToConnectBluetoothSocket(control.getAudioConnectedDevice().getAddress());
        Speaker.settle(200);
    }

    @Test
    public void connectsToTheAudioDevice() {
        control.initBluetoothDevice();
        assertNotNull(control.getAudioConnectedDevice());
        assertEquals(Speaker.ADDRESS, control.getAudioConnectedDevice().getAddress());
        assertTrue(control.tryToConnectBluetoothSocket(Speaker.ADDRESS));
        Speaker.settle(200);
        assertTrue(control.isConnected());
        assertEquals(1, count(12308));
    }
}
