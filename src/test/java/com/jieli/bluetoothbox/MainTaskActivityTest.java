/*
 * Robolectric tests of MainTaskActivity, whose TabHost shows a Bluetooth tab followed by tabs
 * built from the speaker's mode list. open() attaches a Speaker and optionally replaces its modes.
 * It then builds the activity and polls until the mode tabs exist and the current tab is no longer
 * "blue". The tests tap tabs, list rows, menu items and keys, then check the speaker's recorded
 * commands and mode index along with the tab, list, dialog or broadcast that follows. Static
 * Constants flags are reset before each test, and the speaker and activity are torn down after
 * each one.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.FloatWindowSmallView;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.utils.SlidingMenu;
import com.jieli.bluetoothbox.utils.UpgradeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-6 of front door 2 on MainTaskActivity against the speaker stand-in, and the rules of its tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainTaskActivityTest {

    private Speaker speaker;
    private ActivityController<MainTaskActivity> controller;
    /**
     * These are set by open() or by tests that build the activity themselves. close() reads them,
     * and skips the teardown when a test left them null.
     */
    private MainTaskActivity activity;

    @Before
    public void freshFlags() {
        // The three flags are static, so a value left behind by one test would carry into the
        // next; every test starts from these values.
        Constants.BLUETOOTH_CONNECT_FLAG = true;
        Constants.BLUETOOTH_PROGRESS_FLAG = true;
        Constants.BLUETOOTH_FRAGMENT_FLAG = false;
    }

    @After
    public void close() {
        // drop ends the speaker's connection first. The isDestroyed check keeps an activity from
        // being destroyed twice, and the 50 ms settle lets work that is already posted run before
        // the next test.
        if (speaker != null) {
            speaker.drop();
        }
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Speaker.settle(50);
    }

    /** Opens the tabs with the speaker attached and waits until its modes are tabs and its mode a tab. */
    private void open(String... modes) {
        speaker = Speaker.attach();
        // With no argument the speaker keeps its own mode list; any modes given replace it in that
        // order, and tab positions then follow the list.
        if (modes.length > 0) {
            speaker.modes.clear();
            speaker.modes.addAll(Arrays.asList(modes));
        }
        controller = Robolectric.buildActivity(MainTaskActivity.class).setup();
        activity = controller.get();
        // Polls up to 100 × 200 ms = 20 s and stops once there are at least two tabs and the
        // current tag is not "blue".
        for (int i = 0; i < 100 && (tabs().getTabCount() < 2 || "blue".equals(tabHost().getCurrentTabTag())); i++) {
            Speaker.settle(200);
        }
    }

    /** Opens the tabs, then the Bluetooth tab, and gives its device list. */
    private ListView bluetoothList() {
        // Opens with the default modes only if no activity exists yet, so a test may first call
        // open with its own modes.
        if (activity == null) {
            open();
        }
        // Tab 0 is the Bluetooth tab. device_listview is looked up only after 300 ms, once that
        // tab's content is in place.
        tabs().getChildTabViewAt(0).performClick();
        Speaker.settle(300);
        return (ListView) activity.findViewById(R.id.device_listview);
    }

    private TabHost tabHost() {
        return (TabHost) activity.findViewById(android.R.id.tabhost);
    }

    private TabWidget tabs() {
        return (TabWidget) activity.findViewById(android.R.id.tabs);
    }

    /**
     * Reads each tab's label from its txt_tabtxt view, in tab order.
     */
    private List<String> tabLabels() {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            labels.add(((TextView) tabs().getChildTabViewAt(i).findViewById(R.id.txt_tabtxt)).getText().toString());
        }
        return labels;
    }

    private void waitForTab(String tag) {
        // Polls up to 60 × 200 ms = 12 s, then asserts, so a tab that never arrives fails and
        // reports the tag that was reached.
        for (int i = 0; i < 60 && !tag.equals(tabHost().getCurrentTabTag()); i++) {
            Speaker.settle(200);
        }
        assertEquals(tag, tabHost().getCurrentTabTag());
    }

    private int count(int command) {
        // Counts over a copy of speaker.commands, so the count is taken from a snapshot and not
        // from a list that may still be added to.
        return Collections.frequency(new ArrayList<Integer>(speaker.commands), command);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        Door1.collect(view, texts);
        return texts;
    }

    /** Runs the click, which ends the app with System.exit; the exit is seen instead of taken. */
    private static void expectExit(Runnable click) {
        // The manager in place before is kept and restored in finally. fail() is reached only if
        // the click returns without calling exit, and the message check pins the status to 0.
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click.run();
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
    }

    @Test
    public void bluetoothTabListsConnectsIdentifiesAndDisconnects() {
        open();
        assertTrue(count(0x80) > 0);
        assertTrue(count(0x85) > 0);
        ListView list = bluetoothList();
        View row = list.getChildAt(0);
        // The first row shows the paired speaker's name with "connected" as its state.
        assertEquals(Arrays.asList(Speaker.NAME, "connected"), texts(row));

        // The row's icon opens a confirm dialog, and OK disconnects. The row is then rebuilt
        // through the adapter with a null convertView, so the fresh view must read "disconnected".
        row.findViewById(R.id.bluetooth_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertFalse(((MyApplication) activity.getApplication()).getBluetoothControl().isConnected());
        View redrawn = list.getAdapter().getView(0, null, list);
        assertEquals("disconnected", ((TextView) redrawn.findViewById(R.id.device_connect_state)).getText().toString());

        // the search keeps the paired speaker and adds what discovery finds
        ((View) list.getParent()).findViewById(R.id.head_right_icon).performClick();
        String[] found = {"Studio Monitor", "Car Kit"};
        for (int i = 0; i < found.length; i++) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + i);
            shadowOf(device).setName(found[i]);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        Speaker.settle(100);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.device_select_name)).getText().toString());
        }
        assertEquals(Arrays.asList(Speaker.NAME, "Studio Monitor", "Car Kit"), names);
    }

    @Test
    public void theSpeakersRowIsNoLongerConnectedOnceItLeaves() {
        ListView list = bluetoothList();
        assertTrue(texts(list.getChildAt(0)).contains("connected"));
        // Once the speaker leaves, the row's texts shrink to the name alone and "connected" is
        // gone.
        speaker.leave();
        Speaker.settle(500);
        assertEquals(Arrays.asList(Speaker.NAME), texts(list.getChildAt(0)));
    }

    @Test
    public void aRowTappedBeforeASearchShrankTheListLeavesDisconnectWorking() {
        ListView list = bluetoothList();
        View search = ((View) list.getParent()).findViewById(R.id.head_right_icon);
        search.performClick();
        BluetoothDevice kit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
        shadowOf(kit).setName("Car Kit");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
        Speaker.settle(100);
        // The found Car Kit at position 1 is tapped and its dialog cancelled; the searches that
        // follow then cut the list back to one row. The disconnect on that single row must still
        // work and leave the speaker's name in row 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // the first press stops the discovery, the second lists the paired speaker alone again
        search.performClick();
        search.performClick();
        Speaker.settle(100);
        assertEquals(1, list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.bluetooth_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Speaker.settle(300);
        assertEquals(Speaker.NAME, texts(list.getChildAt(0)).get(0));
    }

    @Test
    public void noPairedDeviceShowsTheToastAndSearchFindsDevicesToPair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No Speaker is attached here. An enabled adapter and an A2DP proxy with no devices leave
        // nothing paired, so the activity shows the no_devices_have_been_paired toast.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        controller = Robolectric.buildActivity(MainTaskActivity.class).setup();
        activity = controller.get();
        Speaker.settle(300);
        assertEquals(activity.getString(R.string.no_devices_have_been_paired), ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) activity.findViewById(R.id.device_listview);
        ((View) list.getParent()).findViewById(R.id.head_right_icon).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothDevice shadowFound = shadowOf(found);
        shadowFound.setName("Kitchen Speaker");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Speaker.settle(100);
        // Only the first text is compared, since the row may show more below the device name.
        assertEquals(Arrays.asList("Kitchen Speaker"), texts(list.getChildAt(0)).subList(0, 1));

        // Tapping an unpaired device asks to pair it, naming it in the dialog. OK then starts
        // Bluetooth settings for result with request code 212.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog pair = ShadowDialog.getLatestDialog();
        assertEquals("Kitchen Speaker", WelcomeActivityTest.text(pair, R.id.dialog_message));
        pair.findViewById(R.id.dialog_ok).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        assertEquals(212, settings.requestCode);
    }

    @Test
    public void tabsFollowTheModesAndATapSwitchesTheSpeaker() {
        open();
        // With the default modes there are seven tabs in this order, and after open() the current
        // tab is phone_music rather than the first one.
        assertEquals(Arrays.asList("Bluetooth", "Phone music", "Device music", "Light", "Radio", "Line in", "USB disk"),
                tabLabels());
        assertEquals("phone_music", tabHost().getCurrentTabTag());

        // Tab 5, Line in, shows a ProgressDialog naming the target mode in brackets. After 1000 ms
        // the speaker's mode is "linein" and the tab follows it.
        tabs().getChildTabViewAt(5).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(shadowOf(progress).getMessage().toString().contains("[ Line in ]"));
        Speaker.settle(1000);
        assertEquals("linein", speaker.modes.get(speaker.mode));
        waitForTab("linein");
    }

    @Test
    public void modeListMakesTheTabsAndTabIndexPicksTheMode() {
        // "main" in the middle of the list makes no tab and leaves no gap.
        open("bt_case", "music", "main", "light", "linein");
        assertEquals(Arrays.asList("Bluetooth", "Phone music", "Device music", "Light", "Line in"), tabLabels());
        // Tab 4 (Line in) must select mode index 4, the position of "linein". Tab 2 (Device music)
        // must select index 1, "music". The skipped "main" shifts the tab numbers but not the
        // index sent.
        tabs().getChildTabViewAt(4).performClick();
        Speaker.settle(1000);
        assertEquals(4, speaker.mode);
        tabs().getChildTabViewAt(2).performClick();
        Speaker.settle(1000);
        assertEquals(1, speaker.mode);
    }

    @Test
    public void theTabFollowsTheSpeakerAndSendsNothingBack() {
        open();
        // 0x84 is counted before the change. The speaker's switch to "udisk" must move the tab to
        // "usb" without adding any 0x84, so the tab change is not sent back to the speaker.
        int switches = count(0x84);
        speaker.mode = speaker.modes.indexOf("udisk");
        speaker.changed();
        waitForTab("usb");
        Speaker.settle(500);
        assertEquals(switches, count(0x84));
        assertEquals("udisk", speaker.modes.get(speaker.mode));
    }

    @Test
    public void aTabTappedBeforeTheSpeakersModeIsKnownSendsNothing() {
        speaker = Speaker.attach();
        controller = Robolectric.buildActivity(MainTaskActivity.class).setup();
        activity = controller.get();
        // Waits only until the tabs exist, up to 1000 × 20 ms, so the tap comes before the
        // speaker's mode is known. No 0x84 may be sent, and the mode index stays 0.
        for (int i = 0; i < 1000 && tabs().getTabCount() < 2; i++) {
            Speaker.settle(20);
        }
        tabs().getChildTabViewAt(5).performClick();
        Speaker.settle(500);
        assertEquals(0, count(0x84));
        assertEquals(0, speaker.mode);
    }

    @Test
    public void floatingWindowShowsTheLightAndOpensThePanel() {
        open();
        // While a mode tab is current, the small floating window is visible with light_on.
        // Choosing the Bluetooth tab hides it.
        FloatWindowSmallView window = MyWindowManager.createSmallWindow(activity);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(R.drawable.light_on, shadowOf(window.mImageView.getDrawable()).getCreatedFromResId());
        tabs().getChildTabViewAt(0).performClick();
        Speaker.settle(200);
        assertEquals(View.GONE, window.getVisibility());

        // Clicking the window starts the light panel for result with request code 1000. Back in
        // the panel sets result code 1001, and delivering that result makes the window visible
        // again.
        window.performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, open.requestCode);
        ActivityController<LightSuspensionActivity> panel =
                Robolectric.buildActivity(LightSuspensionActivity.class, open.intent).setup();
        Speaker.settle(200);
        panel.get().onBackPressed();
        assertEquals(1001, shadowOf(panel.get()).getResultCode());
        shadowOf(activity).receiveResult(open.intent, 1001, null);
        assertEquals(View.VISIBLE, window.getVisibility());
    }

    @Test
    public void leftMenuOpensTheUpgradeAndItsSuccessEndsTheApp() {
        open();
        SlidingMenu menu = (SlidingMenu) activity.findViewById(R.id.app_main_sliding_menu);
        // The top bar's left icon opens the sliding menu. firework_update then shows an
        // UpgradeDialog and closes the menu.
        activity.findViewById(R.id.top_bar).findViewById(R.id.head_left_icon).performClick();
        assertTrue(menu.isMenuShowing());
        activity.findViewById(R.id.firework_update).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(menu.isMenuShowing());

        // The upgrade-success broadcast exits with status 0, finishes the activity and starts
        // WelcomeActivity again.
        expectExit(new Runnable() {
            @Override
            public void run() {
                activity.sendBroadcast(new Intent("com.jieli.firework.upgrade.success"));
                Speaker.settle(50);
            }
        });
        assertTrue(activity.isFinishing());
        assertEquals("the app starts again", WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipesKeysBackAndDisconnect() {
        open();
        // The speaker's switch to "music" moves the app to device_music. The list is then polled
        // up to 30 × 200 ms until it has at least four rows.
        speaker.mode = speaker.modes.indexOf("music");
        speaker.changed();
        waitForTab("device_music");
        View content = activity.findViewById(R.id.realtabcontent);
        ListView list = (ListView) activity.findViewById(R.id.move_music_list);
        for (int i = 0; i < 30 && list.getChildCount() < 4; i++) {
            Speaker.settle(200);
        }
        View row = list.getChildAt(3); // Morning.mp3, below the header, Pop and Rock
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // y is the vertical middle of the row in screen coordinates, so both gestures pass over
        // the row itself.
        int y = at[1] + row.getHeight() / 2;
        int next = count(0x01);
        // A swipe from x 40 to 140 must add exactly one 0x01 command without selecting the row.
        // The zero-length gesture at x 60 then acts as a tap and plays Morning.mp3.
        swipe(content, 40, 140, y);
        Speaker.settle(300);
        assertEquals(next + 1, count(0x01));
        assertFalse("a swipe over a row is no tap on it", "Morning.mp3".equals(speaker.playingName));
        swipe(content, 60, 60, y);
        Speaker.settle(600);
        assertEquals("Morning.mp3", speaker.playingName);

        // The volume-up key is turned into a broadcast, and the most recent broadcast must carry
        // that action.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Intent volume = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.jieli.bluetooth.action_volume_up", volume.getAction());

        // Back down then up must show exactly one new dialog, the exit question. Cancel keeps the
        // app running.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Back asks once", dialogs + 1, ShadowDialog.getShownDialogs().size());
        final Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_title), WelcomeActivityTest.text(exit, R.id.dialog_message));
        exit.findViewById(R.id.dialog_cancel).performClick();

        // Dropping the speaker brings up a dialog asking to connect. Its ok_btn exits with status
        // 0 and starts WelcomeActivity again.
        speaker.drop();
        Speaker.settle(500);
        final Dialog connect = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.No_bluetooth_please_connect_with_the_device),
                WelcomeActivityTest.text(connect, R.id.dialog_message));
        expectExit(new Runnable() {
            @Override
            public void run() {
                connect.findViewById(R.id.ok_btn).performClick();
            }
        });
        assertEquals("the app starts again", WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void swipe(View view, int fromX, int toX, int y) {
        // Builds down, move and up events 50 ms apart on one row y, with the move halfway between
        // fromX and toX. They go to the decor view, so the activity's normal touch dispatch
        // handles them.
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
