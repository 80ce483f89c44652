/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dormeria.djpliscobainmantan;

import android.widget.Toast;

final class Audioplayer16101108450d935cad16Closure19 implements Runnable {
	final Audioplayer_1610110845_0d935cad16 activity;
	
	Audioplayer16101108450d935cad16Closure19(Audioplayer_1610110845_0d935cad16 audioplayer) {
		activity = audioplayer;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
