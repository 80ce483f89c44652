/*
 * Adapts a playlist fetch to the audio player: a result goes, with the item captured at
 * construction, to playFetchedPlaylist, and a status report stores its message on the player.
 */
package com.dormeria.djpliscobainmantan;

final class Audioplayer1610110469Fb3041a99bClosure16 implements PlaylistFetcher.PlaylistListener {

	final Audioplayer_1610110469_fb3041a99b outer;
	final AudioItem item;

	Audioplayer1610110469Fb3041a99bClosure16(Audioplayer_1610110469_fb3041a99b audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult playlistResult) {
		Audioplayer_1610110469_fb3041a99b.playFetchedPlaylist(outer, item, playlistResult);
	}

	@Override
	public final void onStatus(String statusMessage, int statusCode) {
        // Only these two codes record the message; any other status code leaves
        // playlistErrorMessage unchanged.
        if (statusCode == PlaylistFetcher.NO_ENTRY
			|| statusCode == PlaylistFetcher.NOT_FETCHED) {
			outer.playlistErrorMessage = statusMessage;
		}
	}
}
