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
	public final void onStatus(String s, int i) {
		switch (i) {
		default:
			break;

		case -3: 
		case -1: 
			activity.lastErrorText = s;
			break;
		}
	}
}
