package com.jieli.bluetoothbox.utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Plays the phone's songs (MusicLoader's list) with a MediaPlayer. The phone-music screens bind to
 * it, drive it through NatureBinder and follow its broadcasts, each carrying an int extra under
 * the action's own name: UPDATE_CURRENT_MUSIC (list index), UPDATE_DURATION (ms) and
 * UPDATE_PROGRESS (ms, every second while playing).
 */
public class NatureService extends Service {
	private static final String TAG = "NatureService";
	public static final String ACTION_UPDATE_PROGRESS = "com.example.nature.UPDATE_PROGRESS";
	public static final String ACTION_UPDATE_DURATION = "com.example.nature.UPDATE_DURATION";
	public static final String ACTION_UPDATE_CURRENT_MUSIC = "com.example.nature.UPDATE_CURRENT_MUSIC";
	private static final long PROGRESS_TIME = 1000;

	private final NatureBinder natureBinder = new NatureBinder();
	private final Handler handler = new Handler();
	private MediaPlayer mediaPlayer;
	private boolean prepared;
	private int currentMusic;

	private final Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				sendInt(ACTION_UPDATE_PROGRESS, mediaPlayer.getCurrentPosition());
				handler.postDelayed(this, PROGRESS_TIME);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				natureBinder.toNext();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return natureBinder;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(updateProgress);
		mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	private List<MusicLoader.MusicInfo> getMusicList() {
		return MusicLoader.instance(getContentResolver()).getMusicList();
	}

	private void sendInt(String action, int value) {
		Intent intent = new Intent(action);
		intent.putExtra(action, value);
		sendBroadcast(intent);
	}

	/** Plays song index of the list from position ms; an index off the list plays the first song. */
	private void play(int index, int position) {
		List<MusicLoader.MusicInfo> musicList = getMusicList();
		if (musicList.isEmpty()) {
			return;
		}
		if (index < 0 || index >= musicList.size()) {
			index = 0;
		}
		currentMusic = index;
		handler.removeCallbacks(updateProgress);
		prepared = false;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(musicList.get(index).getUrl());
			mediaPlayer.prepare();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + musicList.get(index).getUrl(), e);
			sendInt(ACTION_UPDATE_CURRENT_MUSIC, currentMusic);
			return;
		}
		prepared = true;
		mediaPlayer.seekTo(position);
		mediaPlayer.start();
		sendInt(ACTION_UPDATE_CURRENT_MUSIC, currentMusic);
		sendInt(ACTION_UPDATE_DURATION, mediaPlayer.getDuration());
		handler.post(updateProgress);
	}

	public class NatureBinder extends Binder {

		public void startPlay(int currentMusic, int currentPosition) {
			play(currentMusic, currentPosition);
		}

		/** Pauses; the screens resume with startPlay(index, last progress). */
		public void stopPlay() {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				handler.removeCallbacks(updateProgress);
				sendInt(ACTION_UPDATE_PROGRESS, mediaPlayer.getCurrentPosition());
			}
		}

		/** Next song; after the last comes the first. */
		public void toNext() {
			int size = getMusicList().size();
			if (size > 0) {
				play((currentMusic + 1) % size, 0);
			}
		}

		/** Previous song; before the first comes the last. */
		public void toPrevious() {
			int size = getMusicList().size();
			if (size > 0) {
				play((currentMusic - 1 + size) % size, 0);
			}
		}

		public boolean isPlaying() {
			return mediaPlayer.isPlaying();
		}

		/** Moves the playback to the given second (the screens' seek bars count seconds). */
		public void changeProgress(int progress) {
			if (prepared) {
				mediaPlayer.seekTo(progress * 1000);
				sendInt(ACTION_UPDATE_PROGRESS, progress * 1000);
			}
		}

		/** Sends the current song, duration and position again, for a newly bound screen. */
		public void notifyActivity() {
			sendInt(ACTION_UPDATE_CURRENT_MUSIC, currentMusic);
			if (prepared) {
				sendInt(ACTION_UPDATE_DURATION, mediaPlayer.getDuration());
				sendInt(ACTION_UPDATE_PROGRESS, mediaPlayer.getCurrentPosition());
			}
		}
	}
}
