/*
 * Runs a list screen from a playlist held by Audioplayer_1595761283_e911da03ef_PlaylistManager.
 * onCreate registers for the manager's three broadcasts, then asks it to load PLAYLIST_FILE. A
 * not-loaded reply starts expansion from four string arrays; a loaded or expanded reply fills the
 * adapter with titles. A tap resolves the track through TrackFetcher and starts AudioService. A
 * long press reads track details on a background thread and passes the result to the main thread,
 * where trackInfoLoader decides whether it is still wanted. Dialog 3 is the progress dialog and
 * dialog 2 shows the info.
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
public class Audioplayer_1595761283_e911da03ef extends ListActivity {

	static final String PLAYLIST_FILE = "Audioplayer_1595761283_e911da03ef.playlist";

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoPath;
	boolean showingTrackInfo;
	String lastErrorMessage;

	/**
	 * Dialog 2's message, made by prepareTrackInfo.
	 */
	private String trackInfoText;
	/**
	 * The info lookup in flight. A lookup that is no longer this one has its result dropped.
	 */
	private Thread trackInfoLoader;
	private Playlist playlist;
	private ArrayAdapter<String> titles;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action in the filter, loaded or expanded, means the manager's current
			// playlist is ready to show.
			if (Audioplayer_1595761283_e911da03ef_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist(Audioplayer_1595761283_e911da03ef_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(titles);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A list position indexes playlist.tracks directly, because showPlaylist adds
				// titles in track order.
				loadTrackInfo(playlist.tracks.get(position));
				return true;
			}
		});
		IntentFilter filter = new IntentFilter(Audioplayer_1595761283_e911da03ef_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1595761283_e911da03ef_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1595761283_e911da03ef_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the reply broadcast cannot arrive with no
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1595761283_e911da03ef_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops later broadcasts from reaching a destroyed screen. Clearing
		// trackInfoLoader drops the result of a lookup still running.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		stopTrackInfoLoading();
		super.onDestroy();
	}

	/**
	 * No saved playlist: the screen's four string arrays make it, and it is saved.
	 */
	private void expandPlaylist() {
		// A playlist the manager already holds is kept. Only when there is none does a
		// PlaylistExpander build one from the screen's name and the app name.
		if (Audioplayer_1595761283_e911da03ef_PlaylistManager.getCurrentPlaylist() == null) {
			Audioplayer_1595761283_e911da03ef_PlaylistManager.setCurrentPlaylist(
					new Playlist.PlaylistExpander("Audioplayer_1595761283_e911da03ef", getString(R.string.app_name)).build());
		}
		Intent intent = new Intent(Audioplayer_1595761283_e911da03ef_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1595761283_e911da03ef_PlaylistManager.class);
		intent.putExtra(Audioplayer_1595761283_e911da03ef_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1595761283_e911da03ef_files);
		intent.putExtra(Audioplayer_1595761283_e911da03ef_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1595761283_e911da03ef_titles);
		intent.putExtra(Audioplayer_1595761283_e911da03ef_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1595761283_e911da03ef_descriptions);
		intent.putExtra(Audioplayer_1595761283_e911da03ef_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1595761283_e911da03ef_track_types);
		intent.putExtra(Audioplayer_1595761283_e911da03ef_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1595761283_e911da03ef_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist current) {
		playlist = current;
		// The adapter is cleared first, so a later EXPANDED broadcast replaces the titles rather
		// than adding to them.
		titles.clear();
		for (AudioItem item : current.tracks) {
			titles.add(item.title);
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		final AudioItem item = playlist.tracks.get(position);
		final TrackFetchCallback callback = new TrackFetchCallback(this, item);
		// Cleared for each tap, so a toast appears only if handling this tap's error sets a new
		// message.
		lastErrorMessage = null;
		TrackFetcher.fetch(this, item.location, new TrackFetcher.FetchCallback() {
			@Override
			public void onTrackFetched(ResolvedTrack track) {
				callback.onTrackFetched(track);
			}

			@Override
			public void onFetchError(String message, int errorCode) {
				callback.onFetchError(message, errorCode);
				if (lastErrorMessage != null) {
					Toast.makeText(Audioplayer_1595761283_e911da03ef.this, lastErrorMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	void onTrackResolved(AudioItem item, ResolvedTrack track) {
		// The playlist location travels with the resolved path so that AudioService can find this
		// track in its playlist when it finishes and move on to the next one.
		startService(AudioService.playIntent(this, item.location, track.path));
	}

	private void loadTrackInfo(final AudioItem item) {
		// Clearing first means a lookup still running from an earlier press is ignored when it
		// returns.
		stopTrackInfoLoading();
		// Shows the indeterminate progress dialog; cancelling it clears trackInfoLoader, so the
		// pending result is dropped.
		showDialog(3);
		trackInfoLoader = new Thread() {
			@Override
			public void run() {
				// The file is read here on the new thread; only the returned Runnable goes to the
				// main thread.
				final Runnable result = readTrackInfo(item);
				final Thread loader = this;
				runOnUiThread(() -> {
					// The check runs on the main thread, where trackInfoLoader is set and cleared,
					// so a cancelled or superseded lookup's result never runs.
					if (trackInfoLoader == loader) result.run();
				});
			}
		};
		trackInfoLoader.start();
	}

	/**
	 * Runs off the main thread and gives what the main thread is to run.
	 */
	private Runnable readTrackInfo(final AudioItem item) {
		// A location that is not a local file, such as an http URL, skips reading details.
		if (!new File(item.location).isFile()) return new ShowTrackInfoTask(this, item);
		try {
			final TrackDetails details = TrackDetails.read(item.location);
			return () -> new TrackInfoCallback(this, item).onTrackInfo(details);
		} catch (RuntimeException e) {
			return new TrackInfoFailedTask(this);
		}
	}

	void stopTrackInfoLoading() {
		trackInfoLoader = null;
	}

	void prepareTrackInfo() {
		// Five lines in a fixed order; a field that was never set appears as the text null.
		trackInfoText = infoArtist + "\n" + infoAlbum + "\n" + infoYear + "\n" + infoComment + "\n" + infoPath;
	}

	/**
	 * The screen's title names the track whose info is showing.
	 */
	void refreshTrackInfo() {
		setTitle(showingTrackInfo ? infoTitle : getString(R.string.app_name));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only ids 3 and 2 are built here; any other id goes to the superclass.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(d -> stopTrackInfoLoading());
			return dialog;
		}
		if (id == 2) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText).create();
			// Dismissing the info dialog clears showingTrackInfo and sets the title back to the
			// app name.
			dialog.setOnDismissListener(d -> {
				showingTrackInfo = false;
				refreshTrackInfo();
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// A managed dialog is built once and reused, so each showing of dialog 2 has to copy
			// the current title and text in here.
			dialog.setTitle(infoTitle);
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}
}
