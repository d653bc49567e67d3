package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.MyWindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.Speaker;

/** Test helper: enters the app as a user does, from the WelcomeActivity launcher entry. */
public class AppEntry {

    /**
     * Attaches the speaker in the mode named, opens the splash from its launcher intent, taps the
     * Bluetooth logo and starts the tabs it opens; returns once the tab tagged is current. The
     * floating window may be drawn over other apps.
     */
    public static ActivityController<MainTaskActivity> enter(Speaker speaker, String mode, String tag) {
        Constants.BLUETOOTH_CONNECT_FLAG = true;
        Constants.BLUETOOTH_PROGRESS_FLAG = true;
        Constants.BLUETOOTH_FRAGMENT_FLAG = false;
        // The window is kept in statics of the app, which live on from test to test.
        ReflectionHelpers.setStaticField(MyWindowManager.class, "smallWindow", null);
        ReflectionHelpers.setStaticField(MyWindowManager.class, "added", false);
        ShadowSettings.setCanDrawOverlays(true);
        speaker.mode = speaker.modes.indexOf(mode);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        splash.findViewById(R.id.btlogo).performClick();
        ActivityController<MainTaskActivity> main = Robolectric.buildActivity(MainTaskActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().visible();
        TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        for (int i = 0; i < 100 && !tag.equals(tabs.getCurrentTabTag()); i++) {
            Speaker.settle(200);
        }
        assertEquals(tag, tabs.getCurrentTabTag());
        return main;
    }
}
