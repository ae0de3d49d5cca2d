/*
 * Runs the same tests against three playlist-manager IntentServices. Each has its own action
 * prefix derived from its class name and its own names for the load-intent factory, status reader
 * and saving flag, all reached through reflection. Work goes in through AndroidHost.start, and the
 * broadcasts gathered in received report the outcome, while the static current playlist and the
 * files on disk show the resulting state. cancelled() instead drives the service's worker looper
 * by hand, so a CANCEL can be queued behind a LOAD or EXPAND that has not yet run.
 */
package com.brameto.laguslamterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * LOAD, EXPAND, SAVE and CANCEL of the three playlist managers, each run through its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Unlike action names, extra names share one prefix across all three managers.
	 */
	private static final String EXTRA = "com.brameto.laguslamterbaikoffline.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row gives the manager class, then the names of its static load-intent factory, its
		// status reader and its saving-flag reader, which differ from one manager to another.
		return Arrays.asList(new Object[][] {
				{Audioplayer_1595761039_04a6e1ad92_PlaylistManager.class, "createLoadIntent", "readStatus", "isSaving"},
				{Audioplayer_1595761283_e911da03ef_PlaylistManager.class, "createLoadIntent", "readStatus", "isSavingOrExpanding"},
				{Audioplayer_1595761440_955f853521_PlaylistManager.class, "loadIntent", "getStatus", "isSaving"}});
	}

	private final Class<? extends IntentService> manager;
	private final String loadIntentName;
	private final String statusName;
	private final String savingName;
	private final String prefix;
	private final List<Intent> received = new ArrayList<>();
	private Application context;

	public PlaylistManagersTest(Class<? extends IntentService> manager, String loadIntentName, String statusName, String savingName) {
		this.manager = manager;
		this.loadIntentName = loadIntentName;
		this.statusName = statusName;
		this.savingName = savingName;
		// For example, "Audioplayer_1595761039_04a6e1ad92_PlaylistManager" gives
		// "com.brameto.laguslamterbaikoffline.Audioplayer_1595761039_04a6e1ad92.PlaylistManager.".
		this.prefix = "com.brameto.laguslamterbaikoffline." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The current playlist is static, so each test starts with none.
		setCurrent(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent action(String name) {
		return new Intent(prefix + "action." + name, null, context, manager);
	}

	private Intent expandIntent(String filename, boolean save) {
		// All three managers expand the same screen's arrays, looked up by resource name.
		String screen = "audioplayer_1595761283_e911da03ef_";
		Intent intent = action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", res(screen + "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", res(screen + "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(screen + "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(screen + "track_types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		// With a null filename the FILENAME extra is left out entirely.
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	private int res(String name) {
		// getIdentifier returns 0 when no array has that name.
		return context.getResources().getIdentifier(name, "array", context.getPackageName());
	}

	private Intent last() {
		return received.get(received.size() - 1);
	}

	private String lastAction() {
		// Strips the prefix plus "broadcast." so tests compare short names such as
		// "PLAYLIST_SAVED".
		return last().getAction().substring(prefix.length() + "broadcast.".length());
	}

	private Playlist current() {
		// Each manager is known here only as an IntentService class, so its static methods are
		// called by name.
		return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
	}

	private void setCurrent(Playlist playlist) {
		ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
	}

	private boolean reader(String name) {
		// Readers are looked up with a ContextWrapper parameter, so the declared type has to match
		// exactly for reflection to find them.
		return ReflectionHelpers.callStaticMethod(manager, name, ClassParameter.from(ContextWrapper.class, context));
	}

	private PlaylistStatus status() {
		return ReflectionHelpers.callStaticMethod(manager, statusName, ClassParameter.from(ContextWrapper.class, context));
	}

	private static Playlist playlist(String id) {
		Playlist playlist = new Playlist.PlaylistExpander(id, "Name").build();
		// A single recognisable track, "/old.mp3", to check for after a save and reload.
		playlist.tracks.add(new AudioItem("Old", "/old.mp3", "", "audio/mpeg"));
		return playlist;
	}

	@Test
	public void savedPlaylistLoadsFresh() {
		setCurrent(playlist("p1"));
		AndroidHost.start(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "fresh.playlist"));
		assertEquals("PLAYLIST_SAVED", lastAction());
		assertEquals(PlaylistStatus.SAVED, status());

		setCurrent(null);
		Intent load = ReflectionHelpers.callStaticMethod(manager, loadIntentName,
				ClassParameter.from(Context.class, context), ClassParameter.from(String.class, "fresh.playlist"));
		AndroidHost.start(manager, load);
		assertEquals("PLAYLIST_LOADED", lastAction());
		assertEquals("p1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The file was just written and no maximum age is given, so it loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("/old.mp3", current().tracks.get(0).location);
		assertFalse(reader("isLoading"));
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndNoName() throws Exception {
		setCurrent(playlist("p2"));
		AndroidHost.start(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
		// Sleeping 20 ms and then allowing only 10 ms makes the saved file too old, which gives
		// STALE.
		Thread.sleep(20);
		AndroidHost.start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("PLAYLIST_NOT_LOADED", lastAction());
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

		AndroidHost.start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"));
		assertEquals("PLAYLIST_NOT_LOADED", lastAction());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

		try (FileOutputStream out = context.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
			out.write("tracks=many\n".getBytes("UTF-8"));
		}
		AndroidHost.start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "bad.playlist"));
		assertEquals("PLAYLIST_NOT_LOADED", lastAction());
		// A file the store cannot read ends as ERROR_LOADING, still broadcast as
		// PLAYLIST_NOT_LOADED.
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		// A LOAD without a filename is reported as ERROR rather than PLAYLIST_NOT_LOADED.
		AndroidHost.start(manager, action("LOAD"));
		assertEquals("ERROR", lastAction());
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandTakesTheArraysAndSavesWhenAsked() {
		// Expanding with no current playlist fails with ERROR_EXPANDING.
		AndroidHost.start(manager, expandIntent("expanded.playlist", false));
		assertEquals("ERROR", lastAction());
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

		setCurrent(playlist("p3"));
		AndroidHost.start(manager, expandIntent("expanded.playlist", false));
		assertEquals("PLAYLIST_EXPANDED", lastAction());
		// The current playlist keeps its id, while its track count and second title come from the
		// screen's arrays.
		assertEquals("p3", current().id);
		assertEquals(3, current().tracks.size());
		assertEquals("Track 2", current().tracks.get(1).title);
		// The expanded playlist is the very object held in AudioService's static playlist field.
		assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		// With save set to false, nothing is written.
		assertFalse(context.getFileStreamPath("expanded.playlist").exists());

		AndroidHost.start(manager, expandIntent("expanded.playlist", true));
		assertEquals("PLAYLIST_SAVED", lastAction());
		// The 10 is the length of "broadcast."; EXPANDED comes just before SAVED.
		assertEquals("PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction().substring(prefix.length() + 10));
		assertTrue(context.getFileStreamPath("expanded.playlist").exists());
	}

	@Test
	public void saveWithoutPlaylistOrNameFails() {
		AndroidHost.start(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
		assertEquals("ERROR", lastAction());
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));

		setCurrent(playlist("p4"));
		// A save with no filename fails too, and the earlier name was never written.
		AndroidHost.start(manager, action("SAVE"));
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
		assertFalse(context.getFileStreamPath("none.playlist").exists());
	}

	/** CANCEL reaches the manager while its worker holds a LOAD or an EXPAND back. */
	@Test
	public void cancelStopsLoadingAndExpanding() {
		assertEquals("CANCELLED_LOADING", cancelled(action("LOAD").putExtra(EXTRA + "FILENAME", "any.playlist")));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// The cancelled LOAD sends no broadcast besides the cancellation error.
		assertEquals(1, received.size());
		// After the cancel, none of the loading, saving or expanding flags remain set.
		assertFalse(reader("isLoading") || reader(savingName) || reader("isExpanding"));

		setCurrent(playlist("p5"));
		assertEquals("CANCELLED_EXPANDING", cancelled(expandIntent(null, false)));
		// A cancelled expansion leaves the current playlist in place.
		assertEquals("p5", current().id);
	}

	/** The status that the first broadcast after the work tells. */
	private String cancelled(Intent work) {
		int before = received.size();
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		// mServiceLooper is IntentService's private field holding the looper of its worker thread.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		ShadowLooper workerShadow = shadowOf(worker);
		// Pausing the worker keeps each started command queued, so the CANCEL arrives before the
		// work has run.
		workerShadow.pause();
		controller.withIntent(work).startCommand(0, 1);
		controller.withIntent(action("CANCEL")).startCommand(0, 2);
		// Once unpaused, the worker runs both commands in the order they were queued.
		workerShadow.unPause();
		workerShadow.idle();
		// Idling the main looper delivers the broadcasts to received.
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		// The first broadcast after the counted size must be the ERROR that reports the
		// cancellation.
		Intent first = received.get(before);
		assertEquals(prefix + "broadcast.ERROR", first.getAction());
		return first.getStringExtra(EXTRA + "STATUS");
	}
}
