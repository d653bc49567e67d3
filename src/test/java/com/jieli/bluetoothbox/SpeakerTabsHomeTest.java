package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothcontrol.FilePathItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Supplier;

import standin.Speaker;

/** The speaker's own tabs as the tabbed home shows them, following the speaker's mode. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerTabsHomeTest {

	private Speaker speaker;
	private ActivityController<MainTaskActivity> controller;

	@After
	public void close() {
		speaker.drop();
		controller.pause().stop().destroy();
		Speaker.settle(50);
	}

	private static void await(Object expected, Supplier<Object> actual) {
		for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
			Speaker.settle(100);
		}
		assertEquals(expected, actual.get());
	}

	private void switchSpeaker(String mode) {
		speaker.mode = speaker.modes.indexOf(mode);
		speaker.changed();
	}

	@Test
	public void eachSpeakerModeShowsItsTab() {
		speaker = Speaker.attach();
		speaker.mode = speaker.modes.indexOf("music");
		speaker.stations.add(881);
		speaker.fmFrequency = 881;
		controller = Robolectric.buildActivity(MainTaskActivity.class).setup();
		MainTaskActivity home = controller.get();
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);

		await("device_music", tabs::getCurrentTabTag);
		await(9, () -> ((ListView) home.findViewById(R.id.move_music_list)).getCount());
		ListView list = (ListView) home.findViewById(R.id.move_music_list);
		assertEquals("Morning.mp3", ((FilePathItem) list.getItemAtPosition(3)).mShowName);
		list.performItemClick(list.getChildAt(3), 3, 0);
		await("Morning.mp3", () -> speaker.playingName);

		switchSpeaker("radio");
		await("fm", tabs::getCurrentTabTag);
		await("88.10 MHz", () -> ((TextView) home.findViewById(R.id.radio_title)).getText().toString());

		switchSpeaker("linein");
		await("linein", tabs::getCurrentTabTag);
		assertNotNull(home.findViewById(R.id.linein_btnStartStop));

		switchSpeaker("udisk");
		await("usb", tabs::getCurrentTabTag);
		assertNotNull(home.findViewById(R.id.udisk_btnStartStop));
	}
}
