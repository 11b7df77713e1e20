package com.vallanor.arabicinstrumental;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset, a file, a URL to download or stream, or a live stream.
 */
public class AudioItem implements Parcelable {

	/** The names match the strings of R.array.Audio625021_track_types. */
	public enum TrackType {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String location;
	public TrackType type;

	public AudioItem(String location, String title, String description, TrackType type) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isUrl() {
		if (location == null) return false;
		String lower = location.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** A path inside the app's assets: neither a URL nor an absolute path or file: URI. */
	public boolean isAsset() {
		return location != null && !isUrl() && !location.startsWith("/")
				&& !location.toLowerCase().startsWith("file:");
	}

	public boolean isDownloadable() {
		return isUrl() && !type.isLiveStream();
	}

	/** Trims the location and drops a trailing slash, so two spellings of one address compare equal. */
	public static String normalizeLocation(String location) {
		if (location == null) return "";
		String result = location.trim();
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Both null, or the same location after normalizeLocation, ignoring case. */
	public static boolean same(AudioItem a, AudioItem b) {
		if (a == null || b == null) return a == b;
		return normalizeLocation(a.location).equalsIgnoreCase(normalizeLocation(b.location));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof AudioItem)) return false;
		AudioItem item = (AudioItem) other;
		return Objects.equals(location, item.location) && type == item.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(location);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
