/*
 * Reads the stored player type from the AudioActivity preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.vallanor.arabicinstrumental;

import android.content.Context;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.vallanor.arabicinstrumental.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
