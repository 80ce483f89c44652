/*
 * Receives the TrackInfo that TrackInfo.lookup posts to the main thread after a successful read.
 */
package com.dormeria.djpliscobainmantan;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
