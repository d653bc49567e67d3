package com.jieli.bluetoothbox.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothcontrol.BluetoothControl;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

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

	/** Connects, pairs, reads the mode list and switches the speaker to the mode named. */
	protected void connect(String modeName) {
		speaker = Speaker.attach();
		// The numbering the app's screens use (0 phone music, 1 device music, 2 light, 3 fm, 4 linein, 5 udisk).
		speaker.modes.clear();
		speaker.modes.addAll(Arrays.asList("bt_case", "music", "light", "radio", "linein", "udisk"));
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
