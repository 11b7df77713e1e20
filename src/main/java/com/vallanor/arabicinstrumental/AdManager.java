package com.vallanor.arabicinstrumental;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad manager. With no ad network (AdProviders finds none) no banner is
 * loaded and the ad layout is hidden.
 */
final class AdManager {

	private static AndromoActivity.CachedFlag providerFlag = new AndromoActivity.CachedFlag();

	private AdManager() {
	}

	static void loadBanner(Activity activity, LinearLayout layout) {
		if (!providerFlag.resolved) {
			providerFlag.value = AdProviders.find(activity) != null;
			providerFlag.resolved = true;
		}
		if (layout != null && !providerFlag.value) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	static void reset() {
		providerFlag.resolved = false;
	}
}
