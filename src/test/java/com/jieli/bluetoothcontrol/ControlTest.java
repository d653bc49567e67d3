package com.jieli.bluetoothcontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.bluetoothbox.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Speaker;

/** The application's BluetoothControl with the speaker attached, and the messages it sends the screens. */
public abstract class ControlTest {

    protected Speaker speaker;
    protected BluetoothControl control;
    protected final List<Message> messages = new ArrayList<Message>();

    @Before
    public void setUp() {
        speaker = Speaker.attach();
        control = ((MyApplication) RuntimeEnvironment.getApplication()).getBluetoothControl();
        control.setMsgHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles msg once handleMessage
                // returns, which would leave a stored reference with reset fields.
                messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        control.release();
    }

    protected int count(int what) {
        int n = 0;
        for (Message m : messages) {
            n += m.what == what ? 1 : 0;
        }
        return n;
    }
}
