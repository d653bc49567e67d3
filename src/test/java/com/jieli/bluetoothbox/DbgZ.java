package com.jieli.bluetoothbox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Speaker;
@RunWith(RobolectricTestRunner.class)
public class DbgZ {
    @Test public void t() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Speaker s = Speaker.attach();
        MainActivity main = Door1.open();
        Door1.tap(main, "music");
        Speaker.settle(2000);
        System.out.println("DBG cmds=" + s.commands + " screen=" + Door1.screen(main) + " texts=" + Door1.texts(main));
    }
}
