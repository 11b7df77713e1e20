package com.vallanor.arabicinstrumental;

// Receives the tags found for a track
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
