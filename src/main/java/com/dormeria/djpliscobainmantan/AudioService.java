/*
 * Plays one audio path at a time as a started foreground service. play sends a PLAY intent.
 * onStartCommand then posts an ongoing notification titled with the playlist name last recorded by
 * onPlaylistLoaded or onPlaylistExpanded, replaces any current MediaPlayer and prepares the new
 * source asynchronously. onPrepared starts playback, and completion or a data-source IOException
 * stops the service, whose onDestroy releases the player.
 */
package com.dormeria.djpliscobainmantan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 *	Plays one track with MediaPlayer, in the foreground, with a notification
 *	that shows the playlist last loaded or expanded and the track title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final String ACTION_PLAY = "com.dormeria.djpliscobainmantan.AudioService.action.PLAY";
	private static final String EXTRA_PATH = "com.dormeria.djpliscobainmantan.extra.PATH";
	private static final String EXTRA_TITLE = "com.dormeria.djpliscobainmantan.extra.TITLE";
	private static final String CHANNEL_ID = "audio_player";

	/**
	 * Static and volatile, so a name set through the static hooks is visible to the running
	 * service; it is empty until a playlist is recorded.
	 */
	private static volatile String playlistName = "";

	MediaPlayer player;

	static void onPlaylistLoaded(final Playlist playlist) {
		// A null playlist keeps the previous name.
		if (playlist != null) {
			playlistName = playlist.name;
		}
	}

	static void onPlaylistExpanded(final Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	static void play(final Context ctx, final String path, final String title) {
		ctx.startService(new Intent(ACTION_PLAY, null, ctx, AudioService.class)
			.putExtra(EXTRA_PATH, path)
			.putExtra(EXTRA_TITLE, title));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Creating a channel with an existing id does not make a duplicate, so this can run on
		// every create.
		final NotificationChannel channel = new NotificationChannel(
			CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// The notification is posted before preparing, so the service is already in the
			// foreground while the new source loads.
			startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(playlistName)
				.setContentText(intent.getStringExtra(EXTRA_TITLE))
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.build());
			// The previous player is released first, so a second PLAY switches tracks instead of
			// playing two at once.
			release();
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			try {
				player.setDataSource(intent.getStringExtra(EXTRA_PATH));
				// prepareAsync returns at once, and playback starts in onPrepared.
				player.prepareAsync();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// On IOException the service stops itself, and onDestroy releases the half-set-up
				// player.
				stopSelf();
			}
		}
		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Removes the notification first; the player is released in onDestroy.
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// A null binder means this service can only be started, not bound.
		return null;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
