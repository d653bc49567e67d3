/*
 * Follows one long scenario through the floating light window and LightSuspensionActivity, reusing
 * LightTabTest's static helpers for waiting, sending and building expected light blocks.
 * MainTaskActivity is entered in the phone-music mode and its floating window is tapped.
 * Robolectric only records activity starts, so LightSuspensionActivity is built by hand from the
 * intent MainTaskActivity passed to startActivityForResult. Each panel tap goes through click,
 * which waits for a new light frame at the Speaker; checks then compare the Speaker's fields and
 * its last light block. The panel's result is finally fed back to MainTaskActivity, which must
 * show the window again.
 */
package com.jieli.bluetoothbox.fragments;

import static com.jieli.bluetoothbox.fragments.LightTabTest.LMOD;
import static com.jieli.bluetoothbox.fragments.LightTabTest.cat;
import static com.jieli.bluetoothbox.fragments.LightTabTest.frame;
import static com.jieli.bluetoothbox.fragments.LightTabTest.lastLightBlock;
import static com.jieli.bluetoothbox.fragments.LightTabTest.rec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.AppEntry;
import com.jieli.bluetoothbox.LightSuspensionActivity;
import com.jieli.bluetoothbox.MainTaskActivity;
import com.jieli.bluetoothbox.lib.FloatWindowSmallView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

import standin.Speaker;

/**
 * The floating light window over the phone-music tab, from the WelcomeActivity entry: a tap opens the
 * light panel (MyLightControlSuspensionFragment in LightSuspensionActivity) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LightPanelTest {

    private Speaker speaker;
    private ActivityController<MainTaskActivity> main;
    private View panel;

    @After
    public void tearDown() {
        // The 50 ms wait after drop gives the Speaker time to finish disconnecting before the next
        // test attaches a new one.
        main.destroy();
        speaker.drop();
        Speaker.settle(50);
    }

    /**
     * Looks the id up in the panel rather than in the light tab. Because send waits for a new
     * light frame, it suits only taps that send a frame.
     */
    private void click(final int id) {
        LightTabTest.send(speaker, new Runnable() {
            public void run() {
                panel.findViewById(id).performClick();
            }
        });
    }

    @Test
    public void floatingWindowOpensThePanelWhoseControlsSendWhatTheTabSends() {
        speaker = Speaker.attach();
        // Brightness is set before the app connects, so the first report makes the panel show
        // "200%".
        speaker.brightness = 200;
        main = AppEntry.enter(speaker, "bt_case", "phone_music");
        LightTabTest.quiet(speaker);
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        FloatWindowSmallView window = LightTabTest.window();
        // The floating window must be among the views added to the WindowManager, and visible,
        // while the phone-music tab is shown.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(window));
        assertEquals(View.VISIBLE, window.getVisibility());

        window.performClick();
        ShadowActivity.IntentForResult open = shadowOf(main.get()).getNextStartedActivityForResult();
        // MainTaskActivity is paused and stopped next, as if covered by the panel. While the panel
        // is open, the window must be GONE.
        assertEquals(1000, open.requestCode);
        main.pause().stop();
        ActivityController<LightSuspensionActivity> host =
                Robolectric.buildActivity(LightSuspensionActivity.class, open.intent).setup();
        LightTabTest.quiet(speaker);
        assertEquals(View.GONE, window.getVisibility());
        panel = host.get().findViewById(android.R.id.content);
        // The panel follows the speaker's report: the lights are on, so the wheel is uncovered.
        assertEquals(View.GONE, panel.findViewById(R.id.tv_button).getVisibility());
        assertEquals("200%", ((TextView) panel.findViewById(R.id.tv_show_setting)).getText().toString());

        // With the lights off, a touch on swatch k = 5 (dx 2.5, dy 1.5) lands on the cover, which
        // shows one toast. A tap on tb_Light is refused with the PTOTMS toast. Neither may add a
        // light frame.
        click(R.id.tb_allLight);
        assertFalse(speaker.lightOn);
        int sent = LightTabTest.lightFrames(speaker);
        int toasts = ShadowToast.shownToastCount();
        LightTabTest.wheel(speaker, host.get(), panel.findViewById(R.id.ib_colorLight), 0.5f + 0.4f * 5, 1.5f, true);
        assertEquals("the cover takes the touch", toasts + 1, ShadowToast.shownToastCount());
        panel.findViewById(R.id.tb_Light).performClick();
        Speaker.settle(300);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PTOTMS), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, LightTabTest.lightFrames(speaker));
        panel.findViewById(R.id.tb_Light).performClick();

        // Switching back on must restore lightMode 2 and uncover the wheel.
        click(R.id.tb_allLight);
        assertTrue(speaker.lightOn);
        assertEquals(2, speaker.lightMode);
        assertEquals(View.GONE, panel.findViewById(R.id.tv_button).getVisibility());

        click(R.id.tb_Light);
        // White is sent as LMOD with {1, 0} followed by one LWHI record of 0xff. rec lays out 4
        // tag characters, a value count, three zero bytes, then the values.
        assertArrayEquals(frame(cat(LMOD, new int[]{1, 0}, rec("LWHI", 0xff))), lastLightBlock(speaker));
        assertEquals(1, speaker.lightMode);

        LightTabTest.wheel(speaker, host.get(), panel.findViewById(R.id.ib_colorLight), 0.5f + 0.4f * 5, 1.5f, true);
        // Swatch k = 5 sends mode {2, 0} with three colour records: LRED 0, LGRR 0 and LBLU 0xff.
        // This leaves the Speaker at 0, 0, 255.
        assertArrayEquals(frame(cat(LMOD, new int[]{2, 0}, rec("LRED", 0), rec("LGRR", 0), rec("LBLU", 0xff))),
                lastLightBlock(speaker));
        assertEquals(Arrays.asList(0, 0, 255), Arrays.asList(speaker.red, speaker.green, speaker.blue));

        click(R.id.tb_light_color_mode);
        assertTrue(panel.findViewById(R.id.sp_light_color_mode).isEnabled());
        LightTabTest.select(speaker, (Spinner) panel.findViewById(R.id.sp_light_color_mode), 2);
        click(R.id.quick);
        // Spinner position 2 with quick gives LEFF 0xC3: 2 + 1 = 3 sits in the low bits and
        // quick's speed in the top two bits, as in LightTabTest's table. Slower then sets flicker
        // to 3, and the effect stays 3.
        assertArrayEquals(frame(cat(LMOD, new int[]{3, 0}, rec("LEFF", 0xC3))), lastLightBlock(speaker));
        click(R.id.slower);
        assertEquals(3, speaker.lightMode);
        assertEquals(3, speaker.effect);
        assertEquals(3, speaker.flicker);

        LightTabTest.release(speaker, (SeekBar) panel.findViewById(R.id.sb_lightness), 40);
        // A brightness change must not alter the effect mode (3).
        assertEquals(40, speaker.brightness);
        assertEquals(3, speaker.lightMode);
        // White was switched on and (by the effect's report) off: the effect off goes back to colour.
        click(R.id.tb_light_color_mode);
        assertEquals(2, speaker.lightMode);

        host.get().onBackPressed();
        // Back must set result code 1001. The result is delivered to MainTaskActivity with the
        // original request intent, so it matches the pending request, and the floating window must
        // then be VISIBLE again.
        assertEquals(1001, shadowOf(host.get()).getResultCode());
        host.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(open.intent, 1001, null);
        assertEquals(View.VISIBLE, window.getVisibility());
    }
}
