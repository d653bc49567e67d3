/*
 * Tests the device-music tab, which browses the speaker's card folder by folder and plays its
 * files. open() seeds the Speaker's current file from the first entry of the card's first folder
 * before enter, and the helpers read the ListView through its adapter, tap rows by absolute
 * position where row 0 is a header, and drag upward to load the next page. The count of LIST
 * commands tells a folder read from the speaker apart from one served from the cache. The last
 * test also builds DeviceMusicDetailsActivity from the intent the tab started and drives it
 * directly.
 */
package com.jieli.bluetoothbox.subfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.DeviceMusicDetailsActivity;
import com.jieli.bluetoothbox.EqualizerActivity;
import com.jieli.bluetoothbox.fragments.TabTest;
import com.jieli.bluetoothbox.popwindow.DeviceMusicPopWindow;
import com.jieli.bluetoothcontrol.FilePathItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class DeviceMusicTabTest extends TabTest {

	/**
	 * Command code whose count rises by one when the list is refreshed and stays put when a folder
	 * opens again from the cache.
	 */
	private static final int LIST = 0x86;

	private ListView list;

	private SubDeviceMusicFragment open() {
		// Attaches the speaker on first use; with cardPresent false nothing is seeded and the list
		// stays empty.
		if ((speaker == null ? attach() : speaker).cardPresent) {
			// In music mode the speaker holds its first file, paused.
			Speaker.Entry first = speaker.card.children.get(0).children.get(0);
			speaker.playingFile = first.number;
			speaker.playingName = first.name;
			speaker.totalTime = first.seconds;
		}
		SubDeviceMusicFragment music = (SubDeviceMusicFragment) enter("music", "device_music");
		list = (ListView) view(R.id.move_music_list);
		return music;
	}

	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Items that are null, such as the header at position 0, are skipped, so the result
			// holds only the names of folders and files.
			if (item != null) {
				names.add(((FilePathItem) item).mShowName);
			}
		}
		return names;
	}

	/** Taps the list row at the position (row 0 is the header). */
	private void tapRow(int position) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position to find the row's view.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		Speaker.settle(600);
	}

	private View rowAt(int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Scrolls to the bottom and pulls the list up. */
	private void pullUp() {
		// Selecting the second-to-last position scrolls the end of the list into view before the
		// drag starts.
		list.setSelection(list.getCount() - 2);
		Speaker.settle(100);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The drag runs from 5 px above the list's bottom to 5 px below its top over 100 ms, then
		// waits for the next page to arrive.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.getHeight() - 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, list.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 5, 0));
		Speaker.settle(800);
	}

	@Test
	public void browsesTheCardAndPlaysAFile() {
		open();
		assertEquals("ROOT/", text(R.id.item_path));
		// The root shows its two folders first, then five files, seven rows in all.
		assertEquals(Arrays.asList("Pop", "Rock", "Morning.mp3", "Evening.mp3", "Rain.wav", "Ocean.mp3", "Forest.mp3"), rows());

		tapRow(1);
		await("ROOT/Pop/", () -> text(R.id.item_path));
		assertEquals(Arrays.asList("Sunny Day.mp3", "Blue Sky.mp3", "Night Drive.mp3"), rows());
		// rowAt(1) is Pop's first file because row 0 is the header; it is the file open() seeded
		// as playing, so its marker image is set.
		assertNotNull("the playing file is marked", ((ImageView) rowAt(1).findViewById(R.id.selected)).getDrawable());

		// Row 2 is Blue Sky.mp3; the name label drops the extension while the speaker keeps the
		// full file name.
		tapRow(2);
		await("Blue Sky", () -> text(R.id.device_music_name));
		assertEquals("Blue Sky.mp3", speaker.playingName);
		assertTrue(speaker.playing);
		assertNotNull(((ImageView) rowAt(2).findViewById(R.id.selected)).getDrawable());

		tap(view(R.id.listview_return_btn), 500);
		await("ROOT/", () -> text(R.id.item_path));
		assertEquals(7, rows().size());

		// A refresh must send exactly one more listing request and rebuild the same seven rows.
		int requests = count(LIST);
		tap(view(R.id.update_file), 100);
		await(requests + 1, () -> count(LIST));
		await(7, () -> rows().size());

		tap(view(R.id.device_music_btnStartStop), 100);
		await(false, () -> speaker.playing);

		volumeKey(true, 100);
		await(21, () -> speaker.volume);
		assertEquals("Volume: 21", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pagesTenAtATimeAndReadsOpenedFoldersFromTheCache() throws Exception {
		attach();
		// Entry's constructor is not public, so it is reached by reflection; each extra file gets
		// a name, two numbers, a length of 60 and a null child list.
		Constructor<Speaker.Entry> file = Speaker.Entry.class.getDeclaredConstructor(String.class, int.class, int.class, int.class, List.class);
		file.setAccessible(true);
		// Eight extra files make fifteen root entries, the default seven plus eight.
		for (int i = 0; i < 8; i++) {
			speaker.card.children.add(file.newInstance("Extra " + i + ".mp3", 100 + i, 100 + i, 60, null));
		}
		open();
		// Only the first page of ten is shown at first.
		assertEquals(10, rows().size());

		pullUp();
		// The first pull loads the remaining five, Extra 7.mp3 being the fifteenth row at index
		// 14; this pull still found entries, so no "All loaded" toast yet.
		await(15, () -> rows().size());
		assertEquals("Extra 7.mp3", rows().get(14));
		assertFalse("All loaded".equals(ShadowToast.getTextOfLatestToast()));

		// A second pull finds nothing more: the toast appears and the row count stays at fifteen.
		pullUp();
		await("All loaded", () -> ShadowToast.getTextOfLatestToast());
		assertEquals(15, rows().size());

		// A folder read once opens again from the cache, without asking the speaker.
		list.setSelection(0);
		Speaker.settle(100);
		tapRow(2);
		await("ROOT/Rock/", () -> text(R.id.item_path));
		tap(view(R.id.listview_return_btn), 100);
		await("ROOT/", () -> text(R.id.item_path));
		// Baseline taken after Rock has been read once; opening it again must leave the count
		// unchanged and still show its file and its subfolder.
		int requests = count(LIST);
		tapRow(2);
		await("ROOT/Rock/", () -> text(R.id.item_path));
		assertEquals(requests, count(LIST));
		assertEquals(Arrays.asList("Thunder.mp3", "Live"), rows());
	}

	@Test
	public void tapBeforeTheListAndUpFromTheRootDoNothing() {
		attach().cardPresent = false;
		open();
		assertTrue(rows().isEmpty());
		long t = SystemClock.uptimeMillis();
		// A tap at (20, 10) on a list with no rows must not open anything; the only listing
		// request remains the one sent on entering the tab.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 10, 0));
		Speaker.settle(300);
		assertEquals(1, count(LIST));

		speaker.cardPresent = true;
		tap(view(R.id.update_file), 100);
		await(7, () -> rows().size());
		// Commands of code 0x90 are left out of both counts, so only other commands sent by the
		// return tap at the root would change the difference.
		int sent = speaker.commands.size() - count(0x90);
		tap(view(R.id.listview_return_btn), 500);
		assertEquals(sent, speaker.commands.size() - count(0x90));
		assertEquals("ROOT/", text(R.id.item_path));
		assertEquals(7, rows().size());
	}

	@Test
	public void popWindowDrivesTheSpeaker() {
		SubDeviceMusicFragment music = open();
		// The 200 ms settle lets the pop window open before its field is read.
		tap(view(R.id.device_music_more_icon), 200);
		DeviceMusicPopWindow pop = field(music, "deviceMusicPopWindow");
		assertTrue(pop.isShowing());
		View v = pop.getContentView();

		// From the seeded Sunny Day.mp3, next moves to Blue Sky.mp3 and previous comes back.
		tap(v.findViewById(R.id.next), 100);
		await("Blue Sky.mp3", () -> speaker.playingName);
		tap(v.findViewById(R.id.play_stop), 100);
		await(false, () -> speaker.playing);
		tap(v.findViewById(R.id.previous), 100);
		await("Sunny Day.mp3", () -> speaker.playingName);

		// Two taps within 350 ms seek forward.
		v.findViewById(R.id.next).performClick();
		int at = speaker.currentTime;
		tap(v.findViewById(R.id.next), 100);
		await(true, () -> speaker.currentTime >= at + 10);

		// One play_mode tap moves the speaker's play mode from 0 to 1.
		tap(v.findViewById(R.id.play_mode), 100);
		await(1, () -> speaker.playMode);

		// volume_low toggles mute: 20 goes to 0, and a second tap restores 20.
		tap(v.findViewById(R.id.volume_low), 100);
		await(0, () -> speaker.volume);
		tap(v.findViewById(R.id.volume_low), 100);
		await(20, () -> speaker.volume);

		// The speaker has no other storage device.
		tap(v.findViewById(R.id.usb), 500);
		// The toast only shows once the shown screen runs updatePlayingInfo, which homePoll calls
		// as the home's poll would.
		homePoll();
		await("No other storage device", () -> ShadowToast.getTextOfLatestToast());

		v.findViewById(R.id.equalizer).performClick();
		Intent eq = shadowOf(activity).getNextStartedActivity();
		assertEquals(EqualizerActivity.class.getName(), eq.getComponent().getClassName());
		// With a default of 0, a missing "mode" extra also fails this check.
		assertEquals(2, eq.getIntExtra("mode", 0));
	}

	@Test
	public void nowPlayingShowsTheSongAndDrivesTheSpeaker() {
		open();
		// A name of the form artist-title.mp3 is split at the hyphen: the tab shows "Artist-Tune"
		// without the extension, and the intent's song_name carries only "Tune".
		speaker.playingName = "Artist-Tune.mp3";
		speaker.playing = true;
		speaker.changed();
		await("Artist-Tune", () -> text(R.id.device_music_name));
		tap(view(R.id.bottom_state), 100);
		// peek waits without consuming; the get that follows removes the intent, so the later peek
		// sees only the second start.
		await(true, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceMusicDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("Tune", started.intent.getStringExtra("song_name"));

		// setup runs the details screen through create and resume; the finally tears it down even
		// when a check fails.
		ActivityController<DeviceMusicDetailsActivity> details =
				Robolectric.buildActivity(DeviceMusicDetailsActivity.class, started.intent).setup();
		try {
			checkDetails(details.get());
		} finally {
			details.pause().stop().destroy();
		}

		// Back on the tab, the next open shows the song now playing.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		await("Blue Sky", () -> text(R.id.device_music_name));
		tap(view(R.id.bottom_state), 100);
		await(true, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals("Blue Sky.mp3", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("song_name"));
	}

	private void checkDetails(DeviceMusicDetailsActivity screen) {
		// The private playState is read by reflection; the cast through Integer unboxes the
		// generic return.
		assertEquals(0, (int) (Integer) field(screen, "playState"));
		// 03:20 is 200 seconds written as mm:ss.
		await("03:20", () -> ((TextView) screen.findViewById(R.id.music_end_time)).getText().toString());
		assertEquals("Tune", ((TextView) screen.findViewById(R.id.music_details_music_name)).getText().toString());
		assertEquals("Artist", ((TextView) screen.findViewById(R.id.music_details_musicer_name)).getText().toString());
		// A name change while the screen is open must reach the title, still split at the first
		// hyphen.
		speaker.playingName = "Artist-A Rather Long Tune.mp3";
		speaker.changed();
		await("A Rather Long Tune", () -> ((TextView) screen.findViewById(R.id.music_details_music_name)).getText().toString());
		View disc = screen.findViewById(R.id.musice_details_img);
		assertNotNull("the disc turns", disc.getAnimation());

		// Pausing stops the speaker and clears the disc's animation at once.
		screen.findViewById(R.id.music_details_play_stop).performClick();
		await(false, () -> speaker.playing);
		assertNull(disc.getAnimation());

		screen.findViewById(R.id.music_details_next).performClick();
		await("Blue Sky.mp3", () -> speaker.playingName);

		// A long click on next seeks forward instead of skipping, taking the current time to 10 s
		// or more.
		screen.findViewById(R.id.music_details_next).performLongClick();
		await(true, () -> speaker.currentTime >= 10);

		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		await(21, () -> speaker.volume);
		// Down pressed past zero stays at zero: one up then gives 1.
		for (int i = 0; i < 25; i++) {
			screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		}
		await(0, () -> speaker.volume);
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		await(1, () -> speaker.volume);
	}
}
