/*
 * Handles SET_DOWNLOADED requests. It takes the cache that AudioCacheService has registered for a
 * file name, or else loads that cache from app-private storage. It then marks the key as
 * downloaded, sets its file name to the last name of the path, and writes the cache back. It runs
 * in the foreground with the saver's notification under another id, and answers SAVED or ERROR
 * with all of the request's extras copied.
 */
package com.dormeria.djpliscobainmantan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Marks a download as done in a cache that is not the current one, and writes its file.
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent or any other action is ignored, with no broadcast.
    if (intent == null || !"com.dormeria.djpliscobainmantan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
      intent.getAction()))
      return;
    startForeground(2, AudioCacheSaver.workNotification(this));
    String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.KEY");
    String path = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.PATH");
    String action = "com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.ERROR";
    // An empty or missing key, or a missing path, skips the update and reports ERROR.
    if (key != null && key.length() > 0 && path != null) {
      try {
        File cacheFile = getFileStreamPath(file);
        AudioCacheMap cache = AudioCacheService.getCache(file);
        // A cache the service does not hold is built fresh and filled from its file when that file
        // exists, so the update adds to what was saved rather than replacing it.
        if (cache == null) {
          cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
          if (cacheFile.exists())
            cache.read(cacheFile);
        }
        cache.setDownloaded(key, true);
        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        // Only the last name is kept, e.g. /x/y/song.mp3 gives song.mp3, because the map rebuilds
        // paths from its own directory.
        cache.setFileName(key, new File(path).getName());
        cache.write(cacheFile);
        action = "com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.SAVED";
      }
      catch (IOException | RuntimeException e) {
      }
    }
    stopForeground(true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(
      new Intent(action)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(intent)
    );
  }
}
