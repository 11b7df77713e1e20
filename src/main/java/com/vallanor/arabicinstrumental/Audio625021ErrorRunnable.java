package com.vallanor.arabicinstrumental;

import android.widget.Toast;

// Implement Runnable for generic exception or error while getting track info
final class Audio625021ErrorRunnable implements Runnable {
	final Audio625021 owner;
	Audio625021ErrorRunnable(Audio625021 activity) {
		owner = activity;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. No track fields are changed.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
