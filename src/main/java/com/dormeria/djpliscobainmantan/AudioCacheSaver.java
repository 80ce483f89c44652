/*
 * Writes the cache that AudioCacheService has registered under a file name to the app-private file
 * of the same name. It runs as a foreground service while writing, then broadcasts SAVED or ERROR
 * with the file name. workNotification builds the notification that both this saver and
 * AudioCacheUpdater pass to startForeground.
 */
package com.dormeria.djpliscobainmantan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes a registered cache to its file in the app's files dir.
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  // The notification the saver and the updater show while they work in the foreground.
  static Notification workNotification(Context context) {
    // A title-only notification with the platform sync icon on the audio_cache channel.
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.app_name))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .build();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    // Stays in the foreground for the write; stopForeground(true) below removes the notification
    // before the result is broadcast.
    startForeground(1, workNotification(this));
    String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
    String action = "com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.ERROR";
    // If no cache is registered under the name, nothing is written and ERROR is sent.
    AudioCacheMap cache = AudioCacheService.getCache(file);
    if (cache != null) {
      try {
        cache.write(getFileStreamPath(file));
        action = "com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.SAVED";
      }
      catch (IOException | RuntimeException e) {
      }
    }
    stopForeground(true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(
      new Intent(action)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", file)
    );
  }
}
