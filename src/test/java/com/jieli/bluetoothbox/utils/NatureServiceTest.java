/*
 * Checks NatureService's playback rules through the binder that setUp builds over the three songs
 * Alpha, Beta and Gamma (indices 0 to 2). State is read back only from broadcasts, via last(), and
 * time moves by idling the main looper.
 */
package com.jieli.bluetoothbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The player's rules: list order and wrap at the ends, deleted songs, seconds vs. ms, empty list. */
@RunWith(RobolectricTestRunner.class)
public class NatureServiceTest {
	private Application app;
	private NatureService.NatureBinder binder;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test gets a fresh library and service: install empties the static song list before
		// the three songs are added and rescanned.
		binder = MusicStore.installThreeSongs(app);
	}

	/** The int the service last broadcast under action (-1 if none). */
	static int last(String action) {
		// Walks the broadcasts newest first, so the latest value under the action wins; the int is
		// stored with the action string as its extra key.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra(action, -1);
			}
		}
		return -1;
	}

	@Test
	public void nextAndPreviousFollowTheListAndWrapAtItsEnds() {
		// From 1, next gives 2, next wraps to 0, and previous wraps back to 2; 240000 is Gamma's
		// duration.
		binder.startPlay(1, 0);
		binder.toNext();
		assertEquals(2, last(NatureService.ACTION_UPDATE_CURRENT_MUSIC));
		binder.toNext();
		assertEquals(0, last(NatureService.ACTION_UPDATE_CURRENT_MUSIC));
		binder.toPrevious();
		assertEquals(2, last(NatureService.ACTION_UPDATE_CURRENT_MUSIC));
		assertEquals(240000, last(NatureService.ACTION_UPDATE_DURATION));
	}

	@Test
	public void aFinishedSongIsFollowedByTheNext() {
		// Beta lasts 180000 ms, so starting at 179000 and idling 2 s runs past its end.
		binder.startPlay(1, 179000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, last(NatureService.ACTION_UPDATE_CURRENT_MUSIC));
	}

	@Test
	public void aSongRemovedFromTheListIsNotPlayedAgain() {
		List<MusicLoader.MusicInfo> list = MusicLoader.instance(app.getContentResolver()).getMusicList();
		binder.startPlay(0, 0);
		// After the removal the list is Alpha, Gamma, so next from 0 must broadcast 1; an index of
		// 2 would fall off the shortened list.
		list.remove(1);
		binder.toNext();
		assertEquals("Gamma", list.get(last(NatureService.ACTION_UPDATE_CURRENT_MUSIC)).getTitle());
	}

	@Test
	public void seekBarSecondsBecomeMillisecondsOfPlayback() {
		binder.startPlay(0, 0);
		// 30 seconds must become 30000 ms; then a start at 45000 plus 2 s of idling gives 47000.
		binder.changeProgress(30);
		shadowOf(Looper.getMainLooper()).idle();
		binder.stopPlay();
		assertEquals(30000, last(NatureService.ACTION_UPDATE_PROGRESS));
		binder.startPlay(0, 45000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(47000, last(NatureService.ACTION_UPDATE_PROGRESS));
	}

	@Test
	public void playWithAnEmptyListDoesNothing() {
		MusicStore.install();
		MusicLoader.instance(app.getContentResolver()).getMusicScanList();
		// setUp plays nothing, so any current-music broadcast could only come from these calls.
		binder.startPlay(0, 0);
		binder.toNext();
		binder.toPrevious();
		binder.changeProgress(10);
		assertFalse(binder.isPlaying());
		assertEquals(-1, last(NatureService.ACTION_UPDATE_CURRENT_MUSIC));
	}
}
