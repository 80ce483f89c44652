/*
 * Lists a playlist's tracks by title, plays the one tapped and shows a long-pressed track's tags.
 * Its broadcast actions, intent action and extra keys are constants of
 * Audioplayer_1610108741_098e9f1195_PlaylistManager, whose service it asks to load the saved
 * playlist file. A not-loaded broadcast makes the resource playlist current and sends it to the
 * service to be expanded and saved. A loaded or expanded broadcast redraws the list. A tapped
 * playlist entry is fetched on a PlaylistFetcher thread, and an audio file is handed to
 * AudioService with its title.
 */
package com.dormeria.djpliscobainmantan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Audioplayer_1610110845_0d935cad16 extends ListActivity implements AdapterView.OnItemLongClickListener {
	private static final String PLAYLIST_FILENAME = "Audioplayer_1610110845_0d935cad16.playlist";

	/**
	 * Reset to null before every playlist fetch; playFetchedPlaylist shows its value in a toast
	 * when the fetch gives no entry.
	 */
	String lastErrorText;

	/**
	 * Package-private so the static helpers and other code in the package can fill them;
	 * trackInfoTitle becomes the info dialog's title.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	/**
	 * Passed to R.string.track_info as the fifth argument, after artist, album, genre and comment.
	 */
	String trackInfoPath;
	/**
	 * While false, onCreateDialog(2) returns null; each long press clears it before the progress
	 * dialog is shown.
	 */
	boolean trackInfoReady;

	private String trackInfoText;
	/**
	 * Holds the thread TrackInfo.lookup started; forgetTrackInfoLookup sets it back to null.
	 */
	private Thread trackInfoTask;
	/**
	 * Replaced by the displayed playlist's list, so adapter positions and indexes here match.
	 */
	private List<AudioItem> items = new ArrayList<AudioItem>();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than not-loaded, that is loaded or expanded, redraws from the
			// manager's current playlist.
			if (Audioplayer_1610108741_098e9f1195_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandBundledPlaylist();
			} else {
				showPlaylist(Audioplayer_1610108741_098e9f1195_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(Audioplayer_1610108741_098e9f1195_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1610108741_098e9f1195_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1610108741_098e9f1195_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering before startService keeps the load result from arriving with no receiver in
		// place.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		getListView().setOnItemLongClickListener(this);
		startService(Audioplayer_1610108741_098e9f1195_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Without this the broadcast manager would keep a reference to the dead activity and keep
		// delivering to it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void expandBundledPlaylist() {
		// The resource playlist is made current first; the expand intent then carries four array
		// resource ids, the target file name and the save-after-expanding flag.
		Audioplayer_1610108741_098e9f1195_PlaylistManager.setCurrentPlaylist(Playlist.fromResources(this));
		Intent expandIntent = new Intent(Audioplayer_1610108741_098e9f1195_PlaylistManager.ACTION_EXPAND,
		                                 null,
		                                 this,
		                                 Audioplayer_1610108741_098e9f1195_PlaylistManager.class);
		expandIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		expandIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		expandIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		expandIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		expandIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra(Audioplayer_1610108741_098e9f1195_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);
	}

	private void showPlaylist(Playlist playlist) {
		// A null playlist leaves the current list and adapter unchanged.
		if (playlist != null) {
			items = playlist.tracks;
			List<String> titles = new ArrayList<String>();
			for (AudioItem item : items) {
				titles.add(item.title);
			}
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		AudioItem item = items.get(position);
		if (item.isPlaylist()) {
			lastErrorText = null;
			// The fetch runs on its own thread, and its listener is called on the main thread,
			// status first if it failed.
			new PlaylistFetcher(this, item.path, new Audioplayer16101108450d935cad16Closure16(this, item)).start();
		} else {
			AudioService.play(this, item.path, item.title);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = items.get(position);
		trackInfoReady = false;
		// Shown before the lookup begins, so the user sees progress while a playlist entry is
		// handled on a later pass or tags are read in the background.
		showDialog(3);
		if (item.isPlaylist()) {
			getListView().post(new Audioplayer16101108450d935cad16Closure18(this, item));
		} else {
			trackInfoTask = TrackInfo.lookup(item.path,
			                                 new Audioplayer16101108450d935cad16Closure17(this, item),
			                                 new Audioplayer16101108450d935cad16Closure19(this));
		}
		// True tells the list the long press was consumed.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Returns null until the tags are ready, so no dialog is built from incomplete fields.
			if (!trackInfoReady) {
				return null;
			}
			return new AlertDialog.Builder(this)
				.setTitle(trackInfoTitle)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Plays the first entry of a fetched playlist, or tells why there is none. */
	static void playFetchedPlaylist(Audioplayer_1610110845_0d935cad16 activity, AudioItem item, PlaylistResult playlistresult) {
		// PlaylistFetcher always hands over a result, so the toast appears when it holds no entry;
		// otherwise entry 0 is played under the item's title.
		if (playlistresult != null && !playlistresult.entries.isEmpty()) {
			AudioService.play(activity, playlistresult.entries.get(0), item.title);
		} else {
			Toast.makeText(activity, activity.lastErrorText, Toast.LENGTH_LONG).show();
		}
	}

	/** Composes the text that the track info dialog shows. */
	static void composeTrackInfoText(Audioplayer_1610110845_0d935cad16 activity) {
		// The format arguments go in this order: artist, album, genre, comment, path.
		activity.trackInfoText = activity.getString(R.string.track_info,
			activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoPath);
	}

	/** Forgets the track info lookup that has answered. */
	static void forgetTrackInfoLookup(Audioplayer_1610110845_0d935cad16 activity) {
		activity.trackInfoTask = null;
	}

	/** Removes the old track info dialog, so that it is built anew. */
	static void removeTrackInfoDialog(Audioplayer_1610110845_0d935cad16 activity) {
		// Dropping the cached dialog 2 forces the next showDialog(2) through onCreateDialog, so
		// new tags are shown.
		activity.removeDialog(2);
	}
}
