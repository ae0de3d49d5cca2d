/*
 * Runs the same tests once for each player screen in screens(), pairing the activity class with
 * its titles array. A local HttpServer serves eight fake audio bytes, or a small HTML page for
 * paths ending in .html. ShadowMediaPlayer hands over the player the screen creates, so its data
 * source and playing state can be checked. launch() writes a playlist under the screen's simple
 * name before starting the screen from the launcher; with no saved playlist the screen expands its
 * string arrays instead. Track info comes back from another thread, and await() waits for it by
 * idling the main looper.
 */
package com.brameto.laguslamterbaikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Listing, playing and track info on each player screen, started as the launcher starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
	/**
	 * Served as every audio body; cached and played files are compared against it byte for byte.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// "{0}" puts the screen class into each run's name.
		return Arrays.asList(new Object[][] {
				{Audioplayer_1595761283_e911da03ef.class, R.array.audioplayer_1595761283_e911da03ef_titles},
				{Audioplayer_1595761440_955f853521.class, R.array.audioplayer_1595761440_955f853521_titles}});
	}

	private final Class<? extends Activity> screen;
	private final int titlesArray;
	private Context context;
	private HttpServer server;
	private String base;
	private ShadowMediaPlayer player;
	private ActivityController<? extends Activity> controller;

	public PlayerScreensTest(Class<? extends Activity> screen, int titlesArray) {
		this.screen = screen;
		this.titlesArray = titlesArray;
	}

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// Current playlists are static, so both are cleared to keep one run's playlist out of the
		// next.
		Audioplayer_1595761283_e911da03ef_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1595761440_955f853521_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only paths ending in ".html" get the HTML answer; base + ".html" is the fetch-error
			// case.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = html ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// base ends in the screen's simple name, so each parameter run has its own URLs and cache
		// file names.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + screen.getSimpleName();
		// MediaInfo gives every data source a duration of 1000 ms and no preparation delay, so the
		// player can prepare and play at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the shadow of the most recently created player, the one the assertions inspect.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}

	@After
	public void tearDown() {
		// The support library's LocalBroadcastManager outlives the test: the screen's receiver leaves with it.
		if (controller != null) controller.pause().stop().destroy();
		server.stop(0);
	}

	@Test
	public void opensSavedPlaylistPlaysTapAndShowsTags() throws IOException {
		// The second track is a local file with tags, while the first is the remote URL.
		String local = file("b.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ListView list = launch(base + ".mp3", local);
		assertArrayEquals(new String[] {"Song 0", "Song 1"}, titles(list));

		// Tapping the remote entry downloads it into the cache and plays it from there.
		list.performItemClick(null, 0, 0);
		AndroidHost.run();
		// The cache path: an AudioCache directory on external storage, then the hex hash of the
		// URL, an underscore, and the last path segment, which here is the screen's simple name
		// plus ".mp3".
		File cached = new File(Environment.getExternalStorageDirectory(), "AudioCache/" + Integer.toHexString((base + ".mp3").hashCode()) + "_" + screen.getSimpleName() + ".mp3");
		assertArrayEquals(AUDIO, Files.readAllBytes(cached.toPath()));
		// The player is given the cached copy rather than the URL.
		assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		// The end of a track plays the next one of the loaded playlist.
		player.invokeCompletionListener();
		AndroidHost.run();
		assertEquals(DataSource.toDataSource(local), player.getDataSource());

		longPress(list, 1);
		// A long press shows a ProgressDialog first; assertInfoDialog then waits for the info
		// dialog that follows it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The message lines are artist, album and year, then a blank line, then the location.
		assertInfoDialog("Song 1", "Artist\nAlbum\n2001\n\n" + local);
	}

	@Test
	public void expandsAndSavesItsStringArraysWhenNoneSaved() {
		ListView list = launch();
		// With no saved playlist, the titles come from the screen's string array and the expanded
		// playlist is saved under the screen's name.
		assertArrayEquals(context.getResources().getStringArray(titlesArray), titles(list));
		assertTrue(context.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
	}

	@Test
	public void showsNotOnDiskUnreadableTagsAndFetchError() throws IOException {
		String unreadable = file("c.mp3").getPath();
		// The metadata retriever throws for this file, which leads to the unable_to_get_track_info
		// toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
		ListView list = launch(base + ".mp3", unreadable, base + ".html");

		longPress(list, 0);
		// The remote entry is not on disk, so every tag is empty and only its URL is shown.
		assertInfoDialog("Song 0", "\n\n\n\n" + base + ".mp3");
		// Closed so that the next wait does not see this dialog again.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		longPress(list, 1);
		String failed = context.getString(R.string.unable_to_get_track_info);
		await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

		// The third entry's server answer is text/html, and the toast names that refused type.
		list.performItemClick(null, 2, 2);
		AndroidHost.run();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
	}

	/** Saves a playlist of the given locations (none: nothing is saved) and starts the screen from the launcher. */
	private ListView launch(String... locations) {
		// With no locations nothing is written, so the screen falls back to expanding its arrays.
		if (locations.length > 0) {
			String[] titles = new String[locations.length];
			for (int i = 0; i < titles.length; i++) titles[i] = "Song " + i;
			Playlist playlist = new Playlist.PlaylistExpander("test", "test").addTracks(locations, titles, titles, titles).build();
			try {
				// The file name is the screen's simple name plus ".playlist", the same name the
				// expand test finds saved.
				new Playlist.PlaylistStore(playlist).write(context, screen.getSimpleName() + ".playlist");
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// The controller is built only from the launcher entry whose class is this screen; without
		// a match it stays null and get() below fails.
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				controller = Robolectric.buildActivity(screen, new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
			}
		}
		// Lets the loading finish so the list is filled before it is returned.
		AndroidHost.run();
		return ((ListActivity) controller.get()).getListView();
	}

	private File file(String name) throws IOException {
		File file = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(AUDIO);
		}
		return file;
	}

	private static String[] titles(ListView list) {
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = (String) list.getAdapter().getItem(i);
		return titles;
	}

	private static void longPress(ListView list, int position) {
		// Calls the listener directly with no view, using the position as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private static void assertInfoDialog(String title, String message) {
		// ProgressDialog is itself an AlertDialog, so the wait excludes it in order to reach the
		// info dialog that replaces it.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
	}

	/** Runs the main looper until the info lookup's result has come back from its thread. */
	private static void await(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		// done is tested before the first idle, and the deadline is checked before each sleep,
		// capping the wait at 10 seconds.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
