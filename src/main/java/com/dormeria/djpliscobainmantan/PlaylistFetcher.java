package com.dormeria.djpliscobainmantan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *	Downloads a .pls or .m3u playlist off the main thread and hands its entries
 *	to the listener on the main thread: first the status when it failed
 *	(-1 not fetched, -3 no entry), then the result.
 */
final class PlaylistFetcher extends Thread {

	interface PlaylistListener {
		void onResult(PlaylistResult playlistResult);

		void onStatus(String statusMessage, int statusCode);
	}

	static final int NOT_FETCHED = -1;
	static final int NO_ENTRY = -3;

	private final Context ctx;
	private final String url;
	private final PlaylistListener listener;

	PlaylistFetcher(final Context ctx, final String url, final PlaylistListener listener) {
		this.ctx = ctx;
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		final PlaylistResult result = new PlaylistResult();
		int statusCode = 0;
		String statusMessage = null;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() >= 400) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				parse(new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")), result);
			} finally {
				connection.disconnect();
			}
			if (result.entries.isEmpty()) {
				statusCode = NO_ENTRY;
				statusMessage = ctx.getString(R.string.playlist_has_no_entry, url);
			}
		} catch (IOException ioe) {
			statusCode = NOT_FETCHED;
			statusMessage = ctx.getString(R.string.unable_to_fetch_playlist, url);
		}
		final int code = statusCode;
		final String message = statusMessage;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (code != 0) {
					listener.onStatus(message, code);
				}
				listener.onResult(result);
			}
		});
	}

	/**
	 *	A .pls names its entries File1=..., File2=... after its [playlist] line;
	 *	an .m3u lists one entry a line, with # comments.
	 */
	private static void parse(final BufferedReader reader, final PlaylistResult result) throws IOException {
		boolean pls = false;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if ("[playlist]".equalsIgnoreCase(line)) {
				pls = true;
			} else if (pls ? line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0 : line.length() > 0 && !line.startsWith("#")) {
				result.entries.add(pls ? line.substring(line.indexOf('=') + 1).trim() : line);
			}
		}
	}
}
