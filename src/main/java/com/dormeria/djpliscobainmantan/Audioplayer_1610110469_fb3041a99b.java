/*
 * Shows a playlist's track titles, plays a tapped track and shows a long-pressed track's tags. It
 * registers for the playlist manager service's local broadcasts before asking that service to load
 * the saved playlist file. When none loads, it makes the resource playlist current and has the
 * service expand and save it. The loaded and expanded broadcasts redraw the list from the
 * manager's current playlist. A tapped playlist entry is fetched on a PlaylistFetcher thread, and
 * a tapped audio file goes straight to AudioService.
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

public class Audioplayer_1610110469_fb3041a99b extends ListActivity implements AdapterView.OnItemLongClickListener {

	private static final String PLAYLIST_FILENAME = "Audioplayer_1610110469_fb3041a99b.playlist";
	private static final String EXTRA_PREFIX = "com.dormeria.djpliscobainmantan.PlaylistManager.extra.";

	/**
	 * Cleared before each playlist fetch; whatever it holds afterwards is what playFetchedPlaylist
	 * toasts when a fetch yields no entry.
	 */
	String playlistErrorMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;
	/**
	 * Gates dialog 2: onCreateDialog builds nothing while this is false, and each long press sets
	 * it back to false.
	 */
	boolean trackInfoReady;

	private String trackInfoText;
	private Thread trackInfoLookup;
	/**
	 * Starts empty and is then replaced by the shown playlist's own list, so a list position
	 * indexes it directly.
	 */
	private List<AudioItem> tracks = new ArrayList<AudioItem>();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only the not-loaded broadcast leads to expansion; the loaded and expanded broadcasts
			// both redraw from the current playlist.
			if ((Audioplayer_1610110469_fb3041a99b_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandBundledPlaylist();
			} else {
				showPlaylist(Audioplayer_1610110469_fb3041a99b_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String prefix = Audioplayer_1610110469_fb3041a99b_PlaylistManager.getPackagePrefix();
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load service is started, so that the service's answer is not
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		getListView().setOnItemLongClickListener(this);
		startService(Audioplayer_1610110469_fb3041a99b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistering keeps the broadcast manager from holding and calling a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void expandBundledPlaylist() {
		// The resource playlist becomes current at once, and the service gets the four array
		// resource ids, the file name and a save flag to expand and store it.
		Audioplayer_1610110469_fb3041a99b_PlaylistManager.setCurrentPlaylist(Playlist.fromResources(this));

		final Intent intent = new Intent(
			Audioplayer_1610110469_fb3041a99b_PlaylistManager.getPackagePrefix() + "action.EXPAND",
			null, this, Audioplayer_1610110469_fb3041a99b_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(final Playlist playlist) {
		if (playlist != null) {
			tracks = playlist.tracks;
			final List<String> titles = new ArrayList<String>();
			for (final AudioItem track : tracks) {
				titles.add(track.title);
			}
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final AudioItem item = tracks.get(position);
		if (item.isPlaylist()) {
			playlistErrorMessage = null;
			new PlaylistFetcher(this, item.path, new Audioplayer1610110469Fb3041a99bClosure16(this, item)).start();
		} else {
			AudioService.play(this, item.path, item.title);
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final AudioItem item = tracks.get(position);
		trackInfoReady = false;
		// The progress dialog stays up while a playlist entry is handled on a later main-loop pass
		// or while tags are read on another thread.
		showDialog(3);
		if (item.isPlaylist()) {
			getListView().post(new Audioplayer1610110469Fb3041a99bClosure18(this, item));
		} else {
			trackInfoLookup = TrackInfo.lookup(item.path,
				new Audioplayer1610110469Fb3041a99bClosure17(this, item),
				new Audioplayer1610110469Fb3041a99bClosure19(this));
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2:
			// Returning null means no info dialog is built before the tags are ready.
			if (!trackInfoReady) {
				return null;
			}
			return new AlertDialog.Builder(this)
				.setTitle(trackTitle)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading));
			progress.setIndeterminate(true);
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Plays the first entry of a fetched playlist, or tells why there is none. */
	static void playFetchedPlaylist(final Audioplayer_1610110469_fb3041a99b outer, final AudioItem item, final PlaylistResult playlistResult) {
		// PlaylistFetcher never passes null, so in practice this plays entry 0 unless the list
		// came back empty, for example a .pls holding only its [playlist] line.
		if (playlistResult != null && !playlistResult.entries.isEmpty()) {
			AudioService.play(outer, playlistResult.entries.get(0), item.title);
		} else {
			Toast.makeText(outer, outer.playlistErrorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/** Composes the text that the track info dialog shows. */
	static void composeTrackInfoText(final Audioplayer_1610110469_fb3041a99b outer) {
		// R.string.track_info must take its five arguments in this order: artist, album, genre,
		// comment, description.
		outer.trackInfoText = outer.getString(R.string.track_info,
			outer.trackArtist, outer.trackAlbum, outer.trackGenre, outer.trackComment, outer.trackDescription);
	}

	/** Forgets the track info lookup that has answered. */
	static void forgetTrackInfoLookup(final Audioplayer_1610110469_fb3041a99b outer) {
		outer.trackInfoLookup = null;
	}

	/** Removes the old track info dialog, so that it is built anew. */
	static void removeTrackInfoDialog(final Audioplayer_1610110469_fb3041a99b outer) {
		// Built dialogs are cached by id, so dropping id 2 makes the next showDialog(2) call
		// onCreateDialog again and pick up the current text.
		outer.removeDialog(2);
	}
}
