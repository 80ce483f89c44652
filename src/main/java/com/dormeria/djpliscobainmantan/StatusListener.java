/*
 * Callback taking a file and the CacheItem status it changed to.
 */
package com.dormeria.djpliscobainmantan;

public interface StatusListener {
  void onStatusChanged(String file, CacheItem.Status status);
}
