/*
 * Loads a named cache file from app-private storage on a worker thread, registers the resulting
 * map with AudioCacheService under that file name, and reports the outcome as a local broadcast.
 * The broadcast action is LOADED, FILE_NOT_FOUND or ERROR, and it carries the file name and the
 * request's MERGE_AND_DELETE flag so the receiver can decide what to do next.
 */
package com.dormeria.djpliscobainmantan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Reads a cache file of the app's files dir and registers what it read.
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
    // Starts as ERROR so that an IOException or RuntimeException, which the empty catch below
    // swallows, still ends in an ERROR broadcast.
    String action = "com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.ERROR";
    try {
      File path = getFileStreamPath(file);
      if (!path.exists())
        action = "com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      else {
        // With no delete listener, items evicted while reading past the default size still have
        // their files deleted, but no listener hears of it.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.read(path);
        AudioCacheService.registerCache(file, cache);
        action = "com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.LOADED";
      }
    }
    catch (IOException | RuntimeException e) {
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
      new Intent(action)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", file)
        .putExtra(
          "com.dormeria.djpliscobainmantan.extra.MERGE_AND_DELETE",
          intent.getBooleanExtra("com.dormeria.djpliscobainmantan.extra.MERGE_AND_DELETE", false)
        )
    );
  }
}
