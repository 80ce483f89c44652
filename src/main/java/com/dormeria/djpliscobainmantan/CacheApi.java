/*
 * Lists the cache operations offered to clients: status, progress and downloaded-flag updates by
 * file, downloads with overwrite and autoplay options, cancelling a download, deleting or merging
 * caches, choosing the current file, and lookups of an item's record, path and name and of the
 * cache directory.
 */
package com.dormeria.djpliscobainmantan;

import android.app.PendingIntent;

// The cache calls AudioCacheService offers a bound client.
public interface CacheApi {
  void setStatus(String file, CacheItem.Status status);
  void setDownloaded(String file, boolean downloaded);
  void setProgress(String file, int progress);
  void setProgressAndStatus(String file, int progress, CacheItem.Status status);
  void mergeAndDelete(String key);
  void setCurrentFile(String file);
  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
  String getCacheDirectory();
  boolean downloadFile(String fromUri);
  void cancelDownload(String fromUri);
  boolean deleteCache(String file);
  CacheItem getCacheItem(String file);
  boolean isDownloaded(String file);
  boolean isInCache(String file);
  String getCachePath(String file);
  String getCacheName(String file);
}
