/*
 * Immutable holder of one resolved file path.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * A track made playable: the path of its file on disk.
 */
final class ResolvedTrack {

	final String path;

	ResolvedTrack(final String path) {
		this.path = path;
	}
}
