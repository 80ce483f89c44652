/*
 * Runs the same tap and long-press checks against two ListActivity screens, each paired with a
 * function that picks the AudioItem field its info dialog should end with. Before every test, a
 * loopback HttpServer starts serving the served map, and a five-track playlist that points at it
 * is written under the screen's class name. The screen is then launched as the launcher would
 * launch it, and its started services run. Taps and long presses drive the screen, and Robolectric
 * shadows expose the AudioService that gets started, its foreground notification, toasts and
 * dialogs. The server is stopped after each test.
 */
package com.dormeria.djpliscobainmantan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Both player screens, launched with a saved playlist whose tracks a loopback server serves, then tapped. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return asList(
      new Object[] {Audioplayer_1610110469_fb3041a99b.class, (Function<AudioItem, String>) item -> item.description},
      new Object[] {Audioplayer_1610110845_0d935cad16.class, (Function<AudioItem, String>) item -> item.path});
  }

  private final Class<? extends ListActivity> type;
  private final Function<AudioItem, String> detail;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Maps a request path to a response body and is read by the server's handler; a path with no
   * entry gets a 404 with no body.
   */
  private final Map<String, String> served = new HashMap<>();
  private HttpServer server;
  private String base;
  private Playlist playlist;
  private ListActivity screen;

  public PlayerScreenTest(Class<? extends ListActivity> type, Function<AudioItem, String> detail) {
    this.type = type;
    this.detail = detail;
  }

  @Before
  public void launch() throws Exception {
    // Port 0 lets the system pick a free port, which is read back for base below.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String body = served.get(exchange.getRequestURI().getPath());
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      // A length of -1 tells HttpServer there is no body, so a missing path answers 404 with
      // nothing to read.
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    base = "http://localhost:" + server.getAddress().getPort() + "/";
    // The tests register media only for the first entry, base plus one, so playing the Radio track
    // means playing that entry.
    served.put("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "one\nTitle1=One\nFile2=" + base + "two\n");
    served.put("/empty.m3u", "#EXTM3U\n#EXTINF:-1,Nothing\n");
    playlist = new Playlist("test", "Test Radio");
    // Rows 0 to 4 are an audio track, a playlist with two entries, one with none, one the server
    // answers with 404, and an audio track whose metadata read is made to fail.
    playlist.tracks.addAll(asList(
      new AudioItem(base + "a.mp3", "A", "track a", "audio"),
      new AudioItem(base + "radio.pls", "Radio", "two streams", "playlist"),
      new AudioItem(base + "empty.m3u", "Empty", "no stream", "playlist"),
      new AudioItem(base + "missing.pls", "Missing", "not served", "playlist"),
      new AudioItem(base + "b.mp3", "B", "unreadable", "audio")));
    // The file is named after the screen's simple class name, e.g.
    // Audioplayer_1610110845_0d935cad16.playlist; the count check below confirms that the launched
    // screen lists these five tracks.
    new Playlist.PlaylistLoader(playlist).write(app, type.getSimpleName() + ".playlist");
    screen = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    // Runs the services the launch started, so the list is filled before it is counted.
    Android.runStartedServices();
    assertEquals(5, screen.getListAdapter().getCount());
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private AudioService tap(int position) throws Exception {
    ListView list = screen.getListView();
    list.performItemClick(null, position, position);
    // Playlist tracks are first fetched over HTTP, so this waits until a service start or a toast
    // shows the outcome; the toast count is cumulative.
    Android.idleUntil(() -> shadowOf(app).peekNextStartedService() != null || ShadowToast.shownToastCount() > 0);
    List<?> services = Android.runStartedServices();
    return services.isEmpty() ? null : (AudioService) services.get(0);
  }

  private void assertPlays(AudioService service, String title) {
    // The notification must show the playlist name as its title and the tapped track's own title,
    // not a playlist entry's, as its text.
    assertTrue(service.player.isPlaying());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Test Radio", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(title, notification.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void tapOnAnAudioTrackPlaysIt() throws Exception {
    // Registers a duration of 60000 ms and no preparation delay, so the shadow player can prepare
    // a.mp3 at once.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    assertPlays(tap(0), "A");
  }

  @Test
  public void tapOnAPlaylistTrackPlaysItsFirstEntryOrToastsWhyNot() throws Exception {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "one"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    assertPlays(tap(1), "Radio");
    tap(2);
    assertEquals(app.getString(R.string.playlist_has_no_entry, base + "empty.m3u"), ShadowToast.getTextOfLatestToast());
    // Without the reset, the earlier toast would end the next wait at once, before the 404 toast
    // appears.
    ShadowToast.reset();
    tap(3);
    assertEquals(app.getString(R.string.unable_to_fetch_playlist, base + "missing.pls"), ShadowToast.getTextOfLatestToast());
  }

  private Dialog longPress(int position) throws Exception {
    ListView list = screen.getListView();
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    // Dialog 3 must be showing right after the press; the wait ends once it is removed, and the
    // latest dialog is then the info dialog.
    assertTrue(shadowOf(screen).getDialogById(3).isShowing());
    Android.idleUntil(() -> shadowOf(screen).getDialogById(3) == null);
    return ShadowDialog.getLatestDialog();
  }

  private void assertTrackInfo(Dialog dialog, AudioItem item, String... fields) {
    assertEquals(item.title, shadowOf(dialog).getTitle().toString());
    String message = shadowOf((AlertDialog) dialog).getMessage().toString();
    // For example, on the first screen row 0's message must end with "track a", and on the second
    // screen with the a.mp3 URL.
    assertTrue(message, message.endsWith(detail.apply(item)));
    for (String field : fields)
      assertTrue(message, message.contains(field));
  }

  @Test
  public void longPressShowsTheTrackInfo() throws Exception {
    String path = base + "a.mp3";
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pliscobain");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
    assertTrackInfo(longPress(0), playlist.tracks.get(0), "Pliscobain", "Nights", "House");
    // No metadata is registered for the Radio row, so only its title and trailing detail are
    // checked.
    assertTrackInfo(longPress(1), playlist.tracks.get(1));

    ShadowMediaMetadataRetriever.addException(
      DataSource.toDataSource(base + "b.mp3", new HashMap<>()), new IllegalArgumentException("unreadable"));
    // The dialog returned here is ignored; the failure is expected as a toast instead.
    longPress(4);
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
