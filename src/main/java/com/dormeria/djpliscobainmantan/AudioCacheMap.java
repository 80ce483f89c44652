/*
 * Keeps one download record per URI (file name, downloaded flag, progress, status) in an
 * access-ordered LinkedHashMap capped at maxSize. When an item is evicted, its file in the public
 * Music subfolder is deleted and the delete listener is told. Public accessors take the map's
 * monitor, while status changes go to statusListener outside it. write and read store and restore
 * the map in one binary layout, and mergeFrom copies another map's entries in.
 */
package com.dormeria.djpliscobainmantan;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Cached items by URI, least recently used dropped first past maxSize.
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String file, String path, boolean deleted);
  }

  /**
   * A capacity of zero makes removeEldestEntry evict every insertion at once, so this map stays
   * empty.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Each call site reads this into a local before the null check, so a reassignment between check
   * and call cannot leave it null.
   */
  StatusListener statusListener;
  DeleteListener deleteListener;

  private final int maxSize;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
    // Access order true makes get and put move an entry to the end, so the eldest entry is the one
    // touched least recently.
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // This runs after each insertion: with maxSize 2, putting a third URI makes size 3 > 2 and
        // evicts the least recently used entry.
        boolean drop = size() > AudioCacheMap.this.maxSize;
        if (drop)
          dropped(eldest.getKey(), eldest.getValue());
        return drop;
      }
    };
  }

  private void dropped(String uri, CacheItem item) {
    // An item without a file name has nothing on disk, so it is dropped without a delete or a
    // listener call.
    if (item.fileName.length() > 0) {
      String path = pathOf(item);
      File file = new File(path);
      // A file that is already gone counts as deleted.
      boolean deleted = !file.exists() || file.delete();
      DeleteListener listener = deleteListener;
      if (listener != null)
        listener.onDeleted(uri, path, deleted);
    }
  }

  /**
   * Creates a blank record on first touch, so a setter called with an unknown URI adds it and may
   * evict another entry.
   */
  private CacheItem obtain(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  private void statusChanged(String uri, CacheItem.Status status) {
    StatusListener listener = statusListener;
    if (listener != null)
      listener.onStatusChanged(uri, status);
  }

  public synchronized boolean contains(String uri) {
    return items.containsKey(uri);
  }

  public synchronized boolean isCached(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.downloaded;
  }

  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    // Returns a copy, so callers cannot change the stored record outside the lock.
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized CacheItem.Status getStatus(String uri) {
    CacheItem item = items.get(uri);
    // An unknown URI reports READY, the same as a blank record.
    return item != null ? item.status : CacheItem.Status.READY;
  }

  public void setStatus(String uri, CacheItem.Status status) {
    setProgressAndStatus(uri, -1, status);
  }

  public synchronized void setDownloaded(String uri, boolean downloaded) {
    obtain(uri).downloaded = downloaded;
  }

  public synchronized void setProgress(String uri, int progress) {
    obtain(uri).progress = progress;
  }

  // A negative progress leaves the progress as it is.
  public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
    // The listener is called after the synchronized block ends, so it does not run while this
    // map's monitor is held.
    boolean changed;
    synchronized (this) {
      CacheItem item = obtain(uri);
      if (progress >= 0)
        item.progress = progress;
      // Only a real status change is reported; a progress update with the same status stays quiet.
      changed = item.status != status;
      item.status = status;
    }
    if (changed)
      statusChanged(uri, status);
  }

  public String getDirectory() {
    return new File(
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
      "djpliscobainmantan"
    ).getPath();
  }

  // The URI's last path segment, made unique among the other items' file names.
  public synchronized String createFileName(String uri) {
    String name = uri == null ? "" : uri.replaceAll("[?#].*$", "");
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() == 0 || name.startsWith("."))
      name = "audio" + name;
    int dot = name.lastIndexOf('.');
    String stem = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    List<String> taken = new ArrayList<String>();
    // The URI's own record is skipped, so an item that is named again can keep its current name.
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
      if (!entry.getKey().equals(uri))
        taken.add(entry.getValue().fileName);
    // If other items hold track.mp3 and track-1.mp3, the loop tries track-1.mp3 and then settles
    // on track-2.mp3.
    for (int i = 1; taken.contains(name); ++i)
      name = stem + "-" + i + extension;
    return name;
  }

  public synchronized void setFileName(String uri, String fileName) {
    obtain(uri).fileName = fileName != null ? fileName : "";
  }

  public synchronized String getFileName(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.fileName : "";
  }

  private String pathOf(CacheItem item) {
    return getDirectory() + "/" + item.fileName;
  }

  // Directory + "/" + file name, or "" while the item has no file name.
  public synchronized String getPath(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.fileName.length() > 0 ? pathOf(item) : "";
  }

  // Takes the other map's items this one lacks.
  public void mergeFrom(AudioCacheMap other) {
    // A null map or this map itself leaves everything unchanged.
    if (other == null || other == this)
      return;
    // Copies are taken under the other map's lock and inserted afterwards under this lock, so the
    // two monitors are never held at the same time.
    LinkedHashMap<String, CacheItem> taken = new LinkedHashMap<String, CacheItem>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        taken.put(entry.getKey(), entry.getValue().copy());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : taken.entrySet())
        if (!items.containsKey(entry.getKey()))
          items.put(entry.getKey(), entry.getValue());
    }
  }

  // On disk: count, then per item uri, file name, downloaded, progress, status name.
  public synchronized void write(File file) throws IOException {
    // The data goes to a .part file that is renamed over the target only after it is fully written
    // and closed.
    File part = new File(file.getPath() + ".part");
    DataOutputStream out = new DataOutputStream(
      new BufferedOutputStream(new FileOutputStream(part))
    );
    try {
      // writeUTF throws for strings longer than 65535 encoded bytes, which aborts the write before
      // the rename.
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.fileName);
        out.writeBoolean(item.downloaded);
        out.writeInt(item.progress);
        // Status is stored by its enum name, so renaming a constant makes read reject older files.
        out.writeUTF(item.status.name());
      }
    }
    finally {
      out.close();
    }
    // If the rename fails, the .part file stays behind and the caller gets an IOException.
    if (!part.renameTo(file))
      throw new IOException("Unable to write " + file);
  }

  public void read(File file) throws IOException {
    DataInputStream in = new DataInputStream(
      new BufferedInputStream(new FileInputStream(file))
    );
    try {
      // Entries go in through put in file order, so a file with more entries than maxSize keeps
      // only the last ones and deletes the earlier ones' files. A count of zero or less reads
      // nothing.
      for (int count = in.readInt(); count > 0; --count) {
        String uri = in.readUTF();
        CacheItem item = new CacheItem();
        item.fileName = in.readUTF();
        item.downloaded = in.readBoolean();
        item.progress = in.readInt();
        // valueOf throws IllegalArgumentException for an unknown name, and the catch below
        // rethrows it as an IOException.
        item.status = CacheItem.Status.valueOf(in.readUTF());
        // The lock is taken per entry, not for the whole read, so other threads can see a partly
        // loaded map.
        synchronized (this) {
          items.put(uri, item);
        }
      }
    }
    catch (IllegalArgumentException e) {
      throw new IOException("Bad cache file " + file, e);
    }
    finally {
      in.close();
    }
  }
}
