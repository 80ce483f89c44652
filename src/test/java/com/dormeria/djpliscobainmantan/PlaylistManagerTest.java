/*
 * Runs the same action checks against two IntentService playlist managers whose static helpers
 * have different names. Each parameter row names the method that gives the action prefix, the
 * status reader and three boolean queries, all invoked by reflection. Actions are built as the
 * prefix plus "action." plus a name, with extras under the fixed EXTRA keys, and are handled
 * synchronously through Robolectric controllers. Broadcasts caught by a LocalBroadcastManager
 * receiver are reduced to their names. The current playlist is static state, so each test first
 * clears it and then sets it directly.
 */
package com.dormeria.djpliscobainmantan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Both playlist services, driven by their action intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Both services use the same extra-key prefix; only the action and broadcast prefix comes from
   * the service.
   */
  private static final String EXTRA = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.";

  @Parameters(name = "{0}")
  public static List<Object[]> services() {
    // The three query names are positional: the status test expects their answers in this order
    // for both services.
    return asList(
      new Object[] {Audioplayer_1610110469_fb3041a99b_PlaylistManager.class, "getPackagePrefix", "getStatus",
        asList("isLoading", "isExpanding", "isSaving")},
      new Object[] {Audioplayer_1610108741_098e9f1195_PlaylistManager.class, "getActionPrefix", "readStatus",
        asList("isLoadingOrExpanding", "isExpanding", "isSavingOrExpanding")});
  }

  private final Class<? extends IntentService> service;
  private final String prefix;
  private final String status;
  private final List<String> queries;
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();

  public PlaylistManagerTest(Class<? extends IntentService> service, String prefix, String status, List<String> queries)
      throws Exception {
    this.service = service;
    this.status = status;
    this.queries = queries;
    // Needs service to be set first, because call looks the method up on it.
    this.prefix = (String) call(prefix);
  }

  /** Calls one of the service's static methods by name. */
  private Object call(String name, Object... args) throws Exception {
    // Takes the first declared method with that name, whatever its parameters; inherited methods
    // are not searched, and the null receiver makes this a static call.
    for (Method method : service.getDeclaredMethods())
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    throw new NoSuchMethodException(name);
  }

  private Object status() throws Exception {
    return call(status, app);
  }

  private void setCurrent(Playlist playlist) throws Exception {
    call("setCurrentPlaylist", playlist);
  }

  @Before
  public void listen() throws Exception {
    IntentFilter filter = new IntentFilter();
    for (String action : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
      filter.addAction(prefix + "broadcast." + action);
    // An IntentFilter rejects any intent carrying a category the filter lacks, so adding this lets
    // broadcasts tagged with the default category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // Clears any playlist that a previous test left in the static state.
    setCurrent(null);
  }

  private IntentServiceController<? extends IntentService> build(String action, Object... extras) {
    Intent intent = new Intent(prefix + "action." + action, null, app, service);
    // Extras come as name, value pairs, and the value's type picks the putExtra overload: R.array
    // ids go in as int, 1L as long and true as boolean, while anything else must be a String or
    // the cast fails.
    for (int i = 0; i < extras.length; i += 2) {
      if (extras[i + 1] instanceof Integer)
        intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
      else if (extras[i + 1] instanceof Long)
        intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
      else if (extras[i + 1] instanceof Boolean)
        intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
      else
        intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
    }
    // create runs only onCreate; handle later processes the intent through handleIntent.
    return Robolectric.buildIntentService(service, intent).create();
  }

  /** Handles one action intent and answers the broadcasts it sent. */
  private List<String> handle(IntentServiceController<? extends IntentService> controller) {
    broadcasts.clear();
    controller.handleIntent();
    // Local broadcasts are delivered through the main looper, so idling is needed before
    // broadcasts holds them.
    Android.idle();
    List<String> actions = new ArrayList<>();
    for (Intent intent : broadcasts)
      actions.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
    return actions;
  }

  private List<String> handle(String action, Object... extras) {
    return handle(build(action, extras));
  }

  private List<String> expandBundled() {
    return handle("EXPAND", "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
      "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types,
      "FILENAME", "list", "SAVE_AFTER_EXPANDING", true);
  }

  /**
   * Each track part begins with a newline because the newline is its first joined element, so
   * splitting on newlines and taking index 0 leaves only the playlist's own fields; null fields
   * appear as the text "null".
   */
  private static String describe(Playlist playlist) {
    StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.name, playlist.description,
      playlist.artwork, playlist.author, playlist.category));
    for (AudioItem track : playlist.tracks)
      text.append(String.join("|", "\n", track.path, track.title, track.description, track.type));
    return text.toString();
  }

  @Test
  public void loadTellsFreshStaleMissingAndUnnamedFiles() throws Exception {
    Playlist playlist = Playlist.fromResources(app);
    playlist.tracks.add(new AudioItem("http://example.com/a.mp3", "A", "first", "audio"));
    setCurrent(playlist);
    assertEquals(asList("PLAYLIST_SAVED"), handle("SAVE", "FILENAME", "list"));
    setCurrent(null);

    assertEquals(asList("PLAYLIST_LOADED"), handle("LOAD", "FILENAME", "list"));
    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals("list", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
    assertEquals(playlist.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(describe(playlist), describe((Playlist) call("getCurrentPlaylist")));

    // Sleeps so the file is surely older than the 1 ms maximum age below; within the same
    // millisecond it could still count as fresh.
    Thread.sleep(5);
    assertEquals(asList("PLAYLIST_NOT_LOADED"), handle("LOAD", "FILENAME", "list", "MAX_AGE_MILLISECS", 1L));
    assertEquals(PlaylistStatus.STALE, status());
    assertEquals(asList("PLAYLIST_NOT_LOADED"), handle("LOAD", "FILENAME", "missing"));
    assertEquals(PlaylistStatus.NOT_FOUND, status());
    // A LOAD with no FILENAME extra counts as an error, not as a missing file.
    assertEquals(asList("ERROR"), handle("LOAD"));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
  }

  @Test
  public void expandBuildsTracksFromTheArraysAndSavesThem() throws Exception {
    assertEquals(asList("ERROR"), expandBundled());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

    Playlist source = Playlist.fromResources(app);
    setCurrent(source);
    // SAVE_AFTER_EXPANDING makes one action send both broadcasts, in this order.
    assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expandBundled());
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = (Playlist) call("getCurrentPlaylist");
    // Expanding keeps the playlist's own fields and only adds the three tracks built from the
    // arrays.
    assertEquals(describe(source), describe(expanded).split("\n")[0]);
    assertEquals(3, expanded.tracks.size());
    AudioItem radio = expanded.tracks.get(2);
    assertEquals("http://example.com/djpliscobainmantan/radio.pls|Live Radio|The live stream|playlist",
      String.join("|", radio.path, radio.title, radio.description, radio.type));

    setCurrent(null);
    assertEquals(asList("PLAYLIST_LOADED"), handle("LOAD", "FILENAME", "list"));
    assertEquals(describe(expanded), describe((Playlist) call("getCurrentPlaylist")));
  }

  @Test
  public void saveWithoutACurrentPlaylistFails() throws Exception {
    assertEquals(asList("ERROR"), handle("SAVE", "FILENAME", "list"));
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
  }

  @Test
  public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception {
    Intent cancel = new Intent(prefix + "action.CANCEL", null, app, service);
    IntentServiceController<? extends IntentService> load = build("LOAD", "FILENAME", "list");
    // The CANCEL intent goes in through onStartCommand before the queued LOAD is handled, so the
    // load runs already cancelled.
    load.get().onStartCommand(cancel, 0, 1);
    assertEquals(asList("ERROR"), handle(load));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

    setCurrent(Playlist.fromResources(app));
    IntentServiceController<? extends IntentService> expand = build("EXPAND", "FILENAME", "list");
    expand.get().onStartCommand(cancel, 0, 1);
    assertEquals("ERROR", handle(expand).get(0));
    assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void statusQueriesReadWhatTheServiceStored() throws Exception {
    List<String> seen = new ArrayList<>();
    // Runs after each preference write and records the stored status followed by yes or no for
    // each query, e.g. "EXPANDING yes yes yes".
    SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> {
      try {
        StringBuilder answers = new StringBuilder(status().toString());
        for (String query : queries)
          answers.append(call(query, app).equals(true) ? " yes" : " no");
        seen.add(answers.toString());
      } catch (Exception e) {
        // The listener cannot throw checked exceptions, so reflection failures are rethrown as
        // assertion errors.
        throw new AssertionError(e);
      }
    };
    // The preferences file is named by the prefix without its last character; the listener is kept
    // in a local variable because SharedPreferences holds listeners weakly.
    app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
      .registerOnSharedPreferenceChangeListener(listener);
    setCurrent(Playlist.fromResources(app));
    expandBundled();
    // Expects four writes during one expand and save; both services must answer yes to all three
    // queries while expanding, and yes only to the third while saving.
    assertEquals(asList("EXPANDING yes yes yes", "EXPANDED no no no", "SAVING no no yes", "SAVED no no no"), seen);
  }
}
