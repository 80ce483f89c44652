/*
 * Mutable record of one cached download, which starts with an empty name, not downloaded, zero
 * progress and READY. copy makes an independent record with the same four values, which
 * AudioCacheMap hands out instead of its stored one.
 */
package com.dormeria.djpliscobainmantan;

public class CacheItem {

  public enum Status {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String fileName = "";
  public boolean downloaded;
  public int progress;
  public Status status = Status.READY;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.fileName = fileName;
    item.downloaded = downloaded;
    item.progress = progress;
    item.status = status;
    return item;
  }
}
