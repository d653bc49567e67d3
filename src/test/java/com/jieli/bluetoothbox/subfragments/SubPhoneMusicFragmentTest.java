/*
 * Tests the phone-music tab end to end. setUp resets process-wide Constants flags, attaches the
 * Speaker, fills the media store with three songs and hands that store's NatureService binder to
 * any bind of the service, then opens WelcomeActivity, taps its Bluetooth logo and builds
 * MainTaskActivity from the intent it started. Songs play through the binder, the main looper is
 * advanced with idle and idleFor, and the playback position is read back from the latest
 * ACTION_UPDATE_PROGRESS broadcast. Speaker commands are checked where a control also reaches the
 * speaker.
 */
package com.jieli.bluetoothbox.subfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.MainTaskActivity;
import com.jieli.bluetoothbox.PhoneMusicDetailsActivity;
import com.jieli.bluetoothbox.WelcomeActivity;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothbox.utils.MusicLoader;
import com.jieli.bluetoothbox.utils.MusicStore;
import com.jieli.bluetoothbox.utils.NatureService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import standin.Speaker;

/**
 * The phone-music tab (PhoneMusicFragment hosting SubPhoneMusicFragment), reached from the
 * WelcomeActivity entry with the speaker stand-in in "bt_case" and a few songs in the MediaStore
 * stand-in, played by the real NatureService.
 */
@RunWith(RobolectricTestRunner.class)
public class SubPhoneMusicFragmentTest {
	private Application app;
	private Speaker speaker;
	/**
	 * The binder the app receives when it binds NatureService, so isPlaying is checked on the same
	 * object the screens drive.
	 */
	private NatureService.NatureBinder binder;
	private Activity activity;
	private ActivityController<MainTaskActivity> main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Process-wide flags back to their first values, as in a new process.
		Constants.BLUETOOTH_CONNECT_FLAG = true;
		Constants.BLUETOOTH_FRAGMENT_FLAG = false;
		Constants.UPDATE_BTN = true;
		speaker = Speaker.attach();
		binder = MusicStore.installThreeSongs(app);
		// Robolectric does not start the service on bind; this mapping passes the binder to the
		// app's connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NatureService.class), binder);
		// The launcher opens the splash; its Bluetooth logo opens the tabs, which connect to the
		// speaker (in "bt_case") and show the phone-music tab.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, WelcomeActivity.class.getName());
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		splash.findViewById(R.id.btlogo).performClick();
		// visible() attaches the window, so rows are laid out and getChildAt and getTop give real
		// positions for the swipe test.
		main = Robolectric.buildActivity(MainTaskActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().visible();
		activity = main.get();
		// Polls up to 40 × 250 ms, 10 s, for the song list to appear after the speaker connects;
		// the loop ends quietly if it never does.
		for (int i = 0; i < 40 && view(R.id.lvSongs) == null; i++) {
			Speaker.settle(250);
		}
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		speaker.drop();
		Speaker.settle(50);
	}

	private static void idle() {
		// idle runs only tasks due now; idleFor also moves the main looper's clock, which lets
		// timed progress updates fire.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A view of the phone-music screen (the shell has a top bar of its own). */
	private View view(int id) {
		// The lookup starts from the song list's parent, so ids the shell's top bar also uses
		// resolve to the phone-music screen's views; before the list exists every lookup gives
		// null.
		View list = activity.findViewById(R.id.lvSongs);
		return list == null ? null : ((View) list.getParent()).findViewById(id);
	}

	private ListView songs() {
		return (ListView) view(R.id.lvSongs);
	}

	private void tapSong(int position) {
		// The row view is passed as null, with the position reused as the id.
		songs().performItemClick(null, position, position);
		idle();
	}

	private void mediaKey(int action, int keyCode) {
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		idle();
	}

	@Test
	public void listsThePhoneSongsAndTheSearchIconRescans() {
		// Row 1 is the second song: its number is one-based ("2."), the artist carries a trailing
		// hyphen and 180 s shows as 03:00.
		assertEquals(3, songs().getAdapter().getCount());
		View row = songs().getAdapter().getView(1, null, songs());
		assertEquals("2.", text(row, R.id.title_id));
		assertEquals("Beta", text(row, R.id.title));
		assertEquals("Bob-", text(row, R.id.artist));
		assertEquals("03:00", text(row, R.id.duration));
		// The new song only appears after the search icon rescans, taking the count from 3 to 4.
		MusicStore.add("Delta", "Dan", 100000);
		view(R.id.head_right_icon).performClick();
		assertEquals(4, songs().getAdapter().getCount());
		assertEquals(app.getString(R.string.scan_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingASongPlaysItThroughTheServiceAndTheBarFollows() {
		tapSong(1);
		assertTrue(binder.isPlaying());
		assertEquals("Bob-Beta", text(view(R.id.bottom_state), R.id.current_music));
		int gray = app.getResources().getColor(R.color.gray);
		// The playing row's background is the gray color.
		assertEquals(gray, ((ColorDrawable) songs().getAdapter().getView(1, null, songs()).getBackground()).getColor());
		// Three seconds of looper time, so the paused position must be at least 3000 ms.
		idleFor(3);
		view(R.id.btnStartStop).performClick();
		idle();
		assertFalse(binder.isPlaying());
		int paused = last(NatureService.ACTION_UPDATE_PROGRESS);
		assertTrue(paused >= 3000);
		view(R.id.btnStartStop).performClick();
		idleFor(1);
		assertTrue(binder.isPlaying());
		// One second after resuming the position is exactly paused + 1000, so pausing kept the
		// position instead of restarting the song.
		assertEquals(paused + 1000, last(NatureService.ACTION_UPDATE_PROGRESS));
		// Plain "next" and "previous" broadcasts move through the list: Beta to Gamma, then two
		// steps back to Alpha.
		app.sendBroadcast(new Intent("next"));
		idle();
		assertEquals("Cid-Gamma", text(view(R.id.bottom_state), R.id.current_music));
		app.sendBroadcast(new Intent("previous"));
		app.sendBroadcast(new Intent("previous"));
		idle();
		assertEquals("Ann-Alpha", text(view(R.id.bottom_state), R.id.current_music));
	}

	@Test
	public void swipingARowRevealsDeleteAndConfirmingRemovesTheSong() {
		// The loader's list is held before the delete so the cancel can be checked on it directly.
		List<MusicLoader.MusicInfo> list = MusicLoader.instance(app.getContentResolver()).getMusicList();
		View row = songs().getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A drag from x = 300 to x = 100 over 100 ms must scroll the row left by exactly the right
		// view's width, revealing the delete control.
		songs().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		songs().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
		songs().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y, 0));
		assertEquals(((com.jieli.bluetoothbox.utils.SwipeListView) songs()).getRightViewWidth(), row.getScrollX());
		row.findViewById(R.id.item_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		assertEquals(3, list.size());
		row.findViewById(R.id.item_right).performClick();
		// Confirming removes Beta, so Gamma moves up to row 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		idle();
		assertEquals(2, songs().getAdapter().getCount());
		assertEquals("Gamma", ((MusicLoader.MusicInfo) songs().getAdapter().getItem(1)).getTitle());
		assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMoreIconOpensThePopWindowWithTransportAndSpeakerVolume() {
		view(R.id.more_icon).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View content = pop.getContentView();
		SeekBar volume = (SeekBar) content.findViewById(R.id.seekBar_volume);
		// The volume bar starts at the speaker's 20.
		assertEquals(20, volume.getProgress());
		volume.setProgress(12);
		// setProgress alone does not call onStopTrackingTouch, so it is called directly; that
		// sends command 0x83 and sets the speaker to 12.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		Speaker.settle(300);
		assertTrue(speaker.commands.contains(0x83));
		assertEquals(12, speaker.volume);
		// With no song chosen, play starts the first song, so next then lands on Beta.
		content.findViewById(R.id.play_stop).performClick();
		idle();
		assertTrue(binder.isPlaying());
		content.findViewById(R.id.next).performClick();
		idle();
		assertEquals("Bob-Beta", text(view(R.id.bottom_state), R.id.current_music));
		content.findViewById(R.id.play_stop).performClick();
		// The second play_stop pauses at once, without idling the looper.
		assertFalse(binder.isPlaying());
	}

	@Test
	public void theBottomBarOpensNowPlayingWhichSeeksAndSkips() {
		tapSong(1);
		view(R.id.bottom_state).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhoneMusicDetailsActivity.class.getName(), intent.getComponent().getClassName());
		PhoneMusicDetailsActivity details = Robolectric.buildActivity(PhoneMusicDetailsActivity.class, intent).setup().get();
		idle();
		View screen = details.getWindow().getDecorView();
		assertEquals("Beta", text(screen, R.id.music_details_music_name));
		assertEquals("Bob", text(screen, R.id.music_details_musicer_name));
		assertEquals("03:00", text(screen, R.id.music_end_time));
		assertEquals(R.drawable.default_details_bg_logo,
				shadowOf(((android.widget.ImageView) screen.findViewById(R.id.musice_details_img)).getDrawable()).getCreatedFromResId());
		SeekBar bar = (SeekBar) screen.findViewById(R.id.music_playing_seekbar);
		// The bar's maximum is the song's length in seconds, 180; a user move to 60 must broadcast
		// a seek to 60000 ms.
		assertEquals(180, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60, true);
		assertEquals(60000, last(NatureService.ACTION_UPDATE_PROGRESS));
		idle();
		// The start-time label formats the latest progress broadcast.
		assertEquals(FormatHelper.formatDuration(last(NatureService.ACTION_UPDATE_PROGRESS)), text(screen, R.id.music_start_time));
		// Cleared so that the wait below sees only what the next tap sends.
		speaker.commands.clear();
		// Gamma's file is gone from the phone: its cover cannot be read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/Gamma.mp3"), new IllegalArgumentException());
		screen.findViewById(R.id.music_details_next).performClick();
		// The control holds a command while the speaker has one unanswered.
		for (int i = 0; i < 12 && !speaker.commands.contains(1); i++) {
			Speaker.settle(250);
		}
		assertEquals("Gamma", text(screen, R.id.music_details_music_name));
		assertTrue("next reaches the speaker " + speaker.commands, speaker.commands.contains(1));
		screen.findViewById(R.id.music_details_play_stop).performClick();
		assertFalse("paused", binder.isPlaying());
		screen.findViewById(R.id.music_details_left_icon).performClick();
		assertTrue("back", details.isFinishing());
	}

	@Test
	public void mediaButtonsBecomeTheBroadcastsTheScreenHandles() {
		// From Alpha, a NEXT key-down moves to Beta and the matching key-up must not move again;
		// PAUSE pauses and HEADSETHOOK resumes.
		tapSong(0);
		mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Bob-Beta", text(view(R.id.bottom_state), R.id.current_music));
		mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Bob-Beta", text(view(R.id.bottom_state), R.id.current_music));
		mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(binder.isPlaying());
		mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(binder.isPlaying());
	}

	@Test
	public void withNoSongsTheListIsEmptyAndPlayDoesNothing() {
		// The store is emptied, so the rescan shows no rows and play must leave the binder
		// stopped.
		MusicStore.install();
		view(R.id.head_right_icon).performClick();
		assertEquals(0, songs().getAdapter().getCount());
		view(R.id.btnStartStop).performClick();
		idle();
		assertFalse(binder.isPlaying());
	}

	private static int last(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Scans newest first and returns the int extra keyed by the action name itself; -1 when no
		// such broadcast was sent or it has no such extra.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra(action, -1);
			}
		}
		return -1;
	}
}
