/*
 * Holds a playlist's id, name, metadata and tracks, together with two helpers. PlaylistLoader
 * saves a playlist to an app-private file with Java serialization, timestamp first. Its open reads
 * just that timestamp, and read reopens the file, skips the timestamp and deserializes the
 * playlist unless cancelled. The loader tracks its work in a mode that setMode stops changing once
 * it is CANCELLED. PlaylistExpander builds a new playlist from parallel arrays of files, titles,
 * descriptions and types.
 */
package com.dormeria.djpliscobainmantan;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Playlist implements Serializable {

	/**
	 * Saved files hold serialized Playlist and AudioItem objects, so both classes have to stay
	 * compatible with them.
	 */
	private static final long serialVersionUID = 1L;

	public final String id;
	public final String name;
	public String description;
	public String artwork;
	public String author;
	public String category;
	/**
	 * The list is final but mutable; callers and PlaylistExpander.build add tracks to it directly.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(final String id, final String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 *	The playlist that the app bundles, named by its string resources; its
	 *	tracks come from the bundled arrays when it is expanded.
	 */
	static Playlist fromResources(final Context ctx) {
		// The tracks stay empty here.
		final Playlist playlist = new Playlist(ctx.getString(R.string.playlist_id), ctx.getString(R.string.playlist_name));
		playlist.description = ctx.getString(R.string.playlist_description);
		playlist.artwork = ctx.getString(R.string.playlist_artwork);
		playlist.author = ctx.getString(R.string.playlist_author);
		playlist.category = ctx.getString(R.string.playlist_category);
		return playlist;
	}

	/**
	 *	Reads and writes a playlist as an app-private file: its timestamp first,
	 *	so that its age can be judged before the playlist itself is read.
	 */
	public static class PlaylistLoader {

		public enum LoadMode { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * No method here sets CANCELLED; it is assigned to this public field from outside, and
		 * setMode then leaves it in place.
		 */
		public volatile LoadMode mode = LoadMode.PENDING;
		public long timestamp;

		private Playlist playlist;
		private String filename;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Has to run before read, which reopens the file by the name stored here.
		 */
		public void open(final Context ctx, final String filename) throws IOException {
			this.filename = filename;
			setMode(LoadMode.LOADING);
			try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(filename))) {
				// Only the timestamp is read, so the file's age can be judged without
				// deserializing the playlist.
				timestamp = in.readLong();
			} catch (IOException ioe) {
				setMode(LoadMode.FAILED);
				throw ioe;
			}
		}

		public Playlist read(final Context ctx) throws IOException {
			try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(filename))) {
				// Skips the timestamp that open already read.
				in.readLong();
				// When cancelled, nothing is deserialized, null is returned and the mode stays
				// CANCELLED.
				if (!isCancelled()) {
					playlist = (Playlist) in.readObject();
					setMode(LoadMode.DONE);
					return playlist;
				}
			} catch (ClassNotFoundException | ClassCastException e) {
				setMode(LoadMode.FAILED);
				// A class mismatch in the file reaches the caller as an IOException, like other
				// read failures.
				throw new IOException(e);
			} catch (IOException ioe) {
				setMode(LoadMode.FAILED);
				throw ioe;
			}
			return null;
		}

		public void write(final Context ctx, final String filename) throws IOException {
			setMode(LoadMode.SAVING);
			// The timestamp is the save time and is written ahead of the playlist.
			timestamp = System.currentTimeMillis();
			try (ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeLong(timestamp);
				out.writeObject(playlist);
				setMode(LoadMode.DONE);
			} catch (IOException ioe) {
				setMode(LoadMode.FAILED);
				throw ioe;
			}
		}

		private synchronized void setMode(final LoadMode mode) {
			// Once the mode is CANCELLED, later LOADING, SAVING, DONE or FAILED calls are ignored,
			// so this class does not undo a cancel.
			if (this.mode != LoadMode.CANCELLED) {
				this.mode = mode;
			}
		}

		public boolean isCancelled() {
			return mode == LoadMode.CANCELLED;
		}

		public boolean isFailed() {
			return mode == LoadMode.FAILED;
		}

		public boolean isBusy() {
			return mode == LoadMode.LOADING || mode == LoadMode.SAVING;
		}

		public boolean isPending() {
			return mode == LoadMode.PENDING;
		}
	}

	/**
	 *	Builds a copy of a playlist with one track for each entry of the files array,
	 *	taking the title, description and track type at the same index.
	 */
	public static class PlaylistExpander {

		public String description;
		public String artwork;
		public String author;
		public String category;

		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile boolean busy;
		private volatile boolean done;
		private volatile boolean cancelled;

		public PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander withTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			busy = true;
			// The other arrays are read at the same index as files, so each needs at least
			// files.length entries or this throws. A cancel stops adding, and build then returns
			// null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			busy = false;
			// done is set even after a cancel stopped the loop, so isPending is false either way.
			done = true;
			return this;
		}

		public Playlist build() {
			// A cancelled expander yields null, whether cancel came before or after withTracks.
			if (cancelled) {
				return null;
			}
			final Playlist playlist = new Playlist(id, name);
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.category = category;
			// The AudioItems are shared with the expander's list, but the playlist gets its own
			// list.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isBusy() {
			return busy;
		}

		public boolean isPending() {
			// Pending means withTracks has not run and cancel has not been called.
			return !busy && !done && !cancelled;
		}
	}
}
