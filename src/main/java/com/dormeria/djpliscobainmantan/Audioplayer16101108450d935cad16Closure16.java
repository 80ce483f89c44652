/*
 * Forwards the playlist fetch callbacks for one audio item to the activity. A result goes to the
 * activity's static playFetchedPlaylist together with the item, and a NO_ENTRY or NOT_FETCHED
 * status stores its message in lastErrorText.
 */
package com.dormeria.djpliscobainmantan;

final class Audioplayer16101108450d935cad16Closure16 implements PlaylistFetcher.PlaylistListener {
	final AudioItem item;
	final Audioplayer_1610110845_0d935cad16 activity;
	
	Audioplayer16101108450d935cad16Closure16(Audioplayer_1610110845_0d935cad16 audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void onResult(PlaylistResult playlistresult) {
		Audioplayer_1610110845_0d935cad16.playFetchedPlaylist(activity, item, playlistresult);
	}
	
	@Override
	public final void onStatus(String statusMessage, int statusCode) {
		switch (statusCode) {
		// Any other status code is ignored, so lastErrorText keeps its earlier value.
		default:
			break;

		case PlaylistFetcher.NO_ENTRY: 
		case PlaylistFetcher.NOT_FETCHED: 
			activity.lastErrorText = statusMessage;
			break;
		}
	}
}
