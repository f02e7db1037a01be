package com.peldetor;

/*
 * Stand-in for the audio player, which is not part of this code: it takes
 * the playlist manager's two calls and plays nothing.
 */
public class AudioService {

	static void onPlaylistLoaded (Playlist playlist) {
	}

	static void onPlaylistExpanded (Playlist playlist) {
	}
}
