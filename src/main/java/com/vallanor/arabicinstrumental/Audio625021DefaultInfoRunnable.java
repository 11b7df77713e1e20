/*
 * Fills the owning Audio625021's track info fields from the AudioItem alone, with artist, album,
 * year and shoutcast set empty, then replaces dialog 3 with dialog 2.
 */
package com.vallanor.arabicinstrumental;

// Implement the fallback Runnable for track info
final class Audio625021DefaultInfoRunnable implements Runnable {
	final Audio625021 owner;
	final AudioItem item;
	Audio625021DefaultInfoRunnable(Audio625021 activity, AudioItem track_item) {
		owner = activity;
		item = track_item;
	}
	@Override
	public final void run() {
		// Dialog 3 goes first, then the previous track is cleared.
		owner.removeDialog(3);
		owner.clearPreviousTrack();
		owner.prepareTrackInfoDisplay();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
