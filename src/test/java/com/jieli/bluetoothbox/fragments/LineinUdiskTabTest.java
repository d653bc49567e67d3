/*
 * Drives the line-in and U-disk tabs through the TabTest helpers: enter puts the Speaker in a mode
 * and returns the tab's screen, tap and volumeKey act and then let the Speaker settle, and await
 * polls a Speaker field until it matches. Each test enters with the speaker already playing, so
 * the first start/stop tap turns playback off and halts the disc's animation. The pop window is
 * created on the first "more" click and then read from the fragment's private field.
 */
package com.jieli.bluetoothbox.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.popwindow.LineinPopWindow;
import com.jieli.bluetoothbox.popwindow.UdiskPopWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LineinUdiskTabTest extends TabTest {

	@Test
	public void lineinTab() {
		Fragment linein = enter("linein", "linein");
		View disc = view(R.id.circleImageView);
		assertNotNull("the disc turns", disc.getAnimation());

		tap(view(R.id.linein_btnStartStop), 100);
		await(false, () -> speaker.playing);
		await(true, () -> disc.getAnimation() == null);

		// The pop window's first tap, as it opens, goes to line-in (mode 4).
		view(R.id.linein_more_icon).performClick();
		// The window is read by reflection from the fragment's own field, so the later assertSame
		// compares against the same object the fragment holds.
		LineinPopWindow pop = field(linein, "lineinPopWindow");
		tap(pop.getContentView().findViewById(R.id.play_stop), 100);
		await(true, () -> speaker.playing);
		assertTrue(pop.isShowing());
		// "More" tapped again while it shows keeps the one window.
		tap(view(R.id.linein_more_icon), 100);
		assertSame(pop, field(linein, "lineinPopWindow"));
		assertTrue(pop.isShowing());

		// The speaker's volume is 20 here, so one up key gives 21 and the toast echoes the new
		// value.
		volumeKey(true, 100);
		await(21, () -> speaker.volume);
		assertEquals("Volume: 21", ShadowToast.getTextOfLatestToast());
		tap(pop.getContentView().findViewById(R.id.volume_low), 100);
		// A single volume_low tap takes the volume from 21 straight to 0, not down by one.
		await(0, () -> speaker.volume);
		// The pop window leaves the device messages with the screen, which stops the disc.
		homePoll();
		tap(view(R.id.linein_btnStartStop), 100);
		await(false, () -> speaker.playing);
		await(true, () -> disc.getAnimation() == null);
	}

	@Test
	public void lineinVolumeKeysStayWithinRange() {
		// From 29, three up presses would reach 32 unclamped; both the toast and the speaker must
		// stop at 30. From 30, thirty-two down presses would reach -2; both must stop at 0.
		attach().volume = 29;
		enter("linein", "linein");
		for (int i = 0; i < 3; i++) {
			volumeKey(true, 20);
		}
		assertEquals("Volume: 30", ShadowToast.getTextOfLatestToast());
		await(30, () -> speaker.volume);
		for (int i = 0; i < 32; i++) {
			volumeKey(false, 20);
		}
		assertEquals("Volume: 0", ShadowToast.getTextOfLatestToast());
		await(0, () -> speaker.volume);
	}

	@Test
	public void udiskTab() {
		// The mode name and the tab tag differ here: mode "udisk", tag "usb".
		Fragment udisk = enter("udisk", "usb");
		View disc = view(R.id.circleImageView);
		assertNotNull("the disc turns", disc.getAnimation());

		tap(view(R.id.udisk_btnStartStop), 100);
		await(false, () -> speaker.playing);
		await(true, () -> disc.getAnimation() == null);

		volumeKey(true, 100);
		await(21, () -> speaker.volume);
		volumeKey(false, 100);
		await(20, () -> speaker.volume);
		// After one up and one down key, exactly one command of each of these two codes has
		// reached the speaker.
		assertEquals(1, count(0x81));
		assertEquals(1, count(0x82));

		// The pop window's first tap, as it opens, goes to U-disk (mode 5).
		view(R.id.udisk_more_icon).performClick();
		UdiskPopWindow pop = field(udisk, "udiskPopWindow");
		View v = pop.getContentView();
		tap(v.findViewById(R.id.play_stop), 100);
		await(true, () -> speaker.playing);
		assertTrue(pop.isShowing());
		// "More" tapped again while it shows keeps the one window.
		tap(view(R.id.udisk_more_icon), 100);
		assertSame(pop, field(udisk, "udiskPopWindow"));
		assertTrue(pop.isShowing());
		tap(v.findViewById(R.id.add), 100);
		await(21, () -> speaker.volume);
		tap(v.findViewById(R.id.minus), 100);
		await(20, () -> speaker.volume);
		// Baseline count of command 1; next and previous each add one, so the count must rise by
		// exactly two.
		int sent = count(1);
		tap(v.findViewById(R.id.next), 100);
		tap(v.findViewById(R.id.previous), 100);
		await(sent + 2, () -> count(1));
	}
}
