/*
 * Popup showing the state of the phone's own player. The constructor inflates the layout, wires
 * the listeners and sets the volume bar to the speaker's maximum and current volume.
 * setPhoneMusicPopWindow replaces the player binder and song state, and updateUI draws that state.
 * The play, previous and next buttons act on the binder, redraw the popup and send
 * ACTION_PHONE_MUSIC_PLAY_PAUSE. The popup keeps its own position and duration, which change only
 * through setPhoneMusicPopWindow or a user seek. Volume reaches the speaker only when the volume
 * thumb is released or the mute button is pressed.
 */
package com.jieli.bluetoothbox.popwindow;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothbox.utils.NatureService;
import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * Full-screen popup of the phone-music screen (as LineinPopWindow): play/pause, previous and next
 * act on the phone's player (NatureService), the play-time bar seeks it (in seconds), and the
 * volume bar and mute button set the speaker's volume (command 131). A touch released above
 * pop_layout dismisses it.
 */
public class PhoneMusicPopWindow extends PopupWindow {
	private View view;
	private Context mContext;
	private BluetoothControl mBluetoothControl;
	private NatureService.NatureBinder natureBinder;
	/**
	 * Index of the song that play resumes.
	 */
	private int currentMusic;
	/**
	 * Milliseconds, like currentMax; the play-time bar uses seconds.
	 */
	private int currentPosition;
	private int currentMax;

	private ImageView playStop;
	private SeekBar voiceSeekbar;
	private ImageButton voiceLow;
	private SeekBar seekBarPlaytime;
	private TextView playtimeStartTime;
	private TextView playtimeEndTime;
	/**
	 * Volume saved when muting and restored on unmute if the bar is still at 0.
	 */
	private byte lastProgressVol;
	/**
	 * True while muted through the button.
	 */
	private boolean voiceFlag;

	public PhoneMusicPopWindow(Context context, BluetoothControl bluetoothControl,
			NatureService.NatureBinder natureBinder, int currentMusic, int currentPosition, int currentMax) {
		view = LayoutInflater.from(context).inflate(R.layout.phone_music_popwindow, null);
		setOutsideTouchable(true);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The top of pop_layout in the root's coordinates; a finger lifted above it closes
				// the popup, and every touch on the root is consumed.
				int height = view.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && (int) event.getY() < height) {
					dismiss();
				}
				return true;
			}
		});
		setContentView(view);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		playStop = (ImageView) view.findViewById(R.id.play_stop);
		playStop.setOnClickListener(playStopClick);
		((Button) view.findViewById(R.id.previous)).setOnClickListener(previousClick);
		((Button) view.findViewById(R.id.next)).setOnClickListener(nextClick);
		playtimeStartTime = (TextView) view.findViewById(R.id.playtime_start_time);
		playtimeEndTime = (TextView) view.findViewById(R.id.playtime_end_time);
		seekBarPlaytime = (SeekBar) view.findViewById(R.id.seekBar_playtime);
		seekBarPlaytime.setOnSeekBarChangeListener(playtimeChangeListener);
		voiceSeekbar = (SeekBar) view.findViewById(R.id.seekBar_volume);
		voiceSeekbar.setOnSeekBarChangeListener(volumeChangeListener);
		// The maximum is set before changeVolume so the starting progress is not clipped to the
		// bar's default maximum.
		voiceSeekbar.setMax(bluetoothControl.getDevicePlayMaxVolume());
		voiceLow = (ImageButton) view.findViewById(R.id.volume_low);
		voiceLow.setOnClickListener(muteClick);
		setPhoneMusicPopWindow(context, bluetoothControl, natureBinder, currentMusic, currentPosition, currentMax);
		// & 0xff keeps the low eight bits as 0..255.
		changeVolume(bluetoothControl.getDevicePlayVolume() & 0xff);
	}

	/** Hands the popup the screen's current player, song index, position (ms) and duration (ms). */
	public void setPhoneMusicPopWindow(Context context, BluetoothControl bluetoothControl,
			NatureService.NatureBinder natureBinder, int currentMusic, int currentPosition, int currentMax) {
		this.mContext = context;
		this.mBluetoothControl = bluetoothControl;
		this.natureBinder = natureBinder;
		this.currentMusic = currentMusic;
		this.currentPosition = currentPosition;
		this.currentMax = currentMax;
	}

	/** Shows the player's state: play/pause icon, times and the play-time bar (seconds). */
	public void updateUI() {
		if (natureBinder != null && natureBinder.isPlaying()) {
			playStop.setImageResource(R.drawable.popupwindow_pause_drawable);
		} else {
			playStop.setImageResource(R.drawable.popupwindow_play_drawable);
		}
		playtimeStartTime.setText(FormatHelper.formatDuration(currentPosition));
		playtimeEndTime.setText(FormatHelper.formatDuration(currentMax));
		// The bar works in seconds: a 245000 ms song gives max 245, and a 61500 ms position gives
		// 61.
		seekBarPlaytime.setMax(currentMax / 1000);
		seekBarPlaytime.setProgress(currentPosition / 1000);
	}

	/** Shows the speaker's volume (nothing is sent). */
	public void changeVolume(int vol) {
		voiceSeekbar.setProgress(vol);
		// A volume of 0 leaves the mute icon and flag unchanged.
		if (vol > 0) {
			voiceLow.setBackgroundResource(R.drawable.voice_drawable);
			voiceFlag = false;
		}
	}

	private void sendVolume(int vol) {
		// The command payload is one byte; values of zero or below send 0.
		byte[] volume = { (byte) (vol > 0 ? vol & 0xff : 0) };
		mBluetoothControl.tryToSendControlCmd((short) 131, volume);
	}

	private View.OnClickListener playStopClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (natureBinder == null) {
				return;
			}
			// Toggles playback; play restarts the stored song at the stored position.
			if (natureBinder.isPlaying()) {
				natureBinder.stopPlay();
			} else {
				natureBinder.startPlay(currentMusic, currentPosition);
			}
			// updateUI reads the binder's playing state after the call, so the icon follows what
			// the player did.
			updateUI();
			// The phone-music screen redraws its own play/pause button on this broadcast.
			mContext.sendBroadcast(new Intent(Constants.ACTION_PHONE_MUSIC_PLAY_PAUSE));
		}
	};

	private View.OnClickListener previousClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (natureBinder != null) {
				// updateUI draws from the stored times, which this call does not change; new times
				// come through setPhoneMusicPopWindow.
				natureBinder.toPrevious();
				updateUI();
				mContext.sendBroadcast(new Intent(Constants.ACTION_PHONE_MUSIC_PLAY_PAUSE));
			}
		}
	};

	private View.OnClickListener nextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (natureBinder != null) {
				natureBinder.toNext();
				updateUI();
				mContext.sendBroadcast(new Intent(Constants.ACTION_PHONE_MUSIC_PLAY_PAUSE));
			}
		}
	};

	private View.OnClickListener muteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (voiceFlag) {
				// On unmute a bar still at 0 gets the saved volume back (saved 12 gives 12); a bar
				// the user moved while muted keeps its value.
				int vol = voiceSeekbar.getProgress() == 0 ? lastProgressVol : voiceSeekbar.getProgress();
				voiceLow.setBackgroundResource(R.drawable.voice_drawable);
				voiceSeekbar.setProgress(vol);
				sendVolume(vol);
				voiceFlag = false;
			} else {
				// Saves the volume, shows the muted icon, zeroes the bar and sends 0 to the
				// speaker.
				lastProgressVol = (byte) voiceSeekbar.getProgress();
				voiceLow.setBackgroundResource(R.drawable.ban_voice_drawable);
				voiceSeekbar.setProgress(0);
				sendVolume(0);
				voiceFlag = true;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Like the other popups, the volume goes to the speaker when the thumb is let go.
			sendVolume(seekBar.getProgress());
			// Releasing the bar above 0 ends the muted state; releasing it at 0 leaves the state
			// as it was.
			if (seekBar.getProgress() > 0) {
				voiceLow.setBackgroundResource(R.drawable.voice_drawable);
				voiceFlag = false;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener playtimeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user seek; progress set by updateUI reports fromUser false, so it
			// does not feed back into the player.
			if (fromUser && natureBinder != null) {
				// Seconds to milliseconds for display (61 gives 61000); the binder is given the
				// value in seconds.
				currentPosition = progress * 1000;
				playtimeStartTime.setText(FormatHelper.formatDuration(currentPosition));
				natureBinder.changeProgress(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
}
