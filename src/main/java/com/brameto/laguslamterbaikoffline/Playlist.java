/*
 * Plain data holder with public fields, plus two helpers that produce one. PlaylistStore maps a
 * playlist to and from a Properties file and tracks its progress in a volatile state that another
 * thread may set to CANCELLED. PlaylistExpander collects tracks from parallel arrays, then build
 * copies them into a new Playlist. Both helpers check for cancellation once per track and are
 * meant to be polled through their is* methods.
 */
package com.brameto.laguslamterbaikoffline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. PlaylistStore keeps one in an app file, and PlaylistExpander builds one
 * from the four string arrays of a screen.
 */
public class Playlist {
	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String genre;
	public String artwork;
	public List<AudioItem> tracks = new ArrayList<>();

	/**
	 * A new store reads a playlist file, one made from a playlist writes it. The file is a
	 * java.util.Properties file: the playlist's fields, "timestamp", "tracks" (the count) and
	 * "track.N.title", "track.N.location", "track.N.description", "track.N.type".
	 */
	public static class PlaylistStore {
		public enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop a read in progress. A write is not stopped:
		 * it writes the whole file, so that the SAVED that the managers report after it is true.
		 */
		public volatile StoreState state = StoreState.IDLE;
		/**
		 * When the file was written, in milliseconds.
		 */
		public long timestamp;
		/**
		 * Null for a store made with the no-argument constructor until a read gets as far as
		 * assigning it.
		 */
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException and a read failure IOException. Content that
		 * cannot be parsed leaves the store failed.
		 */
		public void read(final Context context, final String filename) throws IOException {
			state = StoreState.READING;
			final Properties properties = new Properties();
			try (InputStream in = context.openFileInput(filename)) {
				properties.load(in);
			} catch (final IllegalArgumentException e) {
				state = StoreState.FAILED;
				return;
			}
			try {
				// A missing key makes getProperty return null, and parseLong(null) throws
				// NumberFormatException, so a file without "timestamp" or "tracks" ends FAILED.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				final Playlist read = new Playlist();
				read.id = properties.getProperty("id");
				read.name = properties.getProperty("name");
				read.title = properties.getProperty("title");
				read.description = properties.getProperty("description");
				read.author = properties.getProperty("author");
				read.genre = properties.getProperty("genre");
				read.artwork = properties.getProperty("artwork");
				final int count = Integer.parseInt(properties.getProperty("tracks"));
				// When cancelled mid-loop, the partial list is still assigned to playlist below
				// and the state stays CANCELLED.
				for (int i = 0; i < count && state != StoreState.CANCELLED; i++) {
					read.tracks.add(new AudioItem(properties.getProperty("track." + i + ".title"),
							properties.getProperty("track." + i + ".location"),
							properties.getProperty("track." + i + ".description"),
							properties.getProperty("track." + i + ".type")));
				}
				// Assigned only after every field parses, so a FAILED read leaves the earlier
				// playlist in place.
				playlist = read;
			} catch (final NumberFormatException e) {
				state = StoreState.FAILED;
				return;
			}
			if (state != StoreState.CANCELLED) state = StoreState.DONE;
		}

		public void write(final Context context, final String filename) throws IOException {
			state = StoreState.WRITING;
			final Properties properties = new Properties();
			// Null fields are left out, and reading them back yields null again, so they
			// round-trip.
			put(properties, "id", playlist.id);
			put(properties, "name", playlist.name);
			put(properties, "title", playlist.title);
			put(properties, "description", playlist.description);
			put(properties, "author", playlist.author);
			put(properties, "genre", playlist.genre);
			put(properties, "artwork", playlist.artwork);
			// For two tracks this writes tracks=2 and the keys track.0.* and track.1.*, which is
			// the range read walks.
			properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				final AudioItem item = playlist.tracks.get(i);
				put(properties, "track." + i + ".title", item.title);
				put(properties, "track." + i + ".location", item.location);
				put(properties, "track." + i + ".description", item.description);
				put(properties, "track." + i + ".type", item.type);
			}
			// The stored timestamp and the field hold the same value, so a later read restores
			// exactly this number.
			timestamp = System.currentTimeMillis();
			properties.setProperty("timestamp", Long.toString(timestamp));
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				properties.store(out, null);
			}
			// Setting CANCELLED during a write does not stop it; the state is left CANCELLED
			// instead of DONE.
			if (state != StoreState.CANCELLED) state = StoreState.DONE;
		}

		private static void put(final Properties properties, final String key, final String value) {
			if (value != null) properties.setProperty(key, value);
		}

		/**
		 * The playlist read, or the one this store was made from.
		 */
		public Playlist toPlaylist(final Context context) {
			// The context is not used; the result is null if no read has assigned a playlist.
			return playlist;
		}

		public boolean isReading() {
			return state == StoreState.READING;
		}

		public boolean isWriting() {
			return state == StoreState.WRITING;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean isFailed() {
			return state == StoreState.FAILED;
		}
	}

	/**
	 * Builds a playlist with the given id and name from the four string arrays, one track per index
	 * of the files array.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String title;
		public String author;
		public String genre;
		public String description;
		public String artwork;
		private final String id;
		private final String name;
		/**
		 * Collects tracks across any number of addTracks calls; build copies them, so later
		 * additions do not reach a built playlist.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			// Only the first call moves PENDING to RUNNING; a cancelled or finished expander keeps
			// its state.
			if (state == State.PENDING) state = State.RUNNING;
			// files sets the count, so titles, descriptions and types must be at least as long, or
			// indexing throws. A cancel from another thread stops the loop at the next index.
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			if (state == State.CANCELLED) return null;
			final Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.artwork = artwork;
			playlist.tracks.addAll(tracks);
			// DONE does not block further calls; adding more tracks and building again gives a new
			// playlist with all tracks so far.
			state = State.DONE;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}
}
