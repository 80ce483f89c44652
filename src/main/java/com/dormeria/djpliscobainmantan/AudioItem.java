package com.dormeria.djpliscobainmantan;

import java.io.Serializable;

/**
 *	One track of a playlist: an audio file, or a playlist (.pls or .m3u) to fetch.
 */
public class AudioItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String path;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(final String path, final String title, final String description, final String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isPlaylist() {
		return "playlist".equals(type);
	}
}
