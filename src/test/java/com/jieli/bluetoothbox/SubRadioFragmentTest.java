/*
 * Drives SubRadioFragment inside MainActivity against a Speaker object that holds the FM state.
 * setUp attaches the Speaker with two saved stations, opens the app through Door1, taps "radio"
 * and waits until the radio screen is current. Each test then works the views and checks the
 * Speaker's fields (fmFrequency, stations, volume, playing) after Speaker.settle has let time
 * pass. Frequencies are kept in tenths of a MHz: 915 is listed as "FM 91.50 MHz" and titled "101.7
 * MHz" for 1017.
 */
package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.lib.ScrollRadioView;
import com.jieli.bluetoothbox.popwindow.LoadingDialog;
import com.jieli.bluetoothbox.subfragments.SubRadioFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Speaker;

/** Job 5: SubRadioFragment on the speaker's FM radio. */
@RunWith(RobolectricTestRunner.class)
public class SubRadioFragmentTest {

    /**
     * The Speaker is attached afresh in setUp for every test, and assertions read its public
     * fields directly.
     */
    private Speaker speaker;
    private MainActivity main;

    @Before
    public void setUp() {
        speaker = Speaker.attach();
        speaker.stations.addAll(Arrays.asList(915, 1017));
        main = Door1.open();
        Door1.tap(main, "radio");
        // The 800 ms wait gives the app time to switch to the radio screen before the instanceof
        // check.
        Speaker.settle(800);
        assertTrue(Door1.screen(main) instanceof SubRadioFragment);
    }

    private ListView stations() {
        return (ListView) main.findViewById(R.id.ls_stations);
    }

    /**
     * Presses OK on the most recently shown dialog, then waits 800 ms. Both the save and the
     * delete confirmations go through here, so each must be the latest dialog when it is called.
     */
    private void okOnTheDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Speaker.settle(800);
    }

    @Test
    public void listsTunesSavesAndDeletesStations() {
        assertTrue(Door1.texts(stations()).containsAll(Arrays.asList("FM 91.50 MHz", "FM 101.70 MHz")));
        // Tapping row 1 tunes to 1017. The title shows one decimal place, while the list rows show
        // two.
        stations().performItemClick(stations().getChildAt(1), 1, 1);
        Speaker.settle(800);
        assertEquals(1017, speaker.fmFrequency);
        assertEquals("101.7 MHz", ((TextView) main.findViewById(R.id.radio_title)).getText().toString());

        // Prev from 101.7 MHz goes to the other saved station, 91.5 MHz. Increase and decrease
        // step one unit (0.1 MHz): 915 becomes 916, and two decreases then give 914.
        Door1.click(main, R.id.radio_prev);
        assertEquals(915, speaker.fmFrequency);
        Door1.click(main, R.id.radio_increase);
        assertEquals(916, speaker.fmFrequency);
        Door1.click(main, R.id.radio_decrease);
        Door1.click(main, R.id.radio_decrease);
        assertEquals(914, speaker.fmFrequency);

        // Saving 914 after the confirmation makes three stations: 915, 1017 and 914.
        Door1.click(main, R.id.my_radio_add);
        okOnTheDialog();
        assertTrue(speaker.stations.contains(914));

        // The first row's item_right button deletes the first saved station after OK, so three
        // stations drop to two.
        int first = speaker.stations.get(0);
        stations().getChildAt(0).findViewById(R.id.item_right).performClick();
        okOnTheDialog();
        assertFalse(speaker.stations.contains(first));
        assertEquals(2, speaker.stations.size());
    }

    @Test
    public void theDialTunesTheSpeaker() {
        // A drag of 40 px to the left from the dial's middle over 800 ms. The Speaker must end on
        // the dial's MHz value times ten, rounded. The value must also be above 875, that is 87.5
        // MHz.
        ScrollRadioView dial = (ScrollRadioView) main.findViewById(R.id.scroll_radio);
        float x = dial.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x - 40, 10, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x - 40, 10, 0));
        Speaker.settle(800);
        assertEquals(Math.round(dial.getValue() * 10), speaker.fmFrequency);
        assertTrue(speaker.fmFrequency > 875);
    }

    @Test
    public void scansMutesSetsTheVolumeAndOpensTheEqualiserFromMore() {
        // The saved stations are emptied first, so after the 1.5 s scan the list holds only what
        // the scan found. It must match the size of the Speaker's airwaves.
        speaker.stations.clear();
        Door1.click(main, R.id.fm_search);
        Speaker.settle(1500);
        assertEquals(speaker.airwaves.size(), speaker.stations.size());
        LoadingDialog searching = (LoadingDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // The loading dialog counts as closed whether it is absent or present but not showing.
        assertFalse(searching != null && searching.isShowing());
        assertTrue(Door1.texts(stations()).contains("FM 88.10 MHz"));

        Door1.click(main, R.id.radio_speaker);
        assertFalse(speaker.playing);
        SeekBar volume = (SeekBar) main.findViewById(R.id.radio_volume);
        // setProgress alone is treated as not sending, so the listener's onStopTrackingTouch is
        // called through the shadow to act out letting go of the bar.
        volume.setProgress(9);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        Speaker.settle(500);
        assertEquals(9, speaker.volume);

        // More opens a popup window, whose equalizer item is expected to start EqualizerActivity
        // with the int extra "mode" set to 3.
        Door1.click(main, R.id.more_icon);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(pop);
        assertTrue(pop.isShowing());
        View equalizer = pop.getContentView().findViewById(R.id.equalizer);
        equalizer.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("mode", 0));
    }
}
