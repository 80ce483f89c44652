/*
 * Keeps one in-memory audio cache map as the current cache, starts downloads into it and
 * coordinates the loader, saver, updater and downloader services through local broadcasts.
 * Requests arrive as onStartCommand actions or as direct calls on the bound instance; the helper
 * services answer with broadcasts that the four inner receivers turn into item status updates,
 * AudioCache broadcasts and changes to one foreground notification. The receivers and public
 * methods share currentCache, currentFileName, the loading, saving and next file names, the
 * pending URI set, an active download counter and two timestamps that decide whether a save is
 * due. onCreate must run before anything else, because it fetches the broadcast manager and
 * registers the receivers.
 */
package com.dormeria.djpliscobainmantan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {

  /**
   * Name of the file whose map is currentCache; empty until setCurrentFile or switchCache assigns
   * it, and the value that SAVE_CACHE and LOAD_CACHE fall back to.
   */
  private String currentFileName = "";
  /**
   * File the loader was last asked to load; loadCache refuses a second request for the same name,
   * and loader broadcasts for other names are ignored. onCreate sets it to "" so the equals checks
   * compare against a non-null value.
   */
  private String loadingFileName;
  /**
   * File to load once the running save ends; the saver receiver starts its load after SAVED,
   * CANCELLED or ERROR and then clears it.
   */
  private String nextFileName = "";
  /**
   * Name handed to the last started saver; startSaver skips a repeat start for that name, and the
   * saver receiver acts only on broadcasts that carry it.
   */
  private String savingFileName;

  private NotificationManager notificationManager;
  /**
   * Built lazily by getNotificationBuilder and reused, so text and progress set on it carry over
   * into later builds.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Static name-to-map registry, created on the first registerCache; until then it is null and
   * getCache returns null.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Assigned in onCreate; every broadcast helper calls it, so none of them can run before
   * onCreate.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Each receiver is registered in onCreate only while its field is null and is unregistered and
   * nulled in onDestroy.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Optional extra listener that statusListener forwards each status change to when it is
   * non-null.
   */
  private StatusListener listener;

  /**
   * Attached to every map that becomes current; turns a map's delete result into a DELETED
   * broadcast, or into an ERROR broadcast whose message names the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(
      final String file, final String path, final boolean deleted
    ) {
      if (deleted)
        broadcastDeleted(file, path);
      else
        broadcastErrorMessage(
          file, getString(R.string.unable_to_delete_file, path)
        );
    }
  };

  /**
   * Field initializers run top to bottom, so deleteListener is already set here; statusListener is
   * declared later and is attached in onCreate instead.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

  /**
   * Stamps lastChangeTime so isChanged reports unsaved work, then broadcasts STATUS_CHANGE with
   * the enum name and the file key.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(final String file, final CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      localBroadcastManager.sendBroadcast(
        new Intent()
          .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.STATUS_CHANGE")
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra("com.dormeria.djpliscobainmantan.extra.STATUS", status.name())
          .putExtra("com.dormeria.djpliscobainmantan.extra.FILE", file)
      );
      if (listener != null)
        listener.onStatusChanged(file, status);
    }
  };

  /**
   * URIs whose download this service started or saw reported as DOWNLOADING; kept null rather than
   * empty, since each removal nulls the set when it empties, so every use checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of showForegroundNotification calls not yet matched by a finished, cancelled or failed
   * download; it is clamped at zero, and reaching zero saves if needed and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by isChanged.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * Size argument given to every AudioCacheMap this service creates.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Raising the counter on each start keeps the service in the foreground until the last download
   * ends; two downloads give 2, the first DOWNLOADED leaves 1 and the second reaches 0 and calls
   * stopForeground.
   */
  private void showForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Null or empty keys are ignored; a null cache removes the key's entry instead of storing it.
   */
  public static void registerCache(String key, AudioCacheMap cache) {
    if (key != null && key.length() > 0) {
      if (caches == null)
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cache != null)
        caches.put(key, cache);
      else
        caches.remove(key);
    }
  }

  /**
   * Returns null for a null or empty key, before any registration, or when nothing is stored under
   * the key.
   */
  public static AudioCacheMap getCache(String key) {
    AudioCacheMap cache = null;
    if (key != null && key.length() > 0 && caches != null)
      cache = caches.get(key);
    return cache;
  }

  // Remembers that a cache file has already been merged or was missing.
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      // Stored as "notfound_" plus the key in the private "AudioCacheService" preferences, the
      // same flag mergeAndDelete reads to skip a loader request; apply writes it asynchronously.
      SharedPreferences prefs = context.getSharedPreferences(
        "AudioCacheService", MODE_PRIVATE
      );
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the file name before starting the saver, so the map is already in the
   * registry under that name when the saver service starts.
   */
  private void startSaver(String file, AudioCacheMap cache) {
    if (file != null && file.length() > 0 && cache != null) {
      // A save already running for the same name is not started again; a different name replaces
      // savingFileName, so broadcasts for the earlier save are then ignored.
      if (!file.equals(savingFileName)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(file, cache);
        intent.putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", file);
        savingFileName = file;
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * With no registered map for the file, a fresh map is made, registered and handed to the loader;
   * otherwise the registered map is reused, and when loadNeeded is set the previous current map is
   * merged into it. Either way both listeners are bound to the map that becomes current.
   */
  private void switchCache(String file, boolean loadNeeded) {
    AudioCacheMap cache = AudioCacheService.getCache(file);
    if (cache == null) {
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      currentCache.statusListener = statusListener;
      AudioCacheService.registerCache(file, currentCache);
      loadCache(file);
    }
    else {
      cache.deleteListener = deleteListener;
      cache.statusListener = statusListener;
      if (loadNeeded && currentCache != null && cache != currentCache)
        cache.mergeFrom(currentCache);
      currentCache = cache;
    }
    currentFileName = file;
  }

  /**
   * Starts a save only when a status change or load happened after the last successful save.
   */
  private void saveIfChanged() {
    if (isChanged()) {
      startSaver(currentFileName, currentCache);
    }
  }

  private void saveCache(String file) {
    startSaver(file, currentCache);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    localBroadcastManager.sendBroadcast(
      new Intent()
        .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.ALREADY_IN_CACHE")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI", fromUri)
        .putExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH", toPath)
    );
  }

  /**
   * Handles two flows told apart by the MERGE_AND_DELETE extra: an ordinary load of the current
   * file, and a merge request started by mergeAndDelete.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
        if (file != null && file.length() > 0) {
          if (intent.getBooleanExtra(
            "com.dormeria.djpliscobainmantan.extra.MERGE_AND_DELETE", false
          )) {
            // A merge reports LOADED only when mergeCache found a registered map for the file.
            if (AudioCacheService.this.mergeCache(file)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(file);
            }
          }
          else if (file.equals(currentFileName)) {
            switchCache(file, true);
            if (file.equals(nextFileName))
              nextFileName = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(file);
            loadingFileName = "";
          }
        }
      }
      else if ("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
        // Cancellations for any file other than the one being loaded are ignored.
        if (file != null && file.equals(loadingFileName)) {
          broadcastCancelled(file);
          loadingFileName = "";
        }
      }
      else if ("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
        // A missing file during a merge sets the not-found flag so mergeAndDelete stops asking for
        // it; a missing file in an ordinary load is reported as an error.
        if (intent.getBooleanExtra(
          "com.dormeria.djpliscobainmantan.extra.MERGE_AND_DELETE", false
        ))
          AudioCacheService.markNotFound(AudioCacheService.this, file);
        else if (file != null && file.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
      else if ("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
        // Errors in the merge flow are dropped without a broadcast; only errors for the file being
        // loaded are reported.
        if (!intent.getBooleanExtra(
          "com.dormeria.djpliscobainmantan.extra.MERGE_AND_DELETE", false
        ) && file != null && file.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Routes downloader broadcasts; AUDIO_CACHE_FILENAME carries the cache file name that download
   * put into the request, and events are handled when it matches the current file or when the
   * current map already holds the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.AUDIO_CACHE_FILENAME");
      // Computed once per broadcast from the cache name the download was started for, before any
      // branch runs.
      boolean currentFile = file != null && file.equals(currentFileName);
      if ("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (
            currentFile || currentCache.contains(fromUri)
          ) {
            String toPath = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH");
            // Marks the item and records the URI as pending, which also covers downloads that were
            // started by another caller.
            currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            addPendingDownload(fromUri);
            localBroadcastManager.sendBroadcast(
              new Intent()
                .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI", fromUri)
                .putExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH", toPath)
            );
          }
        }
      }
      if ("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (
            currentFile || currentCache.contains(fromUri)
          ) {
            String toPath = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH");
            // Both the downloaded flag and the status are set, so getCacheItem reflects the
            // finished download.
            currentCache.setDownloaded(fromUri, true);
            currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            // The caller's PendingIntent is fired only when autoplay was requested; a cancelled
            // PendingIntent is ignored.
            if (intent.getBooleanExtra("com.dormeria.djpliscobainmantan.extra.AUTOPLAY", false)) {
              PendingIntent pending = intent.getParcelableExtra(
                "com.dormeria.djpliscobainmantan.extra.AUTOPLAY_INTENT"
              );
              if (pending != null) {
                try {
                  pending.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Must be read before the URI is removed below, since the removal would make isPending
            // false.
            boolean stopForeground = currentFile || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            // When this was the last active download, a due save is started and the foreground
            // notification is removed.
            if (stopForeground) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download made for another cache file is passed to AudioCacheUpdater so that file
          // records it; when the current map also holds the URI, both the current map and the
          // updater are updated.
          if (!currentFile) {
            String toPath = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH");
            AudioCacheService.this.updateDownloaded(
              intent, file, fromUri, toPath
            );
          }
        }
      }
      else if ("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (
            currentFile || currentCache.contains(fromUri)
          ) {
            long done = intent.getLongExtra(
              "com.dormeria.djpliscobainmantan.extra.PROGRESS_BYTES", 0
            );
            long total = intent.getLongExtra("com.dormeria.djpliscobainmantan.extra.TOTAL_BYTES", 0);
            String name = "";
            String path = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH");
            // Shows only the last path segment, split on '/' or else '\'; "/data/music/song.mp3"
            // gives "song.mp3", and a path with neither separator is shown whole.
            if (path != null) {
              name = path;
              int delim = name.lastIndexOf('/');
              if (delim < 0)
                delim = name.lastIndexOf('\\');
              if (delim >= 0)
                name = name.substring(delim + 1);
            }
            // The long byte counts are cast to int for setProgress.
            Notification notification = AudioCacheService.this
              .getNotificationBuilder()
                .setContentText(name)
                .setProgress((int) total, (int) done, false)
                .build();
            // Uses the same id as startForeground, so the foreground notification is updated in
            // place.
            notificationManager.notify(
              R.id.audio_download_notification, notification
            );
          }
        }
      }
      else if ("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (
            currentFile || currentCache.contains(fromUri)
          ) {
            // Pending bookkeeping and the counter change only for downloads of the current file or
            // those this service recorded as pending.
            currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            if (currentFile || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (
            currentFile || currentCache.contains(fromUri)
          ) {
            // A non-empty ERROR_MESSAGE is forwarded with the URI as FILE; without one a generic
            // ERROR with an empty FILE is sent.
            currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
            String message = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              localBroadcastManager.sendBroadcast(
                new Intent()
                  .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.ERROR")
                  .addCategory(Intent.CATEGORY_DEFAULT)
                  .putExtra("com.dormeria.djpliscobainmantan.extra.ERROR_MESSAGE", message)
                  .putExtra("com.dormeria.djpliscobainmantan.extra.FILE", fromUri)
              );
            }
            else
              broadcastError();
            if (currentFile || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Channel id "audio_cache" matches the channel that onCreate creates on Android O and later; the
   * builder is created once and shared by download and PROGRESS handling.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(), "audio_cache"
      )
      .setContentTitle(getString(R.string.status_downloading))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
      .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Acts only on broadcasts for savingFileName; each outcome clears it and then starts the load
   * that was queued in nextFileName.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.SAVED".equals(
        action)
      ) {
        String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
        if (file != null && file.equals(savingFileName)) {
          // Stamping lastSaveTime makes isChanged false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          localBroadcastManager.sendBroadcast(
            new Intent()
              .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.SAVED")
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", file)
          );
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            loadCache(nextFileName);
            nextFileName = "";
          }
        }
      }
      else if ("com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
        if (file != null && file.equals(savingFileName)) {
          broadcastCancelled(file);
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            loadCache(nextFileName);
            nextFileName = "";
          }
        }
      }
      else if ("com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
        if (file != null && file.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            loadCache(nextFileName);
            nextFileName = "";
          }
        }
      }
    }
  }

  /**
   * Answers from AudioCacheUpdater are keyed by the URI in KEY, which updateDownloaded put there.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.PATH");
          if (intent.getBooleanExtra("com.dormeria.djpliscobainmantan.extra.AUTOPLAY", false)) {
            PendingIntent pending = intent.getParcelableExtra(
              "com.dormeria.djpliscobainmantan.extra.AUTOPLAY_INTENT"
            );
            if (pending != null) {
              try {
                pending.send();
              }
              catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A pending URI gets the same bookkeeping as a finished download in the downloader
          // receiver; a URI that is not pending only gets the DOWNLOADED broadcast.
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
          else
            broadcastDownloaded(fromUri, toPath);
        }
      }
      else if ("com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancelled or failed update sends no AudioCache broadcast, but still releases the
        // pending entry and its share of the foreground counter.
        String key = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
      else if ("com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Starts AudioCacheLoader as an ordinary service, not a foreground one; a repeat request for the
   * file already loading is ignored until a loader broadcast clears loadingFileName.
   */
  final void loadCache(String file) {
    if (file != null && file.length() > 0
    && !file.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", file);
      loadingFileName = file;
      startService(intent);
      // A load started directly for the queued file removes it from the queue, so the saver
      // receiver does not load it twice.
      if (file.equals(nextFileName))
        nextFileName = "";
    }
  }

  /**
   * Both timestamps start at 0, so it is false until a change; with lastChangeTime 1000 and
   * lastSaveTime 900 it is true.
   */
  private boolean isChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * ArraySet stores each URI once, so a second add for the same URI changes nothing.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(fromUri);
  }

  final void broadcastCancelled(String file) {
    localBroadcastManager.sendBroadcast(
      new Intent()
        .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.CANCELLED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", file)
    );
  }

  final void broadcastDeleted(String file, String path) {
    localBroadcastManager.sendBroadcast(
      new Intent()
        .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.DELETED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI", file)
        .putExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH", path)
    );
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    localBroadcastManager.sendBroadcast(
      new Intent()
        .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.DOWNLOADED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI", fromUri)
        .putExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH", toPath)
    );
  }

  /**
   * Unlike broadcastErrorMessage, carries no message and an empty FILE extra.
   */
  final void broadcastError() {
    localBroadcastManager.sendBroadcast(
      new Intent()
        .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.ERROR")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FILE", "")
    );
  }

  final void broadcastErrorMessage(String file, String message) {
    localBroadcastManager.sendBroadcast(
      new Intent()
        .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.ERROR")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.ERROR_MESSAGE", message)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FILE", file)
    );
  }

  final void broadcastLoaded(String file) {
    localBroadcastManager.sendBroadcast(
      new Intent()
        .setAction("com.dormeria.djpliscobainmantan.AudioCache.broadcast.LOADED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", file)
    );
  }

  /**
   * Null-safe for both the set and the URI.
   */
  final boolean isPending(String fromUri) {
    return pendingDownloads != null && fromUri != null
      && pendingDownloads.contains(fromUri);
  }

  /**
   * Needs a non-empty cache name, URI and path; it copies every extra of the downloader broadcast,
   * including the autoplay ones, then sets the cache name, KEY and PATH that the updater receiver
   * reads back.
   */
  final void updateDownloaded(
    final Intent intent,
    final String file,
    final String fromUri,
    final String toPath
  ) {
    if (
      file != null && !file.isEmpty() && fromUri != null
        && !fromUri.isEmpty()
        && toPath != null && !toPath.isEmpty()
    ) {
      Intent updateIntent = new Intent(
        "com.dormeria.djpliscobainmantan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
        AudioCacheUpdater.class
      );
      if (intent != null)
        updateIntent.putExtras(intent.getExtras());
      updateIntent.putExtra("com.dormeria.djpliscobainmantan.extra.AUDIO_CACHE_FILENAME", file);
      updateIntent.putExtra("com.dormeria.djpliscobainmantan.extra.KEY", fromUri);
      updateIntent.putExtra("com.dormeria.djpliscobainmantan.extra.PATH", toPath);
      ContextCompat.startForegroundService(this, updateIntent);
    }
  }

  // Takes over a loaded cache file as the current cache and deletes the file.
  final boolean mergeCache(String file) {
    boolean merged = false;
    if (file != null && file.length() > 0) {
      if (!file.equals(currentFileName)) {
        AudioCacheMap another = AudioCacheService.getCache(file);
        if (another != null) {
          merged = true;
          another.deleteListener = deleteListener;
          another.statusListener = statusListener;
          // The old current map is merged into the loaded one, which then becomes current and is
          // registered under the current file's name, so that name now finds the merged map.
          if (another != currentCache && currentCache != null)
            another.mergeFrom(currentCache);
          currentCache = another;
          AudioCacheService.registerCache(currentFileName, currentCache);
          // getFileStreamPath resolves the name in the app's private files directory; deletion
          // runs as a FileDeleteTask, and a failure is reported with the path as FILE.
          File mergedFile = getFileStreamPath(file);
          String mergedPath = mergedFile.getAbsolutePath();
          if (mergedFile.exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onComplete(boolean deleted) {
                if (!deleted)
                  broadcastErrorMessage(
                    mergedPath, getString(R.string.unable_to_delete_file, mergedPath)
                  );
              }
            }).execute(mergedPath);
          // Setting the flag and dropping the registry entry keep the same file from being merged
          // again.
          markNotFound(AudioCacheService.this, file);
          if (file != null && file.length() > 0 && caches != null)
            caches.remove(file);
        }
      }
    }
    return merged;
  }

  /**
   * These setters forward to the current map and do nothing after onDestroy has nulled it.
   */
  public final void setStatus(String file, CacheItem.Status status) {
    if (currentCache != null)
      currentCache.setStatus(file, status);
  }

  public final void setDownloaded(String file, boolean downloaded) {
    if (currentCache != null)
      currentCache.setDownloaded(file, downloaded);
  }

  public final void setProgress(String file, int progress) {
    if (currentCache != null)
      currentCache.setProgress(file, progress);
  }

  public final void setProgressAndStatus(String file, int progress, CacheItem.Status status) {
    if (currentCache != null)
      currentCache.setProgressAndStatus(file, progress, status);
  }

  /**
   * The key must be non-null; a flagged key or the current file is skipped, and otherwise the
   * loader's answer comes back to the loader receiver, which calls mergeCache.
   */
  public final void mergeAndDelete(String key) {
    if (key.length() > 0) {
      boolean notFound = false;
      SharedPreferences prefs = getSharedPreferences(
        "AudioCacheService", MODE_PRIVATE
      );
      if (prefs != null)
        notFound = prefs.getBoolean("notfound_" + key, false);
      if (!notFound && !key.equals( currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dormeria.djpliscobainmantan.extra.FILENAME", key);
        intent.putExtra("com.dormeria.djpliscobainmantan.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * The file must be non-null and empty names are ignored. The same name does nothing; with no
   * current name yet, the initial map is merged into the new file's map. Otherwise the old map is
   * registered and saved under its old name before switching without merging, so moving from "a"
   * to "b" saves "a" and then loads or reuses "b".
   */
  public final void setCurrentFile(final String file) {
    if (file.length() > 0) {
      if (currentCache != null) {
        if (file.equals(currentFileName))
          return;
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchCache(file, true);
          return;
        }
        AudioCacheService.registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
      }
      switchCache(file, false);
    }
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present (marked
   * READY and broadcast as ALREADY_IN_CACHE), or a download was started; it returns false with no
   * network, after onDestroy, or for a null or empty URI.
   */
  public final boolean download(
    final String fromUri,
    final boolean overwrite,
    final boolean autoplay,
    final PendingIntent autoplayIntent
  ) {
    if (isPending(fromUri))
      return true;
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      // A cached entry whose file is gone falls through to a fresh download, as does any call with
      // overwrite set.
      if (!overwrite && currentCache.isCached(fromUri)) {
        String toPath = currentCache.getPath(fromUri);
        if (new File(toPath).exists()) {
          currentCache.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, toPath);
          return true;
        }
      }
      if (NetworkUtil.isAvailable()) {
        // The foreground counter is raised here, and each DOWNLOADED, CANCELLED or ERROR broadcast
        // for a pending URI lowers it again.
        showForegroundNotification(
          getNotificationBuilder().setContentText("").build()
        );
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

        File cacheDirectory = new File(currentCache.getDirectory());
        // The result of mkdirs is not checked; a directory that cannot be made surfaces as a
        // downloader error.
        cacheDirectory.mkdirs();

        // A new file name is assigned before getPath is read for TO_PATH, so the path sent always
        // uses the new name.
        currentCache.setFileName(fromUri, currentCache.createFileName(fromUri));

        Intent downloadIntent = new Intent(
          AudioCacheService.this,
          FileDownloader.class
        );
        downloadIntent.putExtra(
          "com.dormeria.djpliscobainmantan.extra.FROM_URI", fromUri
        );
        downloadIntent.putExtra(
          "com.dormeria.djpliscobainmantan.extra.TO_PATH", currentCache.getPath(fromUri)
        );
        downloadIntent.putExtra(
          "com.dormeria.djpliscobainmantan.extra.ACCEPT_HEADER", "audio/*"
        );
        downloadIntent.putExtra(
          "com.dormeria.djpliscobainmantan.extra.AUTOPLAY", autoplay
        );
        // Lets the downloader receiver tell whether the result belongs to the current file or must
        // go through the updater.
        downloadIntent.putExtra(
          "com.dormeria.djpliscobainmantan.extra.AUDIO_CACHE_FILENAME", currentFileName
        );
        downloadIntent.putExtra("com.dormeria.djpliscobainmantan.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          downloadIntent.putExtra(
            "com.dormeria.djpliscobainmantan.extra.AUTOPLAY_INTENT", autoplayIntent
          );
        downloadIntent.putExtra(
          "com.dormeria.djpliscobainmantan.extra.OVERWRITE", false
        );
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
          "com.dormeria.djpliscobainmantan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes
        );
        startService(downloadIntent);
        // Recorded as pending only after the downloader is started, so the early isPending check
        // lets a repeat call return true without starting a second download.
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  public final String getCacheDirectory() {
    return currentCache != null ? currentCache.getDirectory() : "";
  }

  public final boolean downloadFile(final String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled; the CANCELLED broadcast that follows does the
   * pending and counter bookkeeping.
   */
  public final void cancelDownload(final String fromUri) {
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.Status status = currentCache.getStatus(fromUri);
      if (status == CacheItem.Status.QUEUED
      || status == CacheItem.Status.DOWNLOADING) {
        Intent intent = new Intent(
          "com.dormeria.djpliscobainmantan.FileDownloader.action.CANCEL",
          null, getApplicationContext(), FileDownloader.class
        );
        intent.putExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormeria.djpliscobainmantan.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.dormeria.djpliscobainmantan.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Returns true for any cached entry, even while the delete still runs or later fails; a missing
   * file resets the item without a DELETED broadcast, and an empty path changes nothing.
   */
  public final boolean deleteCache(final String file) {
    if (currentCache != null && file != null && file.length() > 0) {
      if (currentCache.isCached(file)) {
        final String path = currentCache.getPath(file);
        if (path != null && path.length() > 0) {
          if (new File(path).exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onComplete(final boolean deleted) {
                if (deleted ) {
                  currentCache.setDownloaded(file, false);
                  currentCache.setStatus(file, CacheItem.Status.READY);
                  broadcastDeleted(file, path);
                }
                else
                  broadcastErrorMessage(
                    file, getString(R.string.unable_to_delete_file, path)
                  );
              }
            }).execute(path);
          else {
            currentCache.setDownloaded(file, false);
            currentCache.setStatus(file, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  public final CacheItem getCacheItem(String file) {
    // Return neutral defaults such as CacheItem.empty(), false or "" after onDestroy has nulled
    // the current map.
    return currentCache != null ? currentCache.getItem(file) : CacheItem.empty();
  }

  public final boolean isDownloaded(String file) {
    return currentCache != null ? currentCache.contains(file) : false;
  }

  public final boolean isInCache(String file) {
    return currentCache != null ? currentCache.isCached(file) : false;
  }

  public final String getCachePath(String file) {
    return currentCache != null ? currentCache.getPath(file) : "";
  }

  public final String getCacheName(String file) {
    return currentCache != null ? currentCache.getFileName(file) : "";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Every bind gets a new LocalBinder around this instance.
    return new LocalBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)
      getSystemService(NOTIFICATION_SERVICE);
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    ) {
      // A low-importance channel with no badge, lights or vibration, hidden on the lock screen,
      // for the download progress notification.
      NotificationChannel channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility(
        Notification.VISIBILITY_SECRET
      );
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(
        channel
      );
    }

    // The shared empty instance must not be used as the working cache.
    if (currentCache == null
    || currentCache == AudioCacheMap.EMPTY)
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    // Attaches the status listener that the field initializer could not pass, since it is declared
    // after currentCache.
    currentCache.statusListener = statusListener;

    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.dormeria.djpliscobainmantan.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(
        fileDownloaderReceiver, filter
      );
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.dormeria.djpliscobainmantan.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // The name fields are reset to "" when each receiver registers, so the later equals checks
      // do not meet null.
      savingFileName = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.dormeria.djpliscobainmantan.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.dormeria.djpliscobainmantan.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first so no broadcast reaches the service during teardown.
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // A due save is started before the map is detached; currentCache is then nulled so later API
    // calls do nothing.
    saveIfChanged();
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent and its action must be non-null. START and SET_ITEM only start the service;
    // START_NOT_STICKY means the system does not restart it after it is killed.
    String action = intent.getAction();
    if (action.equals("com.dormeria.djpliscobainmantan.AudioCache.action.START"))
      ;
    else if (action.equals("com.dormeria.djpliscobainmantan.AudioCache.action.SAVE_CACHE")) {
      String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
      // An empty FILENAME falls back to the current file; with ONLY_IF_CHANGED set, the save runs
      // only if isChanged is true.
      if ((file == null || file.length() == 0)
      && currentFileName != null && currentFileName.length() > 0)
        file = currentFileName;
      if (!intent.getBooleanExtra("com.dormeria.djpliscobainmantan.extra.ONLY_IF_CHANGED", false)
      || isChanged())
        saveCache(file);
    }
    else if (action.equals("com.dormeria.djpliscobainmantan.AudioCache.action.LOAD_CACHE")) {
      String file = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FILENAME");
      if ((file == null || file.length() == 0)
      && currentFileName != null && currentFileName.length() > 0)
        file = currentFileName;
      loadCache(file);
    }
    else if (action.equals("com.dormeria.djpliscobainmantan.AudioCache.action.SET_ITEM"))
      ;
    else if (action.equals("com.dormeria.djpliscobainmantan.AudioCache.action.DOWNLOAD")) {
      // The download result is dropped; progress and outcome arrive later as broadcasts.
      download(
        intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI"),
        intent.getBooleanExtra("com.dormeria.djpliscobainmantan.extra.OVERWRITE", false),
        intent.getBooleanExtra("com.dormeria.djpliscobainmantan.extra.AUTOPLAY", false),
        intent.getParcelableExtra("com.dormeria.djpliscobainmantan.extra.AUTOPLAY_INTENT")
      );
    }
    else if (action.equals("com.dormeria.djpliscobainmantan.AudioCache.action.DELETE"))
      deleteCache(intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI"));
    return START_NOT_STICKY;
  }
}
