/*
 * IntentService that loads, expands and saves a playlist on its worker thread, handling one queued
 * intent at a time and reporting each outcome as a LocalBroadcastManager broadcast. A loaded or
 * expanded playlist is held in the static currentPlaylist, which expand reads as its source and
 * save writes out, so both need a playlist loaded first or set through setCurrentPlaylist. Each
 * phase is kept in the status field and also under the STATUS key in private shared preferences,
 * where getStatus and the is-methods read it. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the service and cancels the current loader and expander, and the worker
 * checks these before broadcasting a result.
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

public class Audioplayer_1610110469_fb3041a99b_PlaylistManager extends IntentService {
	
	/**
	 * Prefix shared by the broadcast and action names below; getPackagePrefix returns it.
	 */
	private static final String PACKAGE_PREFIX = "com.dormeria.djpliscobainmantan.Audioplayer_1610110469_fb3041a99b.PlaylistManager.";
	
	private static final String STATUS_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String STATUS_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String STATUS_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String STATUS_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use a different prefix from the actions, so they are spelled out in full rather
	 * than built from PACKAGE_PREFIX.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Preference key under which setStatus stores the enum name in the PREFS_NAME file.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.dormeria.djpliscobainmantan.Audioplayer_1610110469_fb3041a99b.PlaylistManager";
	
	/**
	 * Static, so it lives on after this service instance is destroyed; volatile because the worker
	 * thread writes it while other threads read it through getCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist = null;
	
	/**
	 * Per-instance copy of the last status; broadcastError and broadcastPlaylistNotLoaded send its
	 * name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String EXTRA_TITLES_RES_ID = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.TITLES_RES_ID";

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * The most recent loader and expander; volatile because onStartCommand and onDestroy cancel
	 * them from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand that this
	 * instance handles is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1610110469_fb3041a99b_PlaylistManager() {
		super("Audioplayer_1610110469_fb3041a99b_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// createLoadIntent sends a max age of 0, which turns off the age check in
				// loadPlaylist. A null or empty filename skips loading and yields ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(
							playlistFilename,
							maxAge
					);
					
					// Do not broadcast anything if the loader has been cancelled
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

						// A null playlist leaves the status set by loadPlaylist in the broadcast:
						// NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader
						// reported cancelled or failed after open.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, playlistFilename);
						} else {
							broadcastPlaylistNotLoaded(playlistFilename);
						}
					} else {
						// The cancel check runs after loadPlaylist, so the file may already have
						// been read, FRESH stored and AudioService told. currentPlaylist is not
						// replaced, because only broadcastPlaylistLoaded assigns it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A snapshot is taken once, so a concurrent setCurrentPlaylist cannot change the
				// source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// All four array ids must be supplied: with the default of 0, getStringArray
					// throws Resources.NotFoundException, and nothing here catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
					Playlist targetPlaylist = null;
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
		
						if (sourcePlaylist != null) {
							final Resources res = getResources();
							
							if (res != null) {
								// The expander copies the source's metadata, then builds the new
								// playlist from four parallel string arrays of files, titles,
								// descriptions and track types.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									expander.description = sourcePlaylist.description;
									expander.artwork = sourcePlaylist.artwork;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
			
									targetPlaylist = expander
										.withTracks(files, titles, descriptions, trackTypes)
										.build();

								}
								
							}
						}
					}
					
					// Checked after build, so a cancel from onStartCommand during the build
					// discards the result and keeps the source as current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						
						if (targetPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the source playlist before currentPlaylist is
							// replaced with the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							currentPlaylist = targetPlaylist;
							
							broadcastPlaylistExpanded(targetPlaylist, null);
							
							// Receivers get the EXPANDED broadcast first, then either SAVED or an
							// error.
							if (saveAfterExpanding) {
								savePlaylist(targetPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
					
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
					
					
				
			}

			
		}
		
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during a save is left alone, so a write in progress is not
		// marked cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isBusy() || loader.isPending())) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (expander != null && (expander.isBusy() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 *	Handles cancel requests as soon as they arrive, before the queued
	 *	intents are processed.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Runs before the intent is queued, so the running loader and expander are flagged
				// at once rather than after the current work finishes.
				cancelled = true;
				
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// The intent still goes to super below and is queued; its branch in onHandleIntent
				// does nothing.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field lets a cancel from onStartCommand reach this writer;
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached when an argument is invalid or when write throws IOException; the filename,
		// possibly null, goes into the error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1610110469_fb3041a99b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist read the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously, so the new status can be read from the preferences as soon
		// as this returns.
		putStatus(STATUS, status);
	}

	private void putStatus(final String name, final PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();

			if (spe != null) {
				spe.putString(name, value.name());
				spe.commit();
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loadedPlaylist = null;

		try {
		
			loader = new Playlist.PlaylistLoader();

			if (loader != null) {
				// The time is taken before open, so opening time counts toward the age. Example:
				// with a max age of one day (86,400,000 ms), a file saved 2 hours earlier has an
				// age of 7,200,000 and is read, while one saved 30 hours earlier gives STALE and
				// null.
				final long currentTimestamp = System.currentTimeMillis();
				
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long loadedTimestamp = loader.timestamp;
					final long age = currentTimestamp - loadedTimestamp;
					
					// A timestamp in the future gives a negative age, which counts as stale unless
					// maxAge is 0 or less.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						loadedPlaylist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here even if the load is later treated as cancelled
						// in onHandleIntent.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so this catch has to come first
			// to report NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			// A missing key gives UNKNOWN; a stored value has to be a PlaylistStatus constant
			// name, which is what setStatus writes.
			retval = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus playlistStatus = getStatus(ctx);
		
		// EXPANDING counts as loading here, and isSaving also treats EXPANDING as saving.
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus playlistStatus = getStatus(ctx);

		return (playlistStatus == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus playlistStatus = getStatus(ctx);
		
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(STATUS_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// This is the only place a load makes its playlist current, so loads that were
			// cancelled or failed never replace it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
		
	}

	private void broadcastPlaylistExpanded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(STATUS_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(STATUS_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Sends whatever status was set last, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
		
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(STATUS_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status explains the failure, for example NOT_FOUND, STALE or ERROR_LOADING, as left
		// by loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

}
