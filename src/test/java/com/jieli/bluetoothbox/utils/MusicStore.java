package com.jieli.bluetoothbox.utils;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the phone's media library: a MediaStore provider (authority "media") holding
 * the songs a test adds, each also made known to the MediaPlayer shadow so it can be played.
 */
public class MusicStore extends ContentProvider {
	private static final List<ContentValues> songs = new ArrayList<ContentValues>();

	/** Registers the provider with no songs. */
	public static void install() {
		songs.clear();
		Robolectric.setupContentProvider(MusicStore.class, "media");
	}

	/**
	 * The library the phone-music tests play (Alpha, Beta, Gamma), scanned into MusicLoader, and the
	 * binder of a NatureService created over it.
	 */
	public static NatureService.NatureBinder installThreeSongs(Application app) {
		install();
		add("Alpha", "Ann", 200000);
		add("Beta", "Bob", 180000);
		add("Gamma", "Cid", 240000);
		MusicLoader.instance(app.getContentResolver()).getMusicScanList();
		return (NatureService.NatureBinder) Robolectric.buildService(NatureService.class).create().get().onBind(null);
	}

	public static void add(String title, String artist, int durationMs) {
		String path = "/sdcard/Music/" + title + ".mp3";
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media._ID, songs.size() + 1);
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.DURATION, durationMs);
		v.put(MediaStore.Audio.Media.DATA, path);
		songs.add(v);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues v : songs) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = v.get(projection[i]);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
