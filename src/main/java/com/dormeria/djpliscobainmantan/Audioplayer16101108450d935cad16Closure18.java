/*
 * Runnable that shows dialog 2 with only the item's title and path, leaving artist, album, genre
 * and comment blank. It follows the same steps as the null-result case of the track info listener,
 * except that the track info dialog is removed before the fields are filled.
 */
package com.dormeria.djpliscobainmantan;

final class Audioplayer16101108450d935cad16Closure18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1610110845_0d935cad16 activity;
	
	Audioplayer16101108450d935cad16Closure18(Audioplayer_1610110845_0d935cad16 audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1610110845_0d935cad16.forgetTrackInfoLookup(activity);
		Audioplayer_1610110845_0d935cad16.removeTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoPath = item.path;
		Audioplayer_1610110845_0d935cad16.composeTrackInfoText(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
