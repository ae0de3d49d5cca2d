/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread, and
 * reports each outcome with a local broadcast. Every status change is also written to private
 * shared preferences so other components can query it. LOAD reads a stored playlist through a
 * PlaylistStore and drops it if it is too old; on success it notifies AudioService and becomes the
 * current playlist. EXPAND builds a new playlist from four resource string arrays on top of the
 * static current playlist, and may then save it. SAVE writes the current playlist to a file, while
 * CANCEL is acted on in onStartCommand by flagging the running store or expander.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595761283_e911da03ef_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives one service instance. EXPAND and SAVE read it, so a LOAD or
	 * setCurrentPlaylist must come first or they report an error. It is assigned only by
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by the worker thread and read on the main thread in onDestroy, hence volatile;
	 * setStatus keeps it equal to the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never reset, so later LOAD and EXPAND requests on the same
	 * instance are also reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save, and kept in a field so onStartCommand and onDestroy can
	 * cancel the store in use.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	/**
	 * The returned text matches the start of the ACTION_ constants, but not of the EXTRA_
	 * constants.
	 */
	public static String getPrefix()
	{
		return "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.";
	}

	public Audioplayer_1595761283_e911da03ef_PlaylistManager()
	{
		super("Audioplayer_1595761283_e911da03ef_PlaylistManager");
	}

	public @Override void onCreate()
	{
		super.onCreate();

		// Every broadcast goes through this local manager, so only receivers registered with it in
		// this process get them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	public @Override int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			// CANCEL must act here, on the calling thread, because onHandleIntent runs requests
			// one after another and a queued cancel would only arrive once the work it should stop
			// had finished.
			if(ACTION_CANCEL.equals(action))
			{
				// Set the cancelled flag.
				cancelled = true;

				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The intent, CANCEL included, is still queued; onHandleIntent then ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	public @Override void onDestroy()
	{
		// A store that is writing during SAVING is left alone, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;

		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	protected @Override void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 h = 86,400,000 ms; createLoadIntent sends 0,
				// which turns the age check in loadPlaylist off.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A missing or empty file name fails at once; when it was null the error broadcast
				// carries no file name extra.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result here means loadPlaylist set a status such as STALE,
						// NOT_FOUND or ERROR_LOADING, and that status travels in EXTRA_STATUS so
						// receivers can tell why.
						if(playlist != null)
						{
							broadcastLoaded(filename, playlist);
						}
						else
						{
							// The playlist could not be loaded.
							// Broadcast that it was not loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Held in a local so the whole expansion works on one playlist even if the static
				// field is changed meanwhile.
				Playlist existingPlaylist = currentPlaylist;
				if(existingPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = existingPlaylist.id;
					// Missing ids default to 0 and reach getStringArray unchecked, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off; a null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}
					else
					{
						expandedPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, existingPlaylist);
					}

					// Only the expander is checked here because the cancelled flag was tested just
					// before expanding.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						// Order matters: AudioService learns of the playlist first,
						// broadcastExpanded then makes it current, and an optional save afterwards
						// moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Inform the audio service that the playlist has been expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast the expanded playlist.
						broadcastExpanded(existingPlaylist, expandedPlaylist);

						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves the current playlist under the file name specified.
				Playlist playlist = getCurrentPlaylist();
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences("com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored "STATUS" entry stay the
	 * same.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; it reflects the last status written, even
	 * from a service instance that is no longer running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences("com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			if(sharedPref.contains("STATUS"))
			{
				String statusString = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * Returns the playlist only when the stored copy is readable, not cancelled and fresh enough;
	 * in every other case it returns null after setting the matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistStore();

		if(playlistLoader != null)
		{
			try
			{
				long start = System.currentTimeMillis();

				playlistLoader.read(this, filename);

				// On a cancel no status is set here, on a failure ERROR_LOADING, and null is returned.
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// Example: a read starting at 10,000,000 ms on a store stamped 9,000,000 gives
					// an age of 1,000,000 ms, which passes the default 86,400,000 limit; a
					// timestamp later than the start gives a negative age and counts as STALE.
					long currentAge = start - playlistLoader.timestamp;

					if(maxAgeMilliseconds > 0 && (currentAge < 0 || currentAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh store is converted and handed to AudioService;
						// currentPlaylist is set later, in broadcastLoaded.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException, a subclass of IOException, is caught first so a missing
				// file reports NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast goes out, so receivers calling getCurrentPlaylist already
			// see the loaded playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A new expander takes the existing id, name and metadata, and adds the tracks read from the
	 * four arrays. Null is returned only when no Resources are available.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist existingPlaylist)
	{
		Playlist playlist = null;

		Resources resources = getResources();
		if(resources != null)
		{
			// Load the track files, titles, descriptions and types from the resources.
			String[] filenames;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;

			playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
			if(playlistExpander != null)
			{
				filenames = resources.getStringArray(filesResId);
				titles = resources.getStringArray(titlesResId);
				descriptions = resources.getStringArray(descriptionsResId);
				trackTypes = resources.getStringArray(trackTypesResId);

				playlistExpander.author = existingPlaylist.author;
				playlistExpander.genre = existingPlaylist.genre;
				playlistExpander.description = existingPlaylist.description;
				playlistExpander.artwork = existingPlaylist.artwork;

				playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
			}
		}

		return playlist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// Both states count as loading; the check reads the stored status, not the field.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void broadcastExpanded(Playlist existingPlaylist, Playlist expandedPlaylist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the new playlist becomes current before receivers are told.
		currentPlaylist = expandedPlaylist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty file name, fails with ERROR_SAVING without touching
		// any file.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field means onDestroy sees this store, but leaves it running while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
					
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the error status the caller set just before, and the file name and
		// playlist id are only added when non-null, so receivers must allow for them being absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Request actions handled by onHandleIntent; CANCEL is handled in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the outgoing local broadcasts.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.brameto.laguslamterbaikoffline.Audioplayer_1595761283_e911da03ef.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595761283_e911da03ef_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so any readable stored playlist is accepted
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
