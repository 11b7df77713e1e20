/*
 * Hands fetched stream metadata, with its AudioItem, to the owner's showTrackInfo.
 */
package com.vallanor.arabicinstrumental;

// Handle the stream metadata fetched for a track
final class Audio625021MetadataCallback implements MetadataFetchTask.Callback {
	final Audio625021 owner;
	final AudioItem item;
	Audio625021MetadataCallback(Audio625021 activity, AudioItem track_item) {
		owner = activity;
		item = track_item;
	}
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onFailure(String contents, int htmlErr) {
		// Only error codes -3 and -1 keep the returned contents in the owner's lastBadHtml; other
		// failures leave it unchanged.
		if (htmlErr == -3
				||
			htmlErr == -1
			) { 
			owner.lastBadHtml = contents;
		}
	}
}
