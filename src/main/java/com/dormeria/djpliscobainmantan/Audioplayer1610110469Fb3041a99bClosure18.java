/*
 * Sets the player's track info from the captured item alone, blanking artist, album, genre and
 * comment, then shows dialog 2. It takes the same steps as the lookup callback, except that
 * removeTrackInfoDialog runs before the fields are set rather than after.
 */
package com.dormeria.djpliscobainmantan;

final class Audioplayer1610110469Fb3041a99bClosure18 implements Runnable {

	final Audioplayer_1610110469_fb3041a99b outer;
	final AudioItem item;

	Audioplayer1610110469Fb3041a99bClosure18(Audioplayer_1610110469_fb3041a99b audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1610110469_fb3041a99b.forgetTrackInfoLookup(outer);
        Audioplayer_1610110469_fb3041a99b.removeTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1610110469_fb3041a99b.composeTrackInfoText(outer);
        outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
