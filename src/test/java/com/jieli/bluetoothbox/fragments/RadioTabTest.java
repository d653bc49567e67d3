/*
 * Checks the FM tab against the Speaker: openWithStations seeds the speaker's station list and
 * tuned frequency before enter, so the tab's first load already has rows, and each test then taps,
 * swipes or presses buttons and awaits the speaker's frequency, volume or station list.
 * Frequencies are held in tenths of a MHz, so 881 is shown as "88.10 MHz". The last steps switch
 * the speaker's mode away and back to check that the tab starts no second polling timer.
 */
package com.jieli.bluetoothbox.fragments;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class RadioTabTest extends TabTest {

	private RecyclerView stations;

	private void openWithStations(Integer... frequencies) {
		attach().stations.addAll(Arrays.asList(frequencies));
		speaker.fmFrequency = frequencies[0];
		// stationIndex counts from 1, so 1 is the first station, the one tuned from
		// frequencies[0].
		speaker.stationIndex = 1;
		enter("radio", "fm");
		stations = (RecyclerView) view(R.id.ls_stations);
		// The adapter fills after the tab asks the speaker, so wait for one row per frequency.
		await(frequencies.length, () -> stations.getAdapter().getItemCount());
	}

	private String row(int position) {
		return ((TextView) stations.getChildAt(position).findViewById(R.id.text2)).getText().toString();
	}

	/** Drags the row to the left (or, with a step of -1, to the right) across the list. */
	private void swipeLeft(int position, int step) {
		View row = stations.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		float w = stations.getWidth();
		long t = SystemClock.uptimeMillis();
		// With step 1 the finger goes down at 0.9 of the width, moves left 0.08 of the width every
		// 10 ms, and lifts at 0.1; with step -1 every position is mirrored, from 0.1 to 0.9.
		stations.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * (0.5f + 0.4f * step), y, 0));
		for (int i = 1; i <= 10; i++) {
			stations.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.5f + (0.4f - 0.08f * i) * step), y, 0));
		}
		stations.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * (0.5f - 0.4f * step), y, 0));
		// Gives the swipe animation and any delete command sent to the speaker time to finish.
		Speaker.settle(1500);
	}

	@Test
	public void fmTabTunesTheSpeaker() {
		openWithStations(881, 915, 1017);
		assertEquals("88.10 MHz", text(R.id.radio_title));
		assertEquals("the floating light window shows", View.VISIBLE, LightTabTest.window().getVisibility());
		assertEquals("FM 91.50 MHz", row(1));

		tap(stations.getChildAt(2), 100);
		await(1017, () -> speaker.fmFrequency);
		await("101.70 MHz", () -> text(R.id.radio_title));

		// Next from the last station, 1017, wraps to the first, 881; prev wraps back to 1017.
		tap(view(R.id.radio_next), 100);
		await(881, () -> speaker.fmFrequency);
		tap(view(R.id.radio_prev), 100);
		await(1017, () -> speaker.fmFrequency);
		// Increase and decrease step by one unit, 0.1 MHz: 1017 becomes 1018 and back.
		tap(view(R.id.radio_increase), 100);
		await(1018, () -> speaker.fmFrequency);
		tap(view(R.id.radio_decrease), 100);
		await(1017, () -> speaker.fmFrequency);

		// The speaker icon toggles mute: 20 goes to 0, and the second tap restores the earlier 20.
		tap(view(R.id.radio_speaker), 100);
		await(0, () -> speaker.volume);
		tap(view(R.id.radio_speaker), 100);
		await(20, () -> speaker.volume);

		// The search leaves the speaker with a fourth station, 1043, and the list must grow to
		// four rows to match.
		tap(view(R.id.fm_search), 100);
		await(Arrays.asList(881, 915, 1017, 1043), () -> speaker.stations);
		await(4, () -> stations.getAdapter().getItemCount());

		// The speaker leaves FM for phone music and comes back: the tab leaves no polling timer behind.
		long timers = timers();
		TabHost tabs = (TabHost) view(android.R.id.tabhost);
		speaker.mode = speaker.modes.indexOf("bt_case");
		speaker.changed();
		await("phone_music", tabs::getCurrentTabTag);
		speaker.mode = speaker.modes.indexOf("radio");
		speaker.changed();
		await("fm", tabs::getCurrentTabTag);
		Speaker.settle(500);
		assertEquals(timers, timers());
	}

	@Test
	public void swipingAStationDeletesItByItsIndex() {
		openWithStations(881, 915, 1017);
		// Only a swipe to the left deletes: one to the right leaves the station.
		swipeLeft(1, -1);
		assertEquals(Arrays.asList(881, 915, 1017), speaker.stations);
		assertEquals(3, stations.getAdapter().getItemCount());
		swipeLeft(1, 1);
		await(Arrays.asList(881, 1017), () -> speaker.stations);
		await(2, () -> stations.getAdapter().getItemCount());
		Speaker.settle(1000);
		// A tap plays the station by its index on the speaker, which has moved down by one.
		tap(stations.getChildAt(1), 100);
		await(1017, () -> speaker.fmFrequency);
		// After 915 is deleted, row 1 shows 1017, the speaker's second station, so the one-based
		// index sent is 2.
		assertEquals(2, speaker.stationIndex);
	}
}
