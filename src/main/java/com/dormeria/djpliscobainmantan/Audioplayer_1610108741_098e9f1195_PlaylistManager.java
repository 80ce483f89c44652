/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static is... helpers can poll it
 * without the service instance. The latest loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE read. Cancellation is handled in onStartCommand on the main thread, by flagging
 * the loader or expander that the worker thread checks.
 */
package com.dormeria.djpliscobainmantan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610108741_098e9f1195_PlaylistManager extends IntentService {

    /**
     * Actions for this service, each starting with getActionPrefix(). CANCEL is acted on in
     * onStartCommand, the others in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.action.EXPAND";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them. NOT_LOADED
     * and ERROR carry EXTRA_STATUS with the status name current when sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATUS_KEY = "STATUS";
    private static final String PREFERENCES_NAME = "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager";

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and the main thread flags these objects as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; LOAD checks it after reading, EXPAND before building.
     */
    private volatile boolean cancelled;

    public Audioplayer_1610108741_098e9f1195_PlaylistManager() {
        super("Audioplayer_1610108741_098e9f1195_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.dormeria.djpliscobainmantan.Audioplayer_1610108741_098e9f1195.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; 0 or less turns the age check off, as
                // buildLoadIntent does.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Null and empty names skip loading and go straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancel that arrived while reading wins over any
                    // result, and the read playlist is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver reading
                            // getCurrentPlaylist already sees this playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            // No playlist: EXTRA_STATUS says why, such as STALE or NOT_FOUND from
                            // loadPlaylist, or still LOADING when the loader came back failed
                            // without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND rebuilds the current playlist with tracks from four string-array
                // resources whose IDs come in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                String expandedFilename = null;
                Playlist expandedPlaylist = null;
                // Read once into a local, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist mid-expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag. A null filename passes this
                    // test, but savePlaylist then refuses it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(expandedFilename)
                                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while withTracks runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation through the expander is checked first, so a playlist built
                    // before the cancel was seen is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// Called with the source playlist, before currentPlaylist is replaced by
						// the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast is sent, and reports SAVED or
                        // ERROR in a separate broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; savePlaylist handles a null
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file and rejects it as STALE when its timestamp is out of range; otherwise it
     * reads it, marks it FRESH and notifies AudioService. Returns null when cancelled, failed,
     * stale or on an exception. A cancelled or failed open leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL or onDestroy on the main thread can mark this load
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // STALE. A timestamp in the future gives a negative age and is also STALE. A
                    // limit of 0 reads any file.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, its superclass; a missing file becomes
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // the status is only changed here when reading threw
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Updates the field used by the broadcasts and persists the same value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Static so the is... helpers can call it with any ContextWrapper; returns UNKNOWN when no
     * status was ever written. A stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                                            PREFERENCES_NAME,
                                            Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                                        PREFERENCES_NAME,
                                        Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the status is stored before the
                // next step runs.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Writes the playlist through a loader built from it. On success it sets SAVED, broadcasts
     * SAVED and returns. A null playlist, a null or empty filename, or an IOException falls
     * through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loading loader in the field; onDestroy leaves this one alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
				try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
				} catch (IOException ioex) {
                    ioex.printStackTrace();
				}
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, not the field, so they report the last recorded state even
     * with no service instance running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Raises all three cancel signals that onHandleIntent checks: this flag, the
                // loader mode and the expander.
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels anything still busy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audioplayer_1610108741_098e9f1195_PlaylistManager.ACTION_LOAD,
                                      null,
                                      context,
                                      Audioplayer_1610108741_098e9f1195_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so a saved file is read however old it is.
        loadIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return loadIntent;
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader used for writing is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isBusy()) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        // An expander still pending or busy is cancelled before the service goes away.
        if (expander != null
            && (expander.isPending() || expander.isBusy())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
