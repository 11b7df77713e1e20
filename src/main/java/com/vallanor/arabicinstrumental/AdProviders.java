package com.vallanor.arabicinstrumental;

import android.content.Context;

/**
 * Stand-in for the ad network lookup: this app is built with no ad network ("none"), so no
 * provider is found.
 */
final class AdProviders {

	private AdProviders() {
	}

	static Object find(Context context) {
		return null;
	}
}
