package com.dormeria.djpliscobainmantan;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 *	The artist, album and genre of a track, read with MediaMetadataRetriever.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String genre;

	private TrackInfo(final MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	/**
	 *	Reads the track info of a path off the main thread, then hands it to the
	 *	listener, or runs onFailure when it can't be read, on the main thread.
	 */
	static Thread lookup(final String path, final TrackInfoListener listener, final Runnable onFailure) {
		final Thread thread = new Thread() {
			@Override
			public void run() {
				final Handler handler = new Handler(Looper.getMainLooper());
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path, new HashMap<String, String>());
					final TrackInfo trackInfo = new TrackInfo(retriever);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(trackInfo);
						}
					});
				} catch (RuntimeException e) {
					handler.post(onFailure);
				} finally {
					try {
						retriever.release();
					} catch (IOException ioe) {
					}
				}
			}
		};
		thread.start();
		return thread;
	}
}
