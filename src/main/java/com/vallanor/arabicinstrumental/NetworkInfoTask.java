package com.vallanor.arabicinstrumental;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a track at a URL, as AssetInfoTask does for an asset
public class NetworkInfoTask extends TrackInfoTask<String, AudioItem> {
	final AssetInfoTask.Listener listener;
	// The track looked up (see AssetInfoTask.item)
	AudioItem item;

	public NetworkInfoTask(AssetInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return AssetInfoTask.withTags(item, retriever);
		} catch (RuntimeException e) {
			return AssetInfoTask.withTags(item, null);
		} finally {
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		listener.onResultAvailable(result);
	}
}
