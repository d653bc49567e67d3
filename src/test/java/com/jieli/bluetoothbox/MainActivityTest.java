/*
 * Robolectric tests of the grid screen of MainActivity, driven through the Speaker and Door1
 * helpers. They check that opening sends commands 0x80 and 0x85 and that the grid is built from
 * the speaker's mode list. They also check that grid taps switch both the speaker's mode and the
 * fragment shown, and they cover settings and the upgrade, back and the top-bar arrow, a
 * disconnect, and the double-back exit. A fresh Speaker is attached before each test, and
 * assertions read its recorded commands, mode list and current mode index.
 */
package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ImageView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.fragments.DeviceMusicFragment;
import com.jieli.bluetoothbox.fragments.MainFragment;
import com.jieli.bluetoothbox.fragments.SettingsFragment;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.subfragments.SubRadioFragment;
import com.jieli.bluetoothbox.utils.UpgradeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Speaker;

/** Jobs 2, 3, 7 and 8: the grid connects and follows the speaker, switches modes, settings, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Speaker speaker;

    @Before
    public void setUp() {
        // The Speaker is attached before each test so Door1.open finds it. Tests that need another
        // start state change speaker.modes or the A2DP proxy before they open.
        speaker = Speaker.attach();
    }

    /**
     * Finds the view with the title, goes up to its parent grid item and returns the resource id
     * its icon drawable was created from, so icons compare directly with R.mipmap ids.
     */
    private int iconOf(MainActivity main, String title) {
        ImageView icon = (ImageView) ((android.view.View) Door1.withText(main.getWindow().getDecorView(), title)
                .getParent()).findViewById(R.id.item_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectsIdentifiesAndBuildsTheGridFromTheSpeakersModes() {
        // Removing "radio" before opening shows that the grid follows the reported modes: 8 items
        // become 7, and the FM radio label is absent.
        speaker.modes.remove("radio");
        MainActivity main = Door1.open();
        assertTrue(speaker.commands.contains(0x80));
        assertTrue(speaker.commands.contains(0x85));
        List<String> texts = Door1.texts(main);
        assertFalse(texts.contains(main.getString(R.string.nia_fm_radio)));
        assertEquals(8 - 1, ((GridView) main.findViewById(R.id.grid_view)).getCount());
        assertEquals(R.mipmap.ic_connection_slt, iconOf(main, main.getString(R.string.nia_connect_new_device)));
        assertEquals(R.mipmap.ic_bluetooth_slt, iconOf(main, main.getString(R.string.nia_wireless_music)));
        // The battery icon is checked only after 4000 ms, once the battery level has had time to
        // reach the grid.
        Speaker.settle(4000);
        assertEquals(R.mipmap.my_battery_4, iconOf(main, main.getString(R.string.nia_battery)));
    }

    @Test
    public void aTapBeforeTheSpeakerIsConnectedAsksToConnect() {
        // An A2DP proxy with no devices makes the speaker look unconnected, so both taps only show
        // the toast and no command reaches the speaker.
        BluetoothA2dp none = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, none);
        MainActivity main = Door1.open();
        Door1.tap(main, "bt_case");
        assertEquals(main.getString(R.string.nia_please_connect_bluetooth), ShadowToast.getTextOfLatestToast());
        Door1.tap(main, "connection");
        assertEquals(main.getString(R.string.nia_please_connect_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(speaker.commands.isEmpty());
    }

    @Test
    public void gridTapsSwitchTheSpeakerAndTheScreenFollows() {
        MainActivity main = Door1.open();
        Door1.tap(main, "music");
        assertEquals("music", speaker.modes.get(speaker.mode));
        assertTrue(Door1.screen(main) instanceof DeviceMusicFragment);

        // The 500 ms settle after back gives the grid time to return before the next tap looks for
        // its item.
        main.onBackPressed();
        Speaker.settle(500);
        Door1.tap(main, "radio");
        assertEquals("radio", speaker.modes.get(speaker.mode));
        assertTrue(Door1.screen(main) instanceof SubRadioFragment);

        main.onBackPressed();
        Speaker.settle(500);
        Door1.tap(main, "bt_case");
        // The bt_case item selects mode index 0 and brings back the MainFragment grid.
        assertEquals(0, speaker.mode);
        assertTrue(Door1.screen(main) instanceof MainFragment);
    }

    @Test
    public void settingsOpensBluetoothSettingsAndAsksTheSpeakerToUpgrade() {
        MainActivity main = Door1.open();
        Door1.tap(main, "setting");
        assertTrue(Door1.screen(main) instanceof SettingsFragment);
        assertTrue(Door1.texts(main).contains(main.getString(R.string.APP_VERSION)));

        Door1.click(main, R.id.settings_bluetooth);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // Returning from Bluetooth settings with result code 0 leads, within 200 ms, to the
        // settings broadcast checked below.
        shadowOf(main).receiveResult(settings, 0, null);
        Speaker.settle(200);
        assertTrue(broadcast("com.jieli.bluetooth.my.settings"));

        // With upgradeState set to 8, the speaker takes the upgrade command and
        // ACTION_UPGRADE_SUCCESS is broadcast. The next test leaves upgradeState unset and gets
        // the upgrade_failed toast instead.
        speaker.upgradeState = 8;
        Door1.click(main, R.id.settings_upgrade);
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_ok).performClick();
        Speaker.settle(600);
        assertTrue(speaker.commands.contains((int) UpgradeDialog.CMD_UPGRADE));
        assertTrue(broadcast(Constants.ACTION_UPGRADE_SUCCESS));
    }

    @Test
    public void anUpgradeTheSpeakerRefusesIsNotReportedAsDone() {
        MainActivity main = Door1.open();
        Door1.tap(main, "setting");
        Door1.click(main, R.id.settings_upgrade);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Speaker.settle(600);
        assertFalse(broadcast(Constants.ACTION_UPGRADE_SUCCESS));
        assertEquals(main.getString(R.string.upgrade_failed), ShadowToast.getTextOfLatestToast());

        // the screen goes on following the speaker, here to card music
        speaker.mode = speaker.modes.indexOf("music");
        speaker.changed();
        for (int i = 0; i < 30 && !(Door1.screen(main) instanceof DeviceMusicFragment); i++) {
            Speaker.settle(200);
        }
        assertTrue(Door1.screen(main) instanceof DeviceMusicFragment);
    }

    @Test
    public void backAndTheTopBarArrowReturnToTheGridAndADisconnectBringsItBack() {
        MainActivity main = Door1.open();
        Door1.tap(main, "eq_setting");
        // The top bar's left icon works like back and returns from the EQ screen to the grid.
        Door1.click(main, R.id.head_left_icon);
        assertTrue(Door1.screen(main) instanceof MainFragment);

        Door1.tap(main, "music");
        Speaker.settle(700);
        assertTrue(Door1.screen(main) instanceof DeviceMusicFragment);
        // the speaker goes away: its audio link and then its control link drop
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(main, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                shadowOf((BluetoothA2dp) proxy).removeDevice(
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Speaker.ADDRESS));
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
        speaker.drop();
        Speaker.settle(1500);
        assertTrue(Door1.screen(main) instanceof MainFragment);
    }

    @Test
    public void aSecondBackWithinTwoSecondsReleasesTheControlAndExits() {
        MainActivity main = Door1.open();
        // The first back only shows the toast and keeps the activity running.
        main.onBackPressed();
        assertEquals(main.getString(R.string.nia_double_tap_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // checkExit throws, so System.exit(0) in the second back becomes a catchable exception
        // carrying the status. The empty checkPermission lets every other check pass, and finally
        // restores the previous manager.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            main.onBackPressed();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
        // Exiting also releases the Bluetooth control, so the application's control reports that
        // it is not connected.
        assertFalse(MyApplication.getInstance().getBluetoothControl().isConnected());
    }

    /**
     * Scans every broadcast the application has sent in this test and returns true if any one has
     * the action; order and repeats do not matter.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
