/*
 * Runs a playlist screen backed by Audioplayer_1595761440_955f853521_PlaylistManager. Its
 * broadcast and extra names are written out in full, and its helpers are static methods that take
 * the owning screen. It asks the manager to load PLAYLIST_FILE, expands from four string arrays
 * when nothing was saved, and lists titles once a playlist is ready. A tap resolves the track with
 * TrackFetcher and hands the path to AudioService. A long press reads details on a worker thread,
 * and the main thread applies them only while that thread is still trackInfoLoader.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Player screen: lists the track titles of its playlist; a tap plays a track through AudioService,
 * a long press shows the track's info in dialog 2.
 */
public class Audioplayer_1595761440_955f853521 extends ListActivity
{
	static final String PLAYLIST_FILE = "Audioplayer_1595761440_955f853521.playlist";

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	boolean trackInfoAvailable;
	String fetchErrorMessage;

	/**
	 * Dialog 2's message, made by displayTrackInfo.
	 */
	private String trackInfoText;
	/**
	 * The info lookup in flight. A lookup that is no longer this one has its result dropped.
	 */
	private Thread trackInfoLoader;
	private Playlist playlist;
	private ArrayAdapter<String> titles;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// These strings must match the manager's broadcast actions exactly, because a mismatch
			// here sends every reply down the show branch.
			if("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
			{
				expandPlaylist();
			}
			else
			{
				// Any other action that passes the filter, loaded or expanded, shows the manager's
				// current playlist.
				showPlaylist(Audioplayer_1595761440_955f853521_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(titles);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A position indexes playlist.tracks directly, since showPlaylist adds one title
				// per track in order.
				loadTrackInfo(playlist.tracks.get(position));
				return true;
			}
		});
		IntentFilter filter = new IntentFilter("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		// Every category an intent carries must be in the filter, so CATEGORY_DEFAULT is added to
		// match broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so the manager's reply cannot be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1595761440_955f853521_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
	}

	@Override protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Clearing trackInfoLoader makes a lookup that finishes after destruction drop its result.
		removeTrackInfo(this);
		super.onDestroy();
	}

	/**
	 * No saved playlist: the screen's four string arrays make it, and it is saved.
	 */
	private void expandPlaylist()
	{
		// A current playlist is kept. Only when the manager holds none is one built from the
		// screen's name and the app name before expanding.
		if(Audioplayer_1595761440_955f853521_PlaylistManager.getCurrentPlaylist() == null)
		{
			Audioplayer_1595761440_955f853521_PlaylistManager.setCurrentPlaylist(
					new Playlist.PlaylistExpander("Audioplayer_1595761440_955f853521", getString(R.string.app_name)).build());
		}
		// The four array ids and the filename go to the manager as extras; SAVE_AFTER_EXPANDING
		// set to true asks it to write the result to PLAYLIST_FILE.
		Intent intent = new Intent("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.EXPAND", null, this, Audioplayer_1595761440_955f853521_PlaylistManager.class);
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILES_RES_ID", R.array.audioplayer_1595761440_955f853521_files);
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.audioplayer_1595761440_955f853521_titles);
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_1595761440_955f853521_descriptions);
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audioplayer_1595761440_955f853521_track_types);
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist current)
	{
		playlist = current;
		// Clearing before adding means a second broadcast replaces the titles instead of doubling
		// them.
		titles.clear();
		for(AudioItem item : current.tracks)
		{
			titles.add(item.title);
		}
	}

	@Override protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		final AudioItem item = playlist.tracks.get(position);
		final ResolvedTrackCallback callback = new ResolvedTrackCallback(this, item);
		// Reset for each tap, so only a message set while handling this tap's error produces a
		// toast.
		fetchErrorMessage = null;
		TrackFetcher.fetch(this, item.location, new TrackFetcher.FetchCallback()
		{
			@Override public void onTrackFetched(ResolvedTrack track)
			{
				callback.onTrackFetched(track);
			}

			@Override public void onFetchError(String message, int errorCode)
			{
				callback.onFetchError(message, errorCode);
				if(fetchErrorMessage != null)
				{
					Toast.makeText(Audioplayer_1595761440_955f853521.this, fetchErrorMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	static void fetchTrackSucceeded(Audioplayer_1595761440_955f853521 owner, AudioItem item, ResolvedTrack track)
	{
		// Static, so the screen is passed in. The playlist location goes with the resolved path so
		// AudioService can find this track when it ends and continue with the next one.
		owner.startService(AudioService.playIntent(owner, item.location, track.path));
	}

	private void loadTrackInfo(final AudioItem item)
	{
		// Any earlier lookup stops counting, so only this press's result can reach the dialogs.
		removeTrackInfo(this);
		// Shows the progress dialog while the worker reads; cancelling it clears trackInfoLoader.
		showDialog(3);
		trackInfoLoader = new Thread()
		{
			@Override public void run()
			{
				// The details are read on the worker thread; the main thread receives only the
				// Runnable to run.
				final Runnable result = readTrackInfo(item);
				final Thread loader = this;
				runOnUiThread(() ->
				{
					// Checked on the main thread, where trackInfoLoader is also set and cleared. A
					// lookup that was cancelled or replaced by a newer press never runs its
					// result.
					if(trackInfoLoader == loader) result.run();
				});
			}
		};
		trackInfoLoader.start();
	}

	/**
	 * Runs off the main thread and gives what the main thread is to run.
	 */
	private Runnable readTrackInfo(final AudioItem item)
	{
		// A location that is not an existing local file, such as an http URL, skips the details
		// read.
		if(!new File(item.location).isFile()) return new ShowTrackInfoRunnable(this, item);
		try
		{
			final TrackDetails details = TrackDetails.read(item.location);
			return () -> new TrackDetailsCallback(this, item).onTrackInfo(details);
		}
		catch(RuntimeException e)
		{
			// Only RuntimeException is caught; a failed read becomes a Runnable for the main
			// thread rather than an uncaught exception on the worker.
			return new UnableToGetInfoRunnable(this);
		}
	}

	static void removeTrackInfo(Audioplayer_1595761440_955f853521 owner)
	{
		owner.trackInfoLoader = null;
	}

	static void displayTrackInfo(Audioplayer_1595761440_955f853521 owner)
	{
		// Builds dialog 2's message as five lines in a fixed order; a field never set shows as the
		// text null.
		owner.trackInfoText = owner.infoArtist + "\n" + owner.infoAlbum + "\n" + owner.infoYear + "\n" + owner.infoComment + "\n" + owner.infoLocation;
	}

	/**
	 * The screen's title names the track whose info is showing.
	 */
	static void updateAllWidgets(Audioplayer_1595761440_955f853521 owner)
	{
		owner.setTitle(owner.trackInfoAvailable ? owner.infoTitle : owner.getString(R.string.app_name));
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		if(id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog clears trackInfoLoader, so a lookup that finishes
			// later is dropped.
			dialog.setOnCancelListener(d -> removeTrackInfo(this));
			return dialog;
		}
		if(id == 2)
		{
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText).create();
			dialog.setOnDismissListener(d ->
			{
				// Dismissing the info dialog clears trackInfoAvailable, so updateAllWidgets sets
				// the title back to the app name.
				trackInfoAvailable = false;
				updateAllWidgets(this);
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// A managed dialog is created once and reused, so every showing of dialog 2 copies the
			// current title and message in here.
			dialog.setTitle(infoTitle);
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}
}
