package com.jieli.bluetoothbox.fragments;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.AppEntry;
import com.jieli.bluetoothbox.MainTaskActivity;
import com.jieli.bluetoothbox.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import standin.Speaker;

/** A speaker tab reached from the WelcomeActivity entry, the stand-in in the tab's mode. */
public abstract class TabTest {

	protected Speaker speaker;
	protected MainTaskActivity activity;
	private ActivityController<MainTaskActivity> main;

	/** Attaches the speaker (tests may set its state before entering). */
	protected Speaker attach() {
		speaker = Speaker.attach();
		return speaker;
	}

	/** Enters the app with the speaker in the mode named; returns the screen the tab tagged shows. */
	protected Fragment enter(String mode, String tag) {
		if (speaker == null) {
			attach();
		}
		// Line-in and U-disk play once the speaker is in their mode.
		speaker.playing = !"music".equals(mode);
		main = AppEntry.enter(speaker, mode, tag);
		activity = main.get();
		Speaker.settle(300);
		// The entry's own start of MainTaskActivity stays on record; tests look at what the tab starts.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			continue;
		}
		Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(tag);
		Fragment screen = tab.getChildFragmentManager().findFragmentById(R.id.base_container_framelayout);
		return screen != null ? screen : tab;
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps a view and lets the app and the speaker answer. */
	protected void tap(View v, long settleMs) {
		v.performClick();
		Speaker.settle(settleMs);
	}

	/** Presses a volume key on the tabbed home. */
	protected void volumeKey(boolean up, long settleMs) {
		int key = up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
		activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		Speaker.settle(settleMs);
	}

	/** What the tabbed home's poll does every two seconds: refresh the shown screen. */
	protected void homePoll() {
		((MyApplication) RuntimeEnvironment.getApplication()).getCurrentActivityFragment().updatePlayingInfo(null);
	}

	/** Timer threads with a task still to run (an idle one waits without a timeout). */
	public static long timers() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && t.getState() != Thread.State.WAITING).count();
	}

	/** Lets the app and the speaker run until the value equals the expected one (at most 8 s), then checks it. */
	protected static void await(Object expected, Supplier<Object> actual) {
		long end = System.currentTimeMillis() + 8000;
		while (!expected.equals(actual.get()) && System.currentTimeMillis() < end) {
			Speaker.settle(50);
		}
		assertEquals(expected, actual.get());
	}

	protected int count(int command) {
		int n = 0;
		synchronized (speaker.commands) {
			for (int c : speaker.commands) {
				n += c == command ? 1 : 0;
			}
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		if (speaker != null) {
			speaker.drop();
		}
		Speaker.settle(50);
	}
}
