package com.brameto.laguslamterbaikoffline;

/**
 * The tags read from a track's file: artist, album and year.
 */
final class TrackDetails {

	final String artist;
	final String album;
	final String year;

	TrackDetails(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
