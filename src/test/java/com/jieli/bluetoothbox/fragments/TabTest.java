package com.jieli.bluetoothbox.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothcontrol.BluetoothControl;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import standin.Speaker;

/**
 * Hosts one speaker tab in a plain FragmentActivity laid out like the tabbed home (main_view with
 * the top bar and the tab content), after connecting to the speaker stand-in as the screens do.
 */
public abstract class TabTest {

	protected Speaker speaker;
	protected BluetoothControl control;
	protected FragmentActivity activity;
	private ActivityController<FragmentActivity> host;

	/** Attaches the speaker (tests may set its state before connect). */
	protected Speaker attach() {
		speaker = Speaker.attach();
		return speaker;
	}

	/** Connects, pairs, reads the mode list and switches the speaker to the mode named. */
	protected void connect(String modeName) {
		if (speaker == null) {
			attach();
		}
		control = ((MyApplication) RuntimeEnvironment.getApplication()).getBluetoothControl();
		control.initBluetoothDevice();
		control.tryToConnectBluetoothSocket(control.getAudioConnectedDevice().getAddress());
		Speaker.settle(200);
		control.setEnableIdPair(true);
		control.tryToSendControlCmd((short) 0x80);
		Speaker.settle(200);
		control.tryToSendControlCmd((short) 0x85);
		Speaker.settle(300);
		control.tryToSendControlCmd((short) 0x84, (short) speaker.modes.indexOf(modeName), null);
		Speaker.settle(300);
	}

	protected <T extends Fragment> T show(T tab) {
		host = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = host.get();
		LinearLayout main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setId(R.id.main_view);
		Topbar bar = new Topbar(activity);
		bar.setId(R.id.top_bar);
		main.addView(bar);
		FrameLayout content = new FrameLayout(activity);
		content.setId(R.id.realtabcontent);
		main.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		activity.setContentView(main);
		activity.getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, tab, "tab").commitNow();
		Speaker.settle(300);
		return tab;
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

	/** The key broadcast the tabbed home sends for the volume keys. */
	protected void volumeKey(boolean up, long settleMs) {
		activity.sendBroadcast(new Intent(up ? "com.jieli.bluetooth.action_volume_up" : "com.jieli.bluetooth.action_volume_down"));
		Speaker.settle(settleMs);
	}

	/** What the tabbed home's poll does every two seconds: refresh the shown screen. */
	protected void homePoll() {
		((MyApplication) RuntimeEnvironment.getApplication()).getCurrentActivityFragment().updatePlayingInfo(null);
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
		if (host != null) {
			host.pause().stop().destroy();
		}
		if (speaker != null) {
			speaker.drop();
		}
		Speaker.settle(50);
	}
}
