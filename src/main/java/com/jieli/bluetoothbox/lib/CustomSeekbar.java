package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The play-time bar of the "now playing" screens (music_playing_seekbar). Callers use only the
 * SeekBar API, so it is a plain SeekBar under the name the code casts to.
 */
public class CustomSeekbar extends SeekBar {

	public CustomSeekbar(Context context) {
		super(context);
	}

	public CustomSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
