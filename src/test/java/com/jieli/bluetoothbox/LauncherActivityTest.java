/*
 * Robolectric tests of the three start paths of LauncherActivity. With an enabled adapter it
 * starts MainActivity and finishes, with a disabled one it fires ACTION_REQUEST_ENABLE and acts on
 * the result, and with no adapter it shows a ConfirmDialog and stays. Each test builds the
 * activity through launch() and takes started intents one at a time from the application's shadow
 * queue, so a null from nextStarted() shows that nothing more was started.
 */
package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.utils.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import standin.Speaker;

/** Job 1: the splash opens MainActivity, asks to turn Bluetooth on, or gives notice of no adapter. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @After
    public void tearDown() {
        // The unsupported flag is static on ShadowBluetoothAdapter, so it is restored after every
        // test; otherwise the no-adapter test would leave later tests with no Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    private ActivityController<LauncherActivity> launch() {
        Door1.resetFlags();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Lets 700 ms pass, so anything the splash schedules within that time has run before the
        // test reads the started intents.
        Speaker.settle(700);
        return controller;
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void bluetoothOnOpensMainActivityOnce() {
        Speaker.attach();
        LauncherActivity splash = launch().get();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A long click on the logo starts MainActivity again, and the trailing null check shows
        // that this press started it exactly once.
        splash.findViewById(R.id.btlogo).performLongClick();
        Speaker.settle(600);
        Intent again = nextStarted();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void bluetoothOffAsksToEnableAndRetriesOnTheResult() {
        Speaker.attach();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LauncherActivity splash = launch().get();
        Intent request = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertNull(nextStarted());
        // A refusal is not asked again until the logo is tapped.
        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted());
        splash.findViewById(R.id.btlogo).performClick();
        request = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The adapter is enabled before RESULT_OK is delivered, as the system request would leave
        // it, and with that the result leads on to MainActivity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void noAdapterShowsTheNoticeAndStays() {
        // No Speaker is attached here; with Bluetooth reported as unsupported, the splash must
        // show the notice whose text is mBluetoothAdapter_info.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        LauncherActivity splash = launch().get();
        ConfirmDialog notice = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(Door1.texts(notice.getWindow().getDecorView())
                .contains(splash.getString(R.string.mBluetoothAdapter_info)));
        assertNull(nextStarted());
        assertTrue(!splash.isFinishing());
    }
}
