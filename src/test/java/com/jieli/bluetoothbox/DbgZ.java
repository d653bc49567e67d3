package com.jieli.bluetoothbox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Speaker;
@RunWith(RobolectricTestRunner.class)
public class DbgZ {
    @Test public void t() {
        Speaker s = Speaker.attach();
        MainActivity main = Door1.open();
        com.jieli.bluetoothcontrol.BluetoothControl c = MyApplication.getInstance().getBluetoothControl();
        System.out.println("DBG cmds=" + s.commands + " connected=" + c.isConnected() + " mode=" + c.getDevicePlayMode() + " texts=" + Door1.texts(main));
        Speaker.settle(2000);
        System.out.println("DBG cmds=" + s.commands + " connected=" + c.isConnected() + " mode=" + c.getDevicePlayMode());
    }
}
