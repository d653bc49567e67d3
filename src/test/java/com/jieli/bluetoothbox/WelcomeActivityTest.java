/*
 * Launches WelcomeActivity with a launcher intent and checks where it leads for each Bluetooth
 * adapter state set through Robolectric's shadows: on, off, absent, and the back key. launch keeps
 * the ActivityController in a field so a test can pause the splash afterwards. A wait of 1200 ms
 * then checks that no delayed start fires. getNextStartedActivity removes each intent it returns,
 * so a later call sees only new starts.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import standin.Speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the splash of front door 2, from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private ActivityController<WelcomeActivity> controller;

    /**
     * setup() takes the activity through create, start and resume, so the splash is on screen when
     * it is returned.
     */
    private WelcomeActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Package-visible helper that reads the text of a dialog view, which must be a TextView.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bluetoothOnOpensMainTaskActivityOnce() {
        Speaker.attach();
        WelcomeActivity splash = launch();
        splash.findViewById(R.id.btlogo).performClick();
        ShadowActivity shadow = shadowOf(splash);
        assertEquals(MainTaskActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The splash must finish itself as it starts MainTaskActivity. Pausing it and waiting 1200
        // ms then proves that no timer starts a second copy.
        assertTrue(splash.isFinishing());
        controller.pause();
        Speaker.settle(1200);
        assertNull("the splash timer starts nothing more", shadow.getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToEnableThenRetries() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        WelcomeActivity splash = launch();
        // With the adapter off, after 1200 ms the splash is expected to ask for Bluetooth to be
        // enabled through startActivityForResult, using request code 0x6688.
        Speaker.settle(1200);
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0x6688, request.requestCode);
        // A refusal is not asked again until the logo is tapped.
        shadowOf(splash).receiveResult(request.intent, WelcomeActivity.RESULT_CANCELED, null);
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
        splash.findViewById(R.id.btlogo).performClick();
        request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The adapter is switched on before the OK result is delivered, so the splash sees
        // Bluetooth on when it handles the result and moves on to MainTaskActivity.
        shadowOf(adapter).setEnabled(true);
        shadowOf(splash).receiveResult(request.intent, WelcomeActivity.RESULT_OK, null);
        assertEquals(MainTaskActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noAdapterShowsTheNotice() {
        // With Bluetooth unsupported, Robolectric's getDefaultAdapter returns null. Tapping the
        // logo must then show the notice dialog and start nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        WelcomeActivity splash = launch();
        splash.findViewById(R.id.btlogo).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(splash.getString(R.string.mBluetoothAdapter_info), text(notice, R.id.dialog_message));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backAsksToExitAndExitStartsNothing() {
        Speaker.attach();
        WelcomeActivity splash = launch();
        // The back key goes straight to onKeyDown and not through dispatch. The dialog's OK must
        // finish the splash and stop its timer.
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.exit_title), text(exit, R.id.dialog_message));
        exit.findViewById(R.id.dialog_ok).performClick();
        assertTrue(splash.isFinishing());
        controller.pause();
        Speaker.settle(1200);
        assertNull("the splash timer goes with the screen", shadowOf(splash).getNextStartedActivity());
    }
}
