/*
 * Holds four strings that the constructor sets and that stay public and writable. Nothing checks
 * them; AudioService and the player screens read title and location directly.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * One track of a playlist. The location is a file path or an http(s) URL.
 */
public class AudioItem {
	public String title;
	public String location;
	public String description;
	public String type;

	public AudioItem(final String title, final String location, final String description, final String type) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.type = type;
	}
}
