/*
 * Handles a finished track info lookup for one item by removing dialog 3, clearing the pending
 * lookup and filling the activity's trackInfo fields from the result and the item. It then
 * composes the text, marks it ready and shows dialog 2.
 */
package com.dormeria.djpliscobainmantan;

final class Audioplayer16101108450d935cad16Closure17 implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1610110845_0d935cad16 activity;
	
	Audioplayer16101108450d935cad16Closure17(Audioplayer_1610110845_0d935cad16 audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audioplayer_1610110845_0d935cad16.forgetTrackInfoLookup(activity);
		activity.trackInfoTitle = item.title;
		// A null result still gives a display: title and path come from the item, and the other
		// fields become empty strings.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoGenre = trackinfo.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoPath = item.path;
		Audioplayer_1610110845_0d935cad16.composeTrackInfoText(activity);
		activity.trackInfoReady = true;
		Audioplayer_1610110845_0d935cad16.removeTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
