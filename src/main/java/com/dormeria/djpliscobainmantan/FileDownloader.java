/*
 * Downloads one URI to a file path per request on IntentService's single worker thread. The body
 * streams into a .part file, which is renamed onto the target. Cancel requests are recorded in
 * onStartCommand on the main thread, so they take effect while an earlier download is still
 * running; the worker checks them before connecting and after each read. Each outcome
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) is a local broadcast carrying all of the
 * request's extras.
 */
package com.dormeria.djpliscobainmantan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads a URI to a path; every answer carries the request's extras.
public class FileDownloader extends IntentService {

  // Cancel time by URI: requests made up to then are dropped.
  private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancels are recorded here, before IntentService queues the intent, because the worker may
    // still be busy with the download being cancelled. onHandleIntent later ignores the queued
    // cancel intent because it has an action.
    if (intent != null
    && "com.dormeria.djpliscobainmantan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String fromUri = intent.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI");
      if (fromUri != null)
        cancelled.put(fromUri, intent.getLongExtra(
          "com.dormeria.djpliscobainmantan.extra.TIMESTAMP", System.currentTimeMillis()
        ));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(String fromUri, long timestamp) {
    Long time = cancelled.get(fromUri);
    // A request is dropped when its timestamp is at or before the cancel time: a cancel at 1000
    // drops a request stamped 1000 but not one stamped 1001. Requests without a timestamp count as
    // 0, so any cancel for their URI drops them.
    return time != null && time >= timestamp;
  }

  private Intent answer(Intent request, String action) {
    // The action is built from the suffix, e.g. ERROR gives
    // com.dormeria.djpliscobainmantan.FileDownloader.broadcast.ERROR.
    return new Intent("com.dormeria.djpliscobainmantan.FileDownloader.broadcast." + action)
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtras(request);
  }

  private void send(Intent answer) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  private void sendProgress(Intent request, long done, long total) {
    send(answer(request, "PROGRESS")
      .putExtra("com.dormeria.djpliscobainmantan.extra.PROGRESS_BYTES", done)
      .putExtra("com.dormeria.djpliscobainmantan.extra.TOTAL_BYTES", total));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    // Download requests carry no action, so any intent with one, such as CANCEL, is skipped here.
    if (request == null || request.getAction() != null)
      return;
    String fromUri = request.getStringExtra("com.dormeria.djpliscobainmantan.extra.FROM_URI");
    String toPath = request.getStringExtra("com.dormeria.djpliscobainmantan.extra.TO_PATH");
    long timestamp = request.getLongExtra("com.dormeria.djpliscobainmantan.extra.TIMESTAMP", 0);
    if (fromUri == null || toPath == null) {
      send(answer(request, "ERROR").putExtra(
        "com.dormeria.djpliscobainmantan.extra.ERROR_MESSAGE", "No URI or path to download"
      ));
      return;
    }
    if (isCancelled(fromUri, timestamp)) {
      send(answer(request, "CANCELLED"));
      return;
    }
    File target = new File(toPath);
    // Without OVERWRITE, an existing target counts as already downloaded and no connection is
    // made.
    if (!request.getBooleanExtra("com.dormeria.djpliscobainmantan.extra.OVERWRITE", false)
    && target.exists()) {
      send(answer(request, "DOWNLOADED"));
      return;
    }
    send(answer(request, "DOWNLOADING"));
    String error = null;
    boolean done = false;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = request.getStringExtra("com.dormeria.djpliscobainmantan.extra.ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      String type = connection.getContentType();
      // Keeps only the lower-case media type, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg",
      // before it is matched against the refused list.
      type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
      List<String> refused = request.getStringArrayListExtra(
        "com.dormeria.djpliscobainmantan.extra.UNACCEPTABLE_MIME_TYPES"
      );
      // A code outside 200–299 is an error; the refused types are checked only after a successful
      // code.
      if (code < 200 || code >= 300)
        error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
      else if (refused != null && refused.contains(type))
        error = "Unacceptable content type " + type + ": " + fromUri;
      else
        done = copy(request, connection, target, fromUri, timestamp);
    }
    catch (IOException | RuntimeException e) {
      // Falls back to toString when an exception has no message, so the ERROR broadcast still
      // carries text.
      error = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    finally {
      if (connection != null)
        connection.disconnect();
    }
    if (error != null)
      send(answer(request, "ERROR").putExtra(
        "com.dormeria.djpliscobainmantan.extra.ERROR_MESSAGE", error
      ));
    else
      send(answer(request, done ? "DOWNLOADED" : "CANCELLED"));
  }

  // Writes the body beside the target, then moves it in; false when cancelled meanwhile.
  private boolean copy(
    Intent request, HttpURLConnection connection, File target, String fromUri, long timestamp
  ) throws IOException {
    // An unknown length (-1) counts as 0; progress reports then use the bytes done as the total.
    long total = Math.max(connection.getContentLengthLong(), 0);
    // Progress goes out about every 1% of a known length, but at most once per 64 KiB: a
    // 10,000,000-byte body reports every 100,000 bytes, and a 1 MiB body every 65,536.
    long step = Math.max(65536, total / 100);
    long done = 0;
    long reported = 0;
    File parent = target.getParentFile();
    if (parent != null)
      parent.mkdirs();
    File part = new File(target.getPath() + ".part");
    boolean finished = false;
    try (InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part)) {
      byte[] buffer = new byte[16384];
      int count;
      while ((count = in.read(buffer)) >= 0) {
        // The cancel check runs after each read of up to 16 KiB. Returning here closes the
        // streams, and the finally block then deletes the .part file.
        if (isCancelled(fromUri, timestamp))
          return false;
        out.write(buffer, 0, count);
        done += count;
        if (done - reported >= step) {
          reported = done;
          // The total is raised to done when the body outgrows the declared length.
          sendProgress(request, done, Math.max(total, done));
        }
      }
      finished = true;
    }
    finally {
      // finished is set only once the stream ends, so a cancel or an exception leaves no .part
      // file behind.
      if (!finished)
        part.delete();
    }
    // Sends one last report for the bytes since the previous one, so receivers see the full count.
    if (done != reported)
      sendProgress(request, done, Math.max(total, done));
    // The rename happens after the streams are closed, and a failure turns into an ERROR broadcast
    // through the caller's catch.
    if (!part.renameTo(target))
      throw new IOException("Unable to write " + target);
    return true;
  }
}
