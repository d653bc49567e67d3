package com.jieli.bluetoothbox.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's audio files, read from MediaStore. One loader serves the whole app: the phone-music
 * screen, its "now playing" screen and NatureService all work on the list it hands out, so a song
 * deleted from the screen's list is gone from the player's list too.
 */
public class MusicLoader {
	private static MusicLoader musicLoader;
	private ContentResolver contentResolver;
	private List<MusicInfo> musicList;

	private static final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private static final String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA };
	private static final String sortOrder = MediaStore.Audio.Media.TITLE;

	public static synchronized MusicLoader instance(ContentResolver resolver) {
		if (musicLoader == null) {
			musicLoader = new MusicLoader();
		}
		musicLoader.contentResolver = resolver;
		return musicLoader;
	}

	/** The loaded list (read from MediaStore on first use). */
	public synchronized List<MusicInfo> getMusicList() {
		if (musicList == null) {
			musicList = query();
		}
		return musicList;
	}

	/** Reads MediaStore again; the new list replaces the loaded one. */
	public synchronized List<MusicInfo> getMusicScanList() {
		musicList = query();
		return musicList;
	}

	private List<MusicInfo> query() {
		List<MusicInfo> list = new ArrayList<MusicInfo>();
		Cursor cursor = contentResolver.query(contentUri, projection, null, null, sortOrder);
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				list.add(new MusicInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
						cursor.getString(4)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** One audio row: id, title, artist, duration (ms) and file path. */
	public static class MusicInfo {
		private long id;
		private String title;
		private String artist;
		private int duration;
		private String url;

		public MusicInfo(long id, String title, String artist, int duration, String url) {
			this.id = id;
			this.title = title;
			this.artist = artist;
			this.duration = duration;
			this.url = url;
		}

		public long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getArtist() {
			return artist;
		}

		public int getDuration() {
			return duration;
		}

		public String getUrl() {
			return url;
		}
	}
}
