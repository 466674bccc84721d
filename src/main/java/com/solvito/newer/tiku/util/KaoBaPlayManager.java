package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/** The app's other audio player. */
public class KaoBaPlayManager {
	private static MediaPlayer player;

	/** Pauses that player when it is playing. */
	public static void pause() {
		// The isPlaying check keeps pause() to a playing player; it does nothing while player is
		// null.
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
}
