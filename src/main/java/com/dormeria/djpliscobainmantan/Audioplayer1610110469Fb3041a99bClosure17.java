/*
 * Fills the player's track-info fields once a lookup finishes, then shows dialog 2. Title and
 * description come from the captured item. Artist, album and genre come from the lookup result, or
 * are blank when it is null. The comment is always cleared.
 */
package com.dormeria.djpliscobainmantan;

final class Audioplayer1610110469Fb3041a99bClosure17 implements TrackInfoListener {

	final Audioplayer_1610110469_fb3041a99b outer;
	final AudioItem item;

	Audioplayer1610110469Fb3041a99bClosure17(Audioplayer_1610110469_fb3041a99b audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1610110469_fb3041a99b.forgetTrackInfoLookup(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		// Runs only after every field above is assigned, so it sees this lookup's values.
		Audioplayer_1610110469_fb3041a99b.composeTrackInfoText(outer);
        outer.trackInfoReady = true;
        Audioplayer_1610110469_fb3041a99b.removeTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
