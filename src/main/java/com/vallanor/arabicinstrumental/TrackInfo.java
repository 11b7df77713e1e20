/*
 * Plain, mutable holder for a track's artist, album and year tags.
 */
package com.vallanor.arabicinstrumental;

// Tags of a track
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
