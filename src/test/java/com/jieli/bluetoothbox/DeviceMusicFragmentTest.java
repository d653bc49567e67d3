/*
 * Drives the device-music screen as a user would. Each test attaches the speaker, opens the grid
 * through Door1 and taps the music cell, then taps rows and buttons. It then checks both the
 * speaker's fields and the texts and colours on screen. tapRow finds a row by its shown name and
 * clicks the view around it.
 */
package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.Speaker;

/** Job 4: the speaker's card in DeviceMusicFragment, browsing and playing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class DeviceMusicFragmentTest {

    private Speaker speaker;
    private MainActivity main;

    @Before
    public void setUp() {
        speaker = Speaker.attach();
        main = Door1.open();
        Door1.tap(main, "music");
        Speaker.settle(800);
    }

    /**
     * The match is a text view inside the row, so the click goes to its parent; the assertion
     * message lists every shown text, which helps when the name is missing.
     */
    private void tapRow(String name) {
        View row = Door1.withText(main.findViewById(R.id.device_music_list), name);
        assertNotNull(name + " in " + Door1.texts(main), row);
        ((View) row.getParent()).performClick();
        Speaker.settle(1000);
    }

    @Test
    public void browsesTheCardAndPlaysATappedFile() {
        // The card's root holds the folders Pop and Rock and the file Morning.mp3; other entries
        // may be present too.
        List<String> root = Door1.texts(main.findViewById(R.id.device_music_list));
        assertTrue(root.toString(), root.containsAll(java.util.Arrays.asList("Pop", "Rock", "Morning.mp3")));

        tapRow("Pop");
        assertTrue(Door1.texts(main.findViewById(R.id.device_music_list)).contains("Blue Sky.mp3"));
        // Returning from Pop must show the root again, which Morning.mp3 reappearing proves.
        Door1.click(main, R.id.return_prev_dir);
        Speaker.settle(500);
        assertTrue(Door1.texts(main.findViewById(R.id.device_music_list)).contains("Morning.mp3"));

        tapRow("Morning.mp3");
        assertEquals("Morning.mp3", speaker.playingName);
        assertTrue(speaker.playing);
        assertEquals("Morning.mp3", ((TextView) main.findViewById(R.id.music_title)).getText().toString());
        // The duration text is minutes and seconds, so 02:30 is 150 seconds.
        assertEquals("02:30", ((TextView) main.findViewById(R.id.time_duration)).getText().toString());
        TextView playingRow = (TextView) Door1.withText(main.findViewById(R.id.device_music_list), "Morning.mp3");
        assertEquals(main.getResources().getColor(android.R.color.holo_red_light), playingRow.getCurrentTextColor());
    }

    @Test
    public void transportPlayModesAndVolumeReachTheSpeaker() {
        tapRow("Morning.mp3");
        // The file number is remembered so that next and previous can be checked as plus one and
        // back again.
        int file = speaker.playingFile;
        Door1.click(main, R.id.play_pause);
        assertFalse(speaker.playing);
        Door1.click(main, R.id.play_pause);
        assertTrue(speaker.playing);
        Door1.click(main, R.id.play_next);
        assertEquals(file + 1, speaker.playingFile);
        Door1.click(main, R.id.play_prev);
        assertEquals(file, speaker.playingFile);

        Door1.click(main, R.id.play_single_cycle);
        assertEquals(2, speaker.playMode);
        Door1.click(main, R.id.play_shuffle);
        assertEquals(3, speaker.playMode);

        SeekBar volume = (SeekBar) main.findViewById(R.id.music_volume);
        volume.setProgress(7);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // itself, as a finger release would.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        Speaker.settle(500);
        assertEquals(7, speaker.volume);
    }
}
