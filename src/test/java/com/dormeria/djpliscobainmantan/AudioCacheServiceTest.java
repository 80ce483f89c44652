/*
 * Drives AudioCacheService and the intent services it starts against a local HTTP server under
 * Robolectric, checking files on disk, local broadcasts, notifications and cache state. Each test
 * begins with a fresh broadcast manager and cache registry, a started AudioCacheService and a
 * server that sends a 200,000-byte body. Background services are run by hand through run(), which
 * handles the intent and then drains the main looper so their broadcasts reach the recording
 * receiver. heard() finds the newest broadcast of an action, and started() pops started services
 * until one of the wanted class.
 */
package com.dormeria.djpliscobainmantan;

import static com.dormeria.djpliscobainmantan.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * instrumentedPackages lets Robolectric apply the Online shadow to NetworkUtil, which is app code
 * rather than part of Android.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.Online.class, instrumentedPackages = "com.dormeria.djpliscobainmantan.NetworkUtil")
public class AudioCacheServiceTest {
  // Downloads need a network interface; the host may have none.
  @Implements(NetworkUtil.class)
  public static class Online {
    /**
     * A test sets this to make every isAvailable call report no network; tearDown sets it back.
     */
    static boolean down;

    @Implementation
    public static boolean isAvailable() {
      return !down;
    }
  }

  static final String X = "com.dormeria.djpliscobainmantan.";
  final Application app = RuntimeEnvironment.getApplication();
  final byte[] body = new byte[200_000];
  /**
   * Requests per path name, counted on the server's thread, hence the concurrent map.
   */
  final Map<String, Integer> hits = new ConcurrentHashMap<>();
  final List<Intent> heard = new ArrayList<>();
  /**
   * Run by the server after the first 1000 bytes; volatile because the server thread reads what
   * the test thread sets.
   */
  volatile Runnable midway;
  Notification shown;
  HttpServer server;
  AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // Clearing these statics keeps receivers and caches left by an earlier test out of this one.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    // Async tasks run inline on the calling thread, so their effects are in place when the call
    // returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String name = ex.getRequestURI().getPath().substring(1);
      hits.merge(name, 1, Integer::sum);
      boolean ok = !name.startsWith("missing") && "audio/*".equals(ex.getRequestHeaders().getFirst("Accept"));
      ex.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
      try (OutputStream out = ex.getResponseBody()) {
        if (ok) {
          // The body goes out in two writes with a flush between, so midway runs once the client
          // has been sent 1000 of the 200,000 bytes.
          out.write(body, 0, 1000);
          out.flush();
          if (midway != null) midway.run();
          out.write(body, 1000, body.length - 1000);
        }
      } catch (IOException e) {
      }
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" "))
      filter.addAction(X + "AudioCache.broadcast." + a);
    filter.addAction(X + "FileDownloader.broadcast.DOWNLOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent);
        // Heard before the service's receiver, which ends the foreground and its notification.
        if (intent.getAction().startsWith(X + "FileDownloader"))
          shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
      }
    }, filter);
    service = Robolectric.buildService(AudioCacheService.class, new Intent(X + "AudioCache.action.START"))
        .create().startCommand(0, 1).get();
  }

  @After
  public void tearDown() {
    Online.down = false;
    server.stop(0);
  }

  String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  Intent heard(String action) {
    // Draining the main looper first delivers broadcasts still posted; searching from the end
    // makes the newest match win.
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = heard.size() - 1; i >= 0; --i)
      if (heard.get(i).getAction().equals(X + "AudioCache.broadcast." + action)) return heard.get(i);
    return null;
  }

  String extra(String action, String key) {
    return heard(action).getStringExtra(X + "extra." + key);
  }

  Intent started(Class<?> cls) {
    Intent i;
    // Skips started services of other classes; the assertion fails if the queue runs out first.
    do i = shadowOf(app).getNextStartedService();
    while (i != null && !i.getComponent().getClassName().equals(cls.getName()));
    assertNotNull(cls.getSimpleName() + " not started", i);
    return i;
  }

  <T extends IntentService> T run(Class<T> cls, Intent intent) {
    // Handles the intent synchronously, then drains the main looper so the service's broadcasts
    // are heard.
    T s = Robolectric.buildIntentService(cls, intent).create().handleIntent().get();
    shadowOf(Looper.getMainLooper()).idle();
    return s;
  }

  void command(String action, String key, String value) {
    service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + key, value), 0, 2);
  }

  Intent queue(String name) {
    command("DOWNLOAD", "FROM_URI", url(name));
    // The service answers DOWNLOAD by starting FileDownloader; the caller decides whether and when
    // that intent runs.
    return started(FileDownloader.class);
  }

  String download(String name) {
    run(FileDownloader.class, queue(name));
    return service.getCachePath(url(name));
  }

  @Test
  public void downloadFetchesNotifiesAutoplaysAndSaves() throws IOException {
    service.setCurrentFile("one");
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url("a.mp3"))
        .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 2);
    run(FileDownloader.class, started(FileDownloader.class));
    String path = service.getCachePath(url("a.mp3"));
    assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    assertEquals(path, extra("DOWNLOADING", "TO_PATH"));
    assertEquals(path, extra("DOWNLOADED", "TO_PATH"));
    // shown was captured while the downloader's broadcast was being received, before the
    // foreground notification ended, so its progress equals the whole body length.
    assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    // The autoplay PendingIntent was sent, recorded as the application's first broadcast.
    assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
    // The finished download started AudioCacheSaver, which runs in the foreground and writes the
    // cache to file one.
    AudioCacheSaver saver = run(AudioCacheSaver.class, started(AudioCacheSaver.class));
    assertTrue(shadowOf(saver).getLastForegroundNotificationId() > 0 && shadowOf(saver).isForegroundStopped());
    assertEquals("one", extra("SAVED", "FILENAME"));
    assertTrue(app.getFileStreamPath("one").exists());
  }

  @Test
  public void cachedUriIsNotFetchedAgain() {
    String path = download("a.mp3");
    // A second DOWNLOAD of a cached URI is answered at once with ALREADY_IN_CACHE and starts no
    // service.
    command("DOWNLOAD", "FROM_URI", url("a.mp3"));
    assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
    service.setDownloaded(url("a.mp3"), false);
    // With the downloaded flag cleared, the URI is queued again, yet the server still counts one
    // request for it.
    assertEquals(path, download("a.mp3"));
    assertTrue(service.isInCache(url("a.mp3")));
    assertEquals(1, (int) hits.get("a.mp3"));
  }

  @Test
  public void cancelStopsQueuedAndRunningDownloads() {
    Intent queued = queue("a.mp3");
    service.cancelDownload(url("a.mp3"));
    // Built without handling anything, so the cancel intent can be delivered first through
    // onStartCommand and the queued one handled afterwards.
    FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, queued).create().get();
    downloader.onStartCommand(started(FileDownloader.class), 0, 1);
    downloader.onHandleIntent(queued);
    Intent running = queue("b.mp3");
    service.cancelDownload(url("b.mp3"));
    Intent cancel = started(FileDownloader.class);
    // For b, the cancel arrives from the server thread after 1000 bytes, while the transfer is
    // under way.
    midway = () -> downloader.onStartCommand(cancel, 0, 2);
    downloader.onHandleIntent(running);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(hits.get("a.mp3"));
    assertEquals(1, (int) hits.get("b.mp3"));
    assertEquals(CANCELLED, service.getCacheItem(url("a.mp3")).status);
    assertEquals(CANCELLED, service.getCacheItem(url("b.mp3")).status);
    assertEquals(0, new File(service.getCacheDirectory()).list().length);
  }

  @Test
  public void httpErrorAndRefusedTypeEndInErrorWithMessage() {
    download("missing.mp3");
    assertTrue(extra("ERROR", "ERROR_MESSAGE").startsWith("HTTP 404"));
    // page.html is served with status 200 but a text/html type, which the downloader refuses.
    String path = download("page.html");
    assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));
    assertEquals(ERROR, service.getCacheItem(url("page.html")).status);
    assertFalse(new File(path).exists());
  }

  @Test
  public void deleteRemovesTheFileOrSaysWhyNot() {
    String path = download("a.mp3");
    Online.down = true; // a cached file is deleted offline too
    command("DELETE", "FROM_URI", url("a.mp3"));
    Online.down = false;
    assertEquals(path, extra("DELETED", "TO_PATH"));
    assertFalse(new File(path).exists() || service.isInCache(url("a.mp3")));
    String kept = download("b.mp3");
    // Putting a non-empty directory where the file was makes the deletion fail, and that is
    // reported with the unable_to_delete_file text.
    new File(kept).delete();
    new File(kept, "x").mkdirs();
    command("DELETE", "FROM_URI", url("b.mp3"));
    assertEquals(app.getString(R.string.unable_to_delete_file, kept), extra("ERROR", "ERROR_MESSAGE"));
  }

  @Test
  public void cacheIsSavedSwitchedLoadedAndMerged() {
    service.setCurrentFile("a");
    // Choosing a current file starts AudioCacheLoader; nothing has been saved as a yet, so this
    // load ends in an error broadcast.
    run(AudioCacheLoader.class, started(AudioCacheLoader.class));
    assertEquals("", extra("ERROR", "FILE"));
    service.setDownloaded(url("1"), true);
    command("SAVE_CACHE", "FILENAME", "");
    run(AudioCacheSaver.class, started(AudioCacheSaver.class));
    assertEquals("a", extra("SAVED", "FILENAME"));
    service.setCurrentFile("b");
    run(AudioCacheLoader.class, started(AudioCacheLoader.class));
    service.setDownloaded(url("2"), true);
    command("SAVE_CACHE", "FILENAME", "b");
    run(AudioCacheSaver.class, started(AudioCacheSaver.class));
    // With both registrations set to null, the reload of a holds URI 1 but not URI 2.
    AudioCacheService.registerCache("a", null);
    AudioCacheService.registerCache("b", null);
    service.setCurrentFile("a");
    run(AudioCacheLoader.class, started(AudioCacheLoader.class));
    assertTrue(service.isInCache(url("1")));
    assertFalse(service.isInCache(url("2")));
    // Merging b loads it, reports LOADED for b and deletes its file, leaving URIs 1 and 2 both in
    // the cache.
    service.mergeAndDelete("b");
    run(AudioCacheLoader.class, started(AudioCacheLoader.class));
    assertEquals("b", extra("LOADED", "FILENAME"));
    assertTrue(service.isInCache(url("1")) && service.isInCache(url("2")));
    assertFalse(app.getFileStreamPath("b").exists());
  }

  @Test
  public void downloadForAnotherCacheGoesThroughTheUpdater() throws IOException {
    service.setCurrentFile("a");
    Intent request = queue("a.mp3");
    // Switching the current cache while the download is queued sends its completion through
    // AudioCacheUpdater, which records it in the saved file a.
    service.setCurrentFile("b");
    run(FileDownloader.class, request);
    AudioCacheUpdater updater = run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));
    assertTrue(shadowOf(updater).getLastForegroundNotificationId() > 0);
    assertEquals(url("a.mp3"), extra("DOWNLOADED", "FROM_URI"));
    // A separate map reads file a back to check what the updater wrote.
    AudioCacheMap saved = new AudioCacheMap(9, null);
    saved.read(app.getFileStreamPath("a"));
    assertTrue(saved.isCached(url("a.mp3")));
    assertEquals(DOWNLOADED, saved.getStatus(url("a.mp3")));
    assertFalse(service.isInCache(url("a.mp3")));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void binderAnswersQueries() {
    // onBind returns a LocalBinder whose service is queried through its CacheApi interface.
    CacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    download("a.mp3");
    CacheItem item = api.getCacheItem(url("a.mp3"));
    assertTrue(item.downloaded && item.status == DOWNLOADED);
    assertTrue(api.isInCache(url("a.mp3")) && api.isDownloaded(url("a.mp3")));
    assertEquals("a.mp3", api.getCacheName(url("a.mp3")));
    assertEquals(api.getCacheDirectory() + "/a.mp3", api.getCachePath(url("a.mp3")));
    assertTrue(new File(api.getCachePath(url("a.mp3"))).exists());
    queue("sub/a.mp3");
    // A second URI ending in a.mp3 gets a-1.mp3, so cache names stay distinct.
    assertEquals("a-1.mp3", api.getCacheName(url("sub/a.mp3")));
    assertFalse(api.isInCache(url("b.mp3")) || api.isDownloaded(url("b.mp3")));
    assertEquals(READY, api.getCacheItem(url("b.mp3")).status);
  }

  @Test
  public void leastRecentlyUsedItemIsDroppedWithItsFile() throws IOException {
    List<String> told = new ArrayList<>();
    // Capacity 2; the listener records each dropped URI with whether its file was deleted.
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + " " + deleted));
    new File(map.getDirectory()).mkdirs();
    for (String uri : new String[] {"u1", "u2"}) {
      map.setFileName(uri, uri);
      new File(map.getPath(uri)).createNewFile();
    }
    String dropped = map.getPath("u2");
    // Reading u1 makes u2 the least recently used, so adding u3 drops u2 rather than u1.
    map.getItem("u1");
    map.setStatus("u3", QUEUED);
    assertEquals(List.of("u2 true"), told);
    assertFalse(new File(dropped).exists() || map.contains("u2"));
    assertTrue(map.contains("u1") && map.contains("u3"));
  }
}
