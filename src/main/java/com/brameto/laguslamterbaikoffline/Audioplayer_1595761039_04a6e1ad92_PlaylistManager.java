/*
 * Runs playlist work off the main thread as a queued IntentService: LOAD reads a stored playlist
 * file and checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each phase is recorded through
 * setStatus in SharedPreferences, so other components can poll it with readStatus and the
 * isLoading, isSaving and isExpanding helpers. Results are announced by local broadcasts, and a
 * successful load or expand replaces the static currentPlaylist that EXPAND and SAVE then read.
 * CANCEL is caught in onStartCommand on the main thread and reaches the running worker through the
 * volatile fields. broadcastManager is set in onCreate, so every broadcast needs onCreate to have
 * run first.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595761039_04a6e1ad92_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, and onDestroy reads it on the main thread while the worker writes it, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; the worker checks it in the LOAD and EXPAND
	 * branches.
	 */
	private volatile boolean cancelled;
	/**
	 * The store currently being read or written; CANCEL and onDestroy mark it CANCELLED so the
	 * worker can see the cancellation.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	/**
	 * Expander created by the EXPAND action; CANCEL and onDestroy cancel it, and LOAD also treats
	 * its cancelled state as a cancelled load.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist;
	 * replaced after a successful LOAD or EXPAND, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1595761039_04a6e1ad92_PlaylistManager() {
		super("Audioplayer_1595761039_04a6e1ad92_PlaylistManager");
	}

	/**
	 * Create the {@link android.content.Intent} object that makes the
	 * manager load the given playlist file, whatever its age.
	 *
	 * @return An Intent object
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent intent = new Intent("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1595761039_04a6e1ad92_PlaylistManager.class);
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFileName);
		// A zero max age makes loadPlaylist accept the file at any age, because its check passes
		// whenever maxAgeMillis <= 0; without this extra onHandleIntent would use its one-day
		// default.
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
	 * read throws nothing, so status stays whatever the caller set.
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		this.playlistFile = new Playlist.PlaylistStore();
		if (this.playlistFile != null) {
			try {
				// Taken before the read so the age is measured from the moment loading started.
				final long currentTimeMillis = System.currentTimeMillis();
				this.playlistFile.read(this, playlistFilename);
				// A cancelled read sets neither playlist nor status; onHandleIntent then sees
				// isCancelled and reports CANCELLED_LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
					if (this.playlistFile.isFailed()) status = PlaylistStatus.ERROR_LOADING;
				} else {
					final long ageMillis = currentTimeMillis - this.playlistFile.timestamp;
					// With a max of 86400000, an age of 3600000 loads as FRESH, an age of 90000000
					// is STALE, and a timestamp 1000 ms in the future gives an age of -1000, also
					// STALE; a max of 0 or less accepts all three.
					if (maxAgeMillis <= 0L || !(ageMillis < 0L || ageMillis > maxAgeMillis)) {
						playlist = this.playlistFile.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught ahead of IOException, of which it is a subclass, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Only the catch blocks and a failed read set the local status, so a FRESH or STALE
		// already written is not overwritten.
		if (status != null) {
			this.setStatus(status);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; writeStatus stores enum names, which
	 * valueOf maps back to constants.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
					.name()));
		}
		return status;
	}

	/**
	 * Shared start of the action and broadcast strings used throughout this class, which add
	 * "action." or "broadcast." and a name.
	 */
	public static String getActionPrefix() {
		return "com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1595761039_04a6e1ad92_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Builds a PlaylistStore object from the specified playlist, then writes it
	 * to the given file.
	 *
	 * @param playlist The playlist to save.
	 * @param playlistFilename The name of the file in which to save the data.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// A null filename still reaches broadcastError, which then leaves out the FILENAME extra.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
		} else {
			// SAVING is set before the write so isSaving reports true meanwhile, and onDestroy
			// leaves a store alone while this status holds.
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistStore(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.write(this, playlistFilename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(playlistFilename);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.broadcast.PLAYLIST_SAVED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, value.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so each caller sets the error status before
	 * calling this; the FILENAME and PLAYLIST_ID extras are added only when not null.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.STATUS", this.status.name());
		if (playlistFilename != null) {
			statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1595761039_04a6e1ad92_PlaylistManager.currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading and as saving in the helpers below, since an expand may end in a
	 * save.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// A read or write is flagged CANCELLED unless the status is SAVING, so a save under way is
		// not marked cancelled here.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistFile != null
				&& (this.playlistFile.isReading() || this.playlistFile.isWriting())) {
			this.playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// A pending expander is cancelled as well as a running one.
		if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, in the order they were
		// queued.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before any checks so isLoading reports true for the whole load,
				// including the failure paths.
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than 86400000 ms (one day) are rejected as STALE.
				final long maxAgeMillis = intent.getLongExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled read reports
					// CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
					if (this.cancelled
							|| (this.playlistFile != null && this.playlistFile.isCancelled())
							|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.broadcast.PLAYLIST_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist already get the new playlist.
							Audioplayer_1595761039_04a6e1ad92_PlaylistManager.currentPlaylist = playlist;
							statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
							statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(statusIntent);
						}
					} else {
						final Intent statusIntent = new Intent();
						statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.STATUS", this.status.name());
						statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
						this.broadcastManager.sendBroadcast(statusIntent);
					}
				} else {
					// A null or empty filename fails at once without touching storage.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
				}
			} else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever LOAD or setCurrentPlaylist stored; with none, the
				// outer else reports ERROR_EXPANDING with no playlist id.
				final Playlist playlist = Audioplayer_1595761039_04a6e1ad92_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the flag; a null filename passes the
					// first test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename)
							&& intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before the build starts ends here, before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander keeps the playlist's id and title and copies its
							// description, author, genre and artwork, then adds tracks from the
							// four parallel string arrays.
							this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistBuilder != null) {
								final String[] trackNames = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								this.playlistBuilder.description = playlist.description;
								this.playlistBuilder.author = playlist.author;
								this.playlistBuilder.genre = playlist.genre;
								this.playlistBuilder.artwork = playlist.artwork;
								expandedPlaylist = this.playlistBuilder.addTracks(trackNames, trackTitles,
										trackDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build wins over any result it produced.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is recorded before the service callback and the broadcast, and
						// a later save can still move it on to SAVING and then SAVED or
						// ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						// Runs before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers reading
							// getCurrentPlaylist get the expanded playlist.
							Audioplayer_1595761039_04a6e1ad92_PlaylistManager.currentPlaylist = expandedPlaylist;
							statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(statusIntent);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE always writes currentPlaylist; savePlaylist sets SAVING again and turns a
				// null playlist into ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audioplayer_1595761039_04a6e1ad92_PlaylistManager.currentPlaylist,
						playlistFilename);
			} else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is busy rather than waiting its turn.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				// The CANCEL intent is still passed to super and queued, and onHandleIntent then
				// does nothing with it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
