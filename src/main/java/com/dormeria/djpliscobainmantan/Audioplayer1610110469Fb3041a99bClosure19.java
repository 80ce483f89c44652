/*
 * Closes dialog 3 on the player and shows a long toast saying the track info could not be fetched.
 */
package com.dormeria.djpliscobainmantan;

import android.widget.Toast;

final class Audioplayer1610110469Fb3041a99bClosure19 implements Runnable {

	final Audioplayer_1610110469_fb3041a99b outer;

	Audioplayer1610110469Fb3041a99bClosure19(Audioplayer_1610110469_fb3041a99b audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}
}
