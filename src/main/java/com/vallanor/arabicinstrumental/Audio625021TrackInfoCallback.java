/*
 * Fills the owner's track info fields from the returned TrackInfo and the AudioItem, refreshes the
 * views, then replaces dialog 3 with dialog 2.
 */
package com.vallanor.arabicinstrumental;

// Handle the track data returned for a track
final class Audio625021TrackInfoCallback implements TrackInfoCallback {
	final Audio625021 owner;
	final AudioItem item;
	Audio625021TrackInfoCallback(Audio625021 activity, AudioItem track_item) {
		owner = activity;
		item = track_item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearPreviousTrack();
		owner.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set empty, as the
		// fallback runnable does.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description; // show description from the item data
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDisplay();
		owner.showDialog(2);
	}
}
