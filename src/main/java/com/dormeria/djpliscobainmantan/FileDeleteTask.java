/*
 * Deletes the given paths on AsyncTask's background thread, then tells the callback on the main
 * thread whether every deletion succeeded.
 */
package com.dormeria.djpliscobainmantan;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then reports on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onComplete(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths)
      deleted &= path != null && new File(path).delete();
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (callback != null)
      callback.onComplete(deleted);
  }
}
