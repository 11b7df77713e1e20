package com.vallanor.arabicinstrumental;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and a repeat mode.
 * PlaylistBuilder makes one from the track arrays; PlaylistLoader saves one to and loads one from
 * a JSON file in the app's files folder.
 */
public class Playlist {

	public enum LoadMode { AUTOMATIC, MANUAL }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the player advances: a user request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETION }

	public String id;
	public String title;
	public String name;
	public String className;
	/** The asset sub-folder of the tracks, "" for the assets root. */
	public String folder = "";
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public PlaylistBuilder.ExpandState expandState = PlaylistBuilder.ExpandState.PENDING;
	public List<AudioItem> items = new ArrayList<>();
	/** Item indexes in play order, used when order is SHUFFLE. */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.State playerState = AudioService.State.Stopped;
	public int progressPercent;
	public int requestRange;
	public int fileCount;
	public int trackCount;

	private int currentIndex = -1;

	private Playlist() {
	}

	/** Builds the playlist the loader read from its file. */
	public Playlist(PlaylistLoader loader, Context ctx) {
		Playlist loaded = loader.playlist;
		id = loaded.id;
		title = loaded.title;
		name = loaded.name;
		className = loaded.className;
		folder = loaded.folder;
		order = loaded.order;
		repeatMode = loaded.repeatMode;
		loadMode = loaded.loadMode;
		expandState = loaded.expandState;
		items = new ArrayList<>(loaded.items);
		shuffleOrder = new ArrayList<>(loaded.shuffleOrder);
		playerState = loaded.playerState;
		progressPercent = loaded.progressPercent;
		requestRange = loaded.requestRange;
		fileCount = loaded.fileCount;
		trackCount = loaded.trackCount;
		currentIndex = loaded.currentIndex;
	}

	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.Audio625021_playlist_expandable);
	}

	public static void ensureLoaded() {
		// Nothing to do: the class is loaded by the time this runs.
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getLocation(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.location : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && Objects.equals(id, other.id);
	}

	/** A new random play order for SHUFFLE. */
	public void shuffle() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Moves to the next track in play order. Returns false, leaving the index as it is, at the end
	 * of the list with repeat OFF (or an empty list).
	 */
	public boolean next(AdvanceReason reason) {
		int count = size();
		if (count == 0) return false;
		if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int position = playPosition(currentIndex);
		if (position == -1) {
			position = 0;
		} else if (position + 1 < count) {
			position++;
		} else if (repeatMode != RepeatMode.OFF) {
			position = 0;
		} else {
			return false;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/** The mirror of next(MANUAL): with no current track it goes to the last one. */
	public boolean previous() {
		int count = size();
		if (count == 0) return false;
		int position = playPosition(currentIndex);
		if (position == -1) {
			position = count - 1;
		} else if (position > 0) {
			position--;
		} else if (repeatMode != RepeatMode.OFF) {
			position = count - 1;
		} else {
			return false;
		}
		currentIndex = itemAt(position);
		return true;
	}

	private boolean shuffled() {
		if (order != PlaylistOrder.SHUFFLE) return false;
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}

	/** The position of an item index in play order, -1 for none. */
	private int playPosition(int index) {
		if (!isValidIndex(index)) return -1;
		return shuffled() ? shuffleOrder.indexOf(index) : index;
	}

	private int itemAt(int position) {
		return shuffled() ? shuffleOrder.get(position) : position;
	}

	/**
	 * Makes a playlist from the track arrays (files, titles, descriptions, track type names).
	 * addTracks may run on a worker thread while cancel() is called from another.
	 */
	public static class PlaylistBuilder {

		public enum ExpandState { PENDING, RUNNING, FIXED, EXPANDED, CANCELLED }

		public String id;
		public String title;
		public String className;
		/** The expand state given to the built playlist. */
		public ExpandState expandState = ExpandState.PENDING;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The state of this builder's own run. */
		public volatile ExpandState state = ExpandState.PENDING;
		public int progressPercent;
		public int requestRange;
		public int fileCount;
		public int trackCount;

		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
			this(context.getClass().getName(), null);
			className = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Replaces the tracks with the given ones. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			fileCount = 0;
			trackCount = 0;
			progressPercent = 0;
			add(files, titles, descriptions, types);
		}

		/** Appends the given tracks, stopping early when cancelled. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) return this;
			state = ExpandState.RUNNING;
			add(files, titles, descriptions, types);
			if (!isCancelled()) {
				state = ExpandState.EXPANDED;
				expandState = ExpandState.EXPANDED;
			}
			return this;
		}

		// trackCount counts every track added, fileCount those that are not live streams.
		private void add(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
				items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				trackCount++;
				if (!type.isLiveStream()) {
					fileCount++;
				}
				progressPercent = (i + 1) * 100 / files.length;
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.className = className;
			playlist.expandState = expandState;
			playlist.loadMode = loadMode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			playlist.progressPercent = progressPercent;
			playlist.requestRange = requestRange;
			playlist.fileCount = fileCount;
			playlist.trackCount = trackCount;
			if (order == PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files folder, or loads one back; new
	 * Playlist(loader, context) then builds the loaded playlist. The file records when it was saved.
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded or saved file was written (System.currentTimeMillis()). */
		public long savedAtMillis;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the named file. Throws FileNotFoundException when it is missing (or the name is not
		 * a plain file name) and IOException when it cannot be read or is not a saved playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			if (isCancelled()) return;
			state = LoadState.RUNNING;
			String text;
			try (InputStream in = openInput(context, fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			if (isCancelled()) return;
			try {
				JSONObject json = new JSONObject(text);
				playlist = fromJson(json);
				savedAtMillis = json.getLong("savedAtMillis");
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Not a saved playlist: " + fileName, e);
			}
			if (!isCancelled()) {
				state = LoadState.LOADED;
			}
		}

		/** Writes the playlist to the named file with the current time as its save time. */
		public void save(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try {
				savedAtMillis = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("savedAtMillis", savedAtMillis);
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException | IllegalArgumentException | IOException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			state = LoadState.SAVED;
		}

		private static InputStream openInput(Context context, String fileName) throws FileNotFoundException {
			try {
				return context.openFileInput(fileName);
			} catch (IllegalArgumentException e) {
				// a name with a path separator
				throw new FileNotFoundException(fileName);
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("name", p.name);
			json.put("className", p.className);
			json.put("folder", p.folder);
			json.put("order", nameOf(p.order));
			json.put("repeatMode", nameOf(p.repeatMode));
			json.put("loadMode", nameOf(p.loadMode));
			json.put("expandState", nameOf(p.expandState));
			json.put("playerState", nameOf(p.playerState));
			json.put("currentIndex", p.currentIndex);
			json.put("progressPercent", p.progressPercent);
			json.put("requestRange", p.requestRange);
			json.put("fileCount", p.fileCount);
			json.put("trackCount", p.trackCount);
			JSONArray shuffle = new JSONArray();
			for (Integer index : p.shuffleOrder) {
				shuffle.put(index.intValue());
			}
			json.put("shuffleOrder", shuffle);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject entry = new JSONObject();
				entry.put("location", item.location);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("album", item.album);
				entry.put("artist", item.artist);
				entry.put("year", item.year);
				entry.put("type", nameOf(item.type));
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.name = json.optString("name", null);
			p.className = json.optString("className", null);
			p.folder = json.optString("folder", null);
			p.order = enumOf(PlaylistOrder.class, json.optString("order", null));
			p.repeatMode = enumOf(RepeatMode.class, json.optString("repeatMode", null));
			p.loadMode = enumOf(LoadMode.class, json.optString("loadMode", null));
			p.expandState = enumOf(PlaylistBuilder.ExpandState.class, json.optString("expandState", null));
			p.playerState = enumOf(AudioService.State.class, json.optString("playerState", null));
			p.currentIndex = json.getInt("currentIndex");
			p.progressPercent = json.getInt("progressPercent");
			p.requestRange = json.getInt("requestRange");
			p.fileCount = json.getInt("fileCount");
			p.trackCount = json.getInt("trackCount");
			JSONArray shuffle = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < shuffle.length(); i++) {
				p.shuffleOrder.add(shuffle.getInt(i));
			}
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(entry.optString("location", null),
						entry.optString("title", null), entry.optString("description", null),
						enumOf(AudioItem.TrackType.class, entry.optString("type", null)));
				item.album = entry.optString("album", null);
				item.artist = entry.optString("artist", null);
				item.year = entry.optString("year", null);
				p.items.add(item);
			}
			return p;
		}

		// A null value is left out of the JSON and read back as null.
		private static String nameOf(Enum<?> value) {
			return value == null ? null : value.name();
		}

		private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
			return name == null ? null : Enum.valueOf(type, name);
		}
	}
}
