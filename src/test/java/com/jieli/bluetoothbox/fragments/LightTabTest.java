package com.jieli.bluetoothbox.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.AppEntry;
import com.jieli.bluetoothbox.MainTaskActivity;
import com.jieli.bluetoothbox.lib.FloatWindowSmallView;
import com.jieli.bluetoothbox.lib.MyWindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Speaker;

/**
 * The light tab (LightControlFragment: light screen and scene grid) against the speaker stand-in,
 * reached as a user does: the WelcomeActivity entry, its Bluetooth logo, then MainTaskActivity,
 * which connects and opens the tab of the speaker's mode ("light").
 */
@RunWith(RobolectricTestRunner.class)
public class LightTabTest {

    Speaker speaker;
    ActivityController<MainTaskActivity> main;
    View tab;

    /** The floating light window as MainTaskActivity keeps it. */
    static FloatWindowSmallView window() {
        return ReflectionHelpers.getStaticField(MyWindowManager.class, "smallWindow");
    }

    @Before
    public void setUp() {
        speaker = Speaker.attach();
        main = AppEntry.enter(speaker, "light", "light");
        quiet(speaker);
        tab = main.get().findViewById(R.id.realtabcontent);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        speaker.drop();
        Speaker.settle(50);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) tab.findViewById(id);
    }

    /**
     * Runs the action, then lets frames flow until the speaker has a new light command (the app
     * holds a command back while an earlier one waits for its answer) and the app its reply.
     */
    static void send(Speaker speaker, Runnable action) {
        // Right after a state inquiry is answered, so no report from before the action redraws it.
        int polls = Collections.frequency(new ArrayList<Integer>(speaker.commands), 0x90);
        for (int i = 0; i < 20 && Collections.frequency(new ArrayList<Integer>(speaker.commands), 0x90) == polls; i++) {
            Speaker.settle(50);
        }
        Speaker.settle(50);
        int n = lightFrames(speaker);
        action.run();
        for (int i = 0; i < 40 && lightFrames(speaker) == n; i++) {
            Speaker.settle(50);
        }
        quiet(speaker);
    }

    /**
     * Lets frames flow until no light command has come for a second: reports can echo one, and
     * BluetoothControl retries a held-back command for up to two seconds.
     */
    static void quiet(Speaker speaker) {
        for (int i = 0, n = -1; i < 10 && lightFrames(speaker) != n; i++) {
            n = lightFrames(speaker);
            Speaker.settle(1000);
        }
    }

    static int lightFrames(Speaker speaker) {
        int n = 0;
        synchronized (speaker.received) {
            for (byte[] f : speaker.received) {
                n += f.length > 31 ? 1 : 0;
            }
        }
        return n;
    }

    void click(final int id) {
        send(speaker, new Runnable() {
            public void run() {
                view(id).performClick();
            }
        });
    }

    /** Turns the master switch off; a status reply sent before the tap can switch it back on, so tap again then. */
    void switchOff() {
        for (int i = 0; i < 3 && (i == 0 || speaker.lightOn); i++) {
            click(R.id.tb_allLight);
        }
    }

    /** A tap that must send nothing. */
    void tap(int id) {
        view(id).performClick();
        Speaker.settle(300);
    }

    /**
     * Touches the colour wheel at (dx, dy) from the ring centre, in units of its radius, or with
     * swatch set, in the swatch row's coordinates (red to purple at dx 0.5 + 0.4 * k, dy 1.5), where
     * the wheel draws them. The touch goes to the wheel's parent, so the cover takes it while it is
     * shown.
     */
    static void wheel(Speaker speaker, Activity host, final View picker, float dx, float dy, boolean swatch) {
        Display d = host.getWindow().getWindowManager().getDefaultDisplay();
        int height = (int) (d.getHeight() * 0.59f) - 36;
        int width = (int) (d.getWidth() * 0.75f);
        float r = width / 2 * 0.6f;
        float x = width * (swatch ? 0.63f - 0.235f : 0.63f) + (swatch ? dx - 1 : dx) * r;
        x += picker.getLeft();
        float y = picker.getTop() + height * 0.35f + dy * r;
        final MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        final MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        send(speaker, new Runnable() {
            public void run() {
                ((View) picker.getParent()).dispatchTouchEvent(down);
                ((View) picker.getParent()).dispatchTouchEvent(up);
            }
        });
    }

    static void select(Speaker speaker, final Spinner spinner, final int position) {
        send(speaker, new Runnable() {
            public void run() {
                spinner.setSelection(position);
            }
        });
    }

    /** Drags the bar to progress and lets go. */
    static void release(Speaker speaker, final SeekBar bar, final int progress) {
        send(speaker, new Runnable() {
            public void run() {
                bar.setProgress(progress);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            }
        });
    }

    /** The light block (frame header and payload) of the last light command the speaker got. */
    static byte[] lastLightBlock(Speaker speaker) {
        List<byte[]> got = speaker.received;
        for (int i = got.size() - 1; i >= 0; i--) {
            byte[] f = got.get(i);
            if (f.length > 31 && (f[31] & 0xff) == 0xff) {
                return Arrays.copyOfRange(f, 31, f.length);
            }
        }
        return null;
    }

    /** The floating window's icon comes to show the light state (MainTaskActivity redraws it every 2 s). */
    static void assertIcon(int icon) {
        for (int i = 0; i < 30 && shadowOf(window().mImageView.getDrawable()).getCreatedFromResId() != icon; i++) {
            Speaker.settle(100);
        }
        assertEquals(icon, shadowOf(window().mImageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drivesTheSpeakerLightsAndFollowsItsReports() {
        ToggleButton master = view(R.id.tb_allLight);
        assertTrue(master.isChecked());
        assertEquals("80%", ((TextView) view(R.id.tv_show_setting)).getText().toString());

        switchOff();
        assertFalse(speaker.lightOn);
        assertEquals(View.VISIBLE, view(R.id.tv_button).getVisibility());
        assertIcon(R.drawable.light_off);
        click(R.id.tb_allLight);
        assertTrue(speaker.lightOn);
        assertIcon(R.drawable.light_on);

        click(R.id.tb_Light);
        assertEquals(1, speaker.lightMode);
        assertEquals(255, speaker.white);

        wheel(speaker, main.get(), view(R.id.ib_colorLight), 0.7f, 0, false);
        assertEquals(2, speaker.lightMode);
        assertEquals(Arrays.asList(255, 0, 0), Arrays.asList(speaker.red, speaker.green, speaker.blue));
        wheel(speaker, main.get(), view(R.id.ib_colorLight), 0.5f + 0.4f * 3, 1.5f, true);
        assertEquals(Arrays.asList(0, 255, 0), Arrays.asList(speaker.red, speaker.green, speaker.blue));

        click(R.id.tb_light_color_mode);
        select(speaker, view(R.id.sp_light_color_mode), 2);
        click(R.id.quick);
        assertEquals(3, speaker.lightMode);
        assertEquals(3, speaker.effect);
        assertEquals(1, speaker.flicker);

        release(speaker, view(R.id.sb_lightness), 40);
        assertEquals(40, speaker.brightness);

        speaker.mode = speaker.modes.indexOf("light");
        speaker.lightOn = false;
        speaker.changed();
        for (int i = 0; i < 30 && master.isChecked(); i++) {
            Speaker.settle(100);
        }
        assertFalse(master.isChecked());
        assertEquals(View.VISIBLE, view(R.id.tv_button).getVisibility());
        assertIcon(R.drawable.light_off);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void onA480x800ScreenPressingTheCentreDotKeepsTheWheelPosition() {
        // The wheel is 360 px wide here (r = 108) and its ring centre lies 0.1 r right of the
        // helper's; the centre dot is drawn at (r, r - 15) from the ring centre.
        wheel(speaker, main.get(), view(R.id.ib_colorLight), 0.5f, 0.5f, false);
        wheel(speaker, main.get(), view(R.id.ib_colorLight), 1.1f, 1 - 15f / 108, false);
        SharedPreferences saved = main.get().getSharedPreferences("colors", 0);
        assertEquals(0.4f * 108, saved.getFloat("mX", 0), 1);
        assertEquals(0.5f * 108, saved.getFloat("mY", 0), 1);
    }

    @Test
    public void controlsStayLockedWhileTheLightsAreOff() {
        switchOff();
        int mode = speaker.lightMode;
        int toasts = ShadowToast.shownToastCount();
        int sent = lightFrames(speaker);
        wheel(speaker, main.get(), view(R.id.ib_colorLight), 0.5f + 0.4f * 5, 1.5f, true);
        assertEquals("the cover takes the touch", toasts + 1, ShadowToast.shownToastCount());
        assertEquals(sent, lightFrames(speaker));
        tap(R.id.tb_Light);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PTOTMS), ShadowToast.getTextOfLatestToast());
        tap(R.id.tb_light_color_mode);
        assertFalse(speaker.lightOn);
        assertEquals(mode, speaker.lightMode);
    }

    @Test
    public void effectGoesOutAsIndexPlusOneWithTheSpeedInTheTopBits() {
        click(R.id.tb_light_color_mode);
        select(speaker, view(R.id.sp_light_color_mode), 4);
        int[] buttons = {R.id.quick, R.id.slow, R.id.slower, R.id.music};
        int[] leff = {0xC5, 0x85, 0x45, 0x05};
        for (int k = 0; k < 4; k++) {
            click(buttons[k]);
            byte[] block = lastLightBlock(speaker);
            assertEquals(leff[k], block[block.length - 1] & 0xff);
            assertEquals(5, speaker.effect);
            assertEquals(k + 1, speaker.flicker);
        }

        // After a colour, another mode and back, the tab opens at the effect chosen.
        wheel(speaker, main.get(), view(R.id.ib_colorLight), 0.5f + 0.4f * 3, 1.5f, true);
        toMode("bt_case", "phone_music");
        toMode("light", "light");
        assertEquals(4, ((Spinner) view(R.id.sp_light_color_mode)).getSelectedItemPosition());
    }

    /** The speaker switches to the mode on its own; returns once the mode's tab is shown. */
    void toMode(String mode, String tag) {
        speaker.mode = speaker.modes.indexOf(mode);
        speaker.changed();
        TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        for (int i = 0; i < 60 && !tag.equals(tabs.getCurrentTabTag()); i++) {
            Speaker.settle(200);
        }
        quiet(speaker);
        assertEquals(tag, tabs.getCurrentTabTag());
    }

    /** CRC-16/XMODEM, written little-endian after FF FF, over the payload. */
    static byte[] frame(int... payload) {
        int crc = 0;
        byte[] f = new byte[6 + payload.length];
        for (int i = 0; i < payload.length; i++) {
            f[6 + i] = (byte) payload[i];
            crc ^= (payload[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        f[0] = f[1] = (byte) 0xff;
        f[2] = (byte) crc;
        f[3] = (byte) (crc >> 8);
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        return f;
    }

    static final int[] LMOD = {'L', 'M', 'O', 'D', 2, 0, 0, 0};

    static int[] rec(String tag, int... value) {
        int[] r = new int[8 + value.length];
        for (int i = 0; i < 4; i++) {
            r[i] = tag.charAt(i);
        }
        r[4] = value.length;
        System.arraycopy(value, 0, r, 8, value.length);
        return r;
    }

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    @Test
    public void colourPickSendsOneColourFrameEvenFromEffectMode() {
        click(R.id.tb_light_color_mode);
        assertEquals(3, speaker.lightMode);
        int before = lightFrames(speaker);
        wheel(speaker, main.get(), view(R.id.ib_colorLight), 0.5f + 0.4f * 5, 1.5f, true);
        assertEquals(1, lightFrames(speaker) - before);
        assertArrayEquals(frame(cat(LMOD, new int[]{2, 0}, rec("LRED", 0), rec("LGRR", 0), rec("LBLU", 0xff))),
                lastLightBlock(speaker));
        assertEquals(2, speaker.lightMode);

        release(speaker, view(R.id.sb_lightness), 100);
        assertArrayEquals(frame(cat(LMOD, new int[]{1, 0}, rec("LBRI", 100))), lastLightBlock(speaker));
    }

    static int[] seg(int start, int end, int time) {
        return new int[]{start, start >> 8, end, end >> 8, time, time >> 8};
    }

    void assertMarked(GridView grid, int cell) {
        int selected = RuntimeEnvironment.getApplication().getResources().getColor(R.color.eq_selected);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView title = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView1);
            assertEquals("cell " + i, i == cell, title.getCurrentTextColor() == selected);
        }
    }

    @Test
    public void sceneTapRunsTheSceneAndTheGridFollowsTheSpeaker() {
        final GridView grid = view(R.id.gridView1);
        send(speaker, new Runnable() {
            public void run() {
                grid.performItemClick(null, 2, 0);
            }
        });
        assertEquals(0xFF02, speaker.lightMode);
        assertArrayEquals(frame(rec("LSCE", cat(new int[]{2}, rec("LRED", seg(230, 255, 1)),
                rec("LGRR", seg(230, 255, 1)), rec("LBLU", seg(230, 255, 1)), rec("LBLK", seg(3, 0, 1))))),
                lastLightBlock(speaker));
        assertMarked(grid, 2);

        speaker.mode = speaker.modes.indexOf("light");
        speaker.lightMode = 0xFF04;
        speaker.brightness = 200;
        speaker.changed();
        Speaker.settle(400);
        assertMarked(grid, 4);
        assertTrue(((ToggleButton) view(R.id.tb_allLight)).isChecked());
        assertEquals("200%", ((TextView) view(R.id.tv_show_setting)).getText().toString());
    }

    @Test
    public void scenesAreRefusedWhileTheLightsAreOff() {
        switchOff();
        ((GridView) view(R.id.gridView1)).performItemClick(null, 0, 0);
        Speaker.settle(500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PTOTMS), ShadowToast.getTextOfLatestToast());
        assertFalse(speaker.lightOn);
        assertEquals(2, speaker.lightMode);
    }
}
