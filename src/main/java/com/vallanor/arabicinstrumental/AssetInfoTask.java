package com.vallanor.arabicinstrumental;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of an asset track
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

	public interface Listener {
		void onResultAvailable(AudioItem current);
	}

	final Listener listener;
	// The track looked up. The result is a copy of it (same location and type, so it equals
	// the track) with the tags found; left unset, the result has no location and equals nothing.
	AudioItem item;

	public AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return withTags(item, retriever);
		} catch (RuntimeException e) {
			return withTags(item, null);
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		listener.onResultAvailable(result);
	}

	// A copy of item with the tags of retriever (none when null). Title and description stay the
	// item's unless a title tag exists; a missing artist, album or year is null.
	static AudioItem withTags(AudioItem item, MediaMetadataRetriever retriever) {
		AudioItem result = item != null
				? new AudioItem(item.location, item.title, item.description, item.type)
				: new AudioItem(null, null, null, AudioItem.TrackType.FILE);
		if (retriever != null) {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (title != null && title.length() > 0) {
				result.title = title;
			}
			result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}
		return result;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to do with it
		}
	}
}
