package com.jieli.bluetoothbox.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button receiver (registered with AudioManager by the phone-music screens): turns the
 * keys of a headset or remote into the broadcasts "next", "previous", "play", "pause" and
 * "play_pause" that those screens handle.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String action;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			action = "next";
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			action = "previous";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			action = "play";
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			action = "pause";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			action = "play_pause";
			break;
		default:
			return;
		}
		context.sendBroadcast(new Intent(action));
	}
}
