package com.dormeria.djpliscobainmantan;

import java.util.ArrayList;
import java.util.List;

/**
 *	The entries (stream or file paths) of a fetched .pls or .m3u playlist, in order.
 */
final class PlaylistResult {

	final List<String> entries = new ArrayList<String>();
}
