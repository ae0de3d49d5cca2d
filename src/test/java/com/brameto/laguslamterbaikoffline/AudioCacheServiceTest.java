/*
 * Drives AudioCacheService inside Robolectric through both its start intents and its bound
 * methods. A local HttpServer plays the remote side, and every broadcast the service sends on the
 * local broadcast manager is collected in received for the tests to read. setUp keeps a fixed
 * order: the server starts first so url() has a port, the receiver is registered before the
 * service starts so no broadcast is missed, and svc is bound last. Tests push background work
 * forward through AndroidHost or by idling the main looper, then check statuses, files on disk,
 * notifications and broadcasts.
 */
package com.brameto.laguslamterbaikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What AudioCacheService does, run through its intents and its binder, with downloads served by
 * a local HTTP server; then the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action and extra name the service matches is built from this prefix, so a wrong prefix
	 * leaves intents unhandled and broadcasts unheard.
	 */
	private static final String P = "com.brameto.laguslamterbaikoffline.";
	/**
	 * Extras are named P + "extra." + key, for example the prefix followed by "extra.FROM_URI".
	 */
	private static final String X = P + "extra.";

	/**
	 * Broadcasts in arrival order; actions() and lastOf() read it, and tests clear it when only
	 * later broadcasts should count.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * A single-use gate for "slow" paths: once counted down by a test or by tearDown it stays
	 * open, so every later slow response goes straight through.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Application context;
	private AudioCacheService svc;

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// 20000 bytes that begin with the path, as audio/mpeg or, for paths with "html", text/html.
		// Paths with "slow" hold back the second half until the test releases it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server was created on port 0, so the system picks a free port, which url() reads
		// back from server.getAddress().
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// copyOf pads the path bytes with zeros up to 20000, so each URL yields distinct
			// content; "/song1.mp3" gives 10 bytes followed by 19990 zeros, and tests compare
			// whole files on that basis.
			byte[] body = Arrays.copyOf(path.getBytes(), 20000);
			exchange.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared before any body is sent, so the client knows the total
			// of 20000 while only half has arrived.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first half is flushed before any wait, so the client sees progress while a
				// slow response is held.
				out.write(body, 0, 10000);
				out.flush();
				// The wait ends after 10 seconds even without a release, so a stuck test cannot
				// block a server thread forever.
				if (path.contains("slow")) release.await(10, TimeUnit.SECONDS);
				out.write(body, 10000, 10000);
			} catch (IOException | InterruptedException ignored) {
				// The client went away (cancelled download).
			}
		});
		server.start();
		// Only actions listed here reach received, so a broadcast the tests look for must be named
		// in this loop.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// An IntentFilter matches a broadcast that carries a category only if it lists that
		// category, so this lets through broadcasts tagged CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Binding comes after the receiver is registered, so broadcasts caused by the START intent
		// are already recorded.
		svc = bound();
	}

	@After
	public void tearDown() {
		// Opens the gate for any handler still waiting, so stopping the server does not leave a
		// thread blocked for up to 10 seconds.
		release.countDown();
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bound() {
		// The tests depend on later AndroidHost.start calls reaching this same instance, so state
		// changed through intents is visible through svc.
		AudioCacheService started = AndroidHost.start(AudioCacheService.class, cacheIntent("START"));
		// The cast is unchecked because onBind returns a plain IBinder; it holds only while the
		// service hands out a ServiceBinder of AudioCacheService.
		return ((ServiceBinder<AudioCacheService>) started.onBind(new Intent(context, AudioCacheService.class))).getService();
	}

	private Intent cacheIntent(String action) {
		return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class);
	}

	private Intent download(String url) {
		return cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		// Strips the shared prefix so tests compare short names such as "DOWNLOADED"; the filter
		// admits only actions with that prefix.
		for (Intent intent : received) actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
		return actions;
	}

	private Intent lastOf(String action) {
		Intent last = null;
		// Scans the whole list and keeps overwriting, so a repeated action yields its most recent
		// broadcast, and null if it never came.
		for (Intent intent : received) if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) last = intent;
		return last;
	}

	/** Idles the main looper until done holds, for work on other threads (AsyncTask, downloads). */
	private void until(BooleanSupplier done) throws InterruptedException {
		// Each round idles the main looper before testing done, so results posted from worker
		// threads are handled before the check; the whole wait is capped at 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(5);
		}
		fail("timed out");
	}

	/** A file at the URL's cache path that the map records as downloaded. */
	private File cached(String url) throws IOException {
		// The service chooses the path; mkdirs creates its directory in the test sandbox, and
		// setAvailable marks the entry downloaded without touching the network.
		File file = new File(svc.getFilePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		svc.setAvailable(url, true);
		return file;
	}

	/** A directory with a file in it where the URL's cached file should be: it can't be deleted. */
	private File undeletable(String url) throws IOException {
		// File.delete returns false for a non-empty directory, which is what makes the service's
		// delete fail here.
		File dir = new File(svc.getFilePath(url));
		dir.mkdirs();
		Files.write(new File(dir, "x").toPath(), new byte[] {1});
		svc.setAvailable(url, true);
		return dir;
	}

	private AudioCacheMap readIndex(String filename) throws IOException {
		// A separate map reads the index straight from disk, so assertions see what the service
		// wrote rather than what it holds in memory.
		AudioCacheMap map = new AudioCacheMap(10, null);
		try (InputStream in = context.openFileInput(filename)) {
			map.read(in);
		}
		return map;
	}

	private void writeIndex(String filename, String url, String path) throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		// The recorded path need not exist on disk; the load test only checks that it comes back
		// unchanged.
		map.setFilePath(url, path);
		map.setAvailable(url, true);
		map.setStatus(url, CacheItem.Status.DOWNLOADED);
		// Private-mode openFileOutput writes into the app's files directory, the same place
		// openFileInput and getFileStreamPath read.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	@Test
	public void downloadFetchesTrackIntoCacheThenFindsItThere() throws IOException {
		String url = url("song1.mp3");
		// The autoplay intent carries the action "PLAY", which getNextStartedActivity is checked
		// against once the download ends.
		PendingIntent autoplay = PendingIntent.getActivity(context, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The assertions right after this call rely on AndroidHost.start returning only once the
		// download and its broadcasts are done.
		AndroidHost.start(AudioCacheService.class, download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));

		assertTrue(actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
		assertEquals(url, lastOf("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(url).status);
		assertTrue(svc.isDownloaded(url));
		// 20000 bytes is the whole body, so a transfer cut short would leave a shorter file.
		assertEquals(20000, new File(svc.getFilePath(url)).length());
		// The download is written to the path plus ".part" first; that file must be gone
		// afterwards, leaving only the finished one.
		assertEquals(svc.getFilePath(url) + ".part", svc.getTempPath(url));
		assertFalse(new File(svc.getTempPath(url)).exists());
		assertEquals("PLAY", shadowOf(context).getNextStartedActivity().getAction());

		// A second request for a URL that is already downloaded takes the cache-hit branch and
		// answers ALREADY_IN_CACHE with the existing path.
		AndroidHost.start(AudioCacheService.class, download(url));
		assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
		assertEquals(svc.getFilePath(url), lastOf("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		// No download follows, so the download notification goes again.
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// A URL with the same last path segment under another path gets its own file and bytes.
		String same = url("b/song1.mp3");
		// Both URLs end in song1.mp3, but file names include the hex hash of the whole URL, so the
		// two paths differ.
		AndroidHost.start(AudioCacheService.class, download(same));
		assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(same).status);
		// The first file still holds "/song1.mp3" padded to 20000 bytes, which shows the second
		// download did not overwrite it.
		assertArrayEquals(Arrays.copyOf("/song1.mp3".getBytes(), 20000), Files.readAllBytes(new File(svc.getFilePath(url)).toPath()));
		assertArrayEquals(Arrays.copyOf("/b/song1.mp3".getBytes(), 20000), Files.readAllBytes(new File(svc.getFilePath(same)).toPath()));
	}

	@Test
	public void htmlAnswerIsRefusedWithError() {
		String url = url("html1.mp3");
		// "html1.mp3" contains "html", so the server answers text/html despite the .mp3 name.
		AndroidHost.start(AudioCacheService.class, download(url));

		assertEquals(CacheItem.Status.ERROR, svc.getCacheItem(url).status);
		// The ERROR broadcast's FILE extra carries text that names the refused content type.
		assertTrue(lastOf("ERROR").getStringExtra(X + "FILE").contains("text/html"));
		// A refused download leaves neither the final file nor the ".part" file behind.
		assertFalse(new File(svc.getFilePath(url)).exists());
		assertFalse(new File(svc.getTempPath(url)).exists());
	}

	@Test
	public void cancelStopsDownloadInProgress() throws InterruptedException {
		String url = url("slow2.mp3");
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A binder call rather than an intent; the test relies on AndroidHost.deliver handing the
		// work over without waiting for it to finish, so the transfer can be watched midway.
		assertTrue(svc.download(url));
		AndroidHost.deliver();
		// The first half has arrived: DOWNLOADING, and the progress notification shows it.
		until(() -> {
			// The notification's maximum must equal the declared length of 20000 and its progress
			// must be above zero, meaning the first 10000 bytes were counted.
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return svc.getCacheItem(url).status == CacheItem.Status.DOWNLOADING && shown != null
					&& shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 20000 && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});

		// The cancel is delivered while the server still holds back the second half, and only then
		// is the gate opened, so the download cannot finish before the cancel lands.
		svc.cancelDownload(url);
		AndroidHost.deliver();
		release.countDown();
		AndroidHost.run();

		assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(url).status);
		// A cancelled download leaves no partial or final file and never broadcasts DOWNLOADED.
		assertFalse(new File(svc.getTempPath(url)).exists());
		assertFalse(new File(svc.getFilePath(url)).exists());
		assertFalse(actions().contains("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
		String url = url("song3.mp3");
		File file = cached(url);
		AndroidHost.start(AudioCacheService.class, cacheIntent("DELETE").putExtra(X + "FROM_URI", url));
		// The delete completes off the main thread, so the test polls until DELETED arrives.
		until(() -> lastOf("DELETED") != null);

		assertFalse(file.exists());
		assertFalse(svc.isDownloaded(url));
		// After a delete the entry stays in the map and goes back to READY instead of being
		// removed.
		assertEquals(CacheItem.Status.READY, svc.getCacheItem(url).status);

		File dir = undeletable(url("song3dir.mp3"));
		// delete still returns true here; the failure shows up later as an ERROR broadcast with
		// the formatted message, and the entry stays marked downloaded.
		assertTrue(svc.delete(url("song3dir.mp3")));
		until(() -> lastOf("ERROR") != null);
		assertEquals(context.getString(R.string.unable_to_delete_file, dir.getPath()), lastOf("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(svc.isDownloaded(url("song3dir.mp3")));
	}

	@Test
	public void saveCacheWritesIndexOnlyIfChangedWhenAsked() throws IOException {
		String url = url("song4.mp3");
		// Changing a status marks the map as changed, so the first save writes it out.
		svc.setStatus(url, CacheItem.Status.QUEUED);
		AndroidHost.start(AudioCacheService.class, cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", "index4.cache"));

		assertEquals("index4.cache", lastOf("SAVED").getStringExtra(X + "FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, readIndex("index4.cache").getStatus(url));

		received.clear();
		// Nothing has changed since the previous save, so with ONLY_IF_CHANGED no SAVED broadcast
		// is sent.
		AndroidHost.start(AudioCacheService.class, cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", "index4.cache")
				.putExtra(X + "ONLY_IF_CHANGED", true));
		assertNull(lastOf("SAVED"));
	}

	@Test
	public void loadCacheBringsEntriesBackAndMissingFileIsError() throws IOException {
		String url = url("song5.mp3");
		writeIndex("index5.cache", url, "/music/song5.mp3");
		// Recorded before any cache file is chosen: merged into the first one.
		svc.setStatus(url("early5.mp3"), CacheItem.Status.QUEUED);
		svc.setCurrentCache("index5.cache");
		// setCurrentCache starts the load, and AndroidHost.run finishes it before the assertions.
		AndroidHost.run();

		assertEquals("index5.cache", lastOf("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(svc.isDownloaded(url));
		assertTrue(svc.hasItem(url("early5.mp3")));
		assertEquals("/music/song5.mp3", svc.getFilePath(url));

		// A cache file that does not exist makes ERROR the last broadcast.
		AndroidHost.start(AudioCacheService.class, cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", "missing5.cache"));
		assertEquals("ERROR", actions().get(actions().size() - 1));
	}

	@Test
	public void mergeAbsorbsOtherFileDeletesItAndNeverAgain() throws Exception {
		String other = url("other6.mp3");
		writeIndex("other6.cache", other, "/music/other6.mp3");
		// index6.cache becomes current before the merge, so the merged entries have a current map
		// to join.
		svc.setCurrentCache("index6.cache");
		AndroidHost.run();
		svc.setStatus(url("mine6.mp3"), CacheItem.Status.QUEUED);

		svc.mergeCache("other6.cache");
		AndroidHost.run();
		// The merged file is deleted after its entries are taken in; the test waits for that
		// deletion, which happens off the main thread.
		until(() -> !context.getFileStreamPath("other6.cache").exists());

		assertEquals("other6.cache", lastOf("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(svc.isDownloaded(other));
		assertTrue(svc.hasItem(url("mine6.mp3")));
		svc.mergeCache("other6.cache");
		// Asking again to merge the file, which is now deleted, starts no further service work.
		assertNull(shadowOf(context).peekNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
		svc.setCurrentCache("index7a.cache");
		AndroidHost.run();
		String url = url("song7.mp3");
		// Queued here but run only at the next AndroidHost.run, after the switch to index7b.cache.
		assertTrue(svc.download(url));
		// The download, tagged with index7a.cache, ends after index7b.cache has become current.
		svc.setCurrentCache("index7b.cache");
		// Cleared so lastOf sees only broadcasts caused by the run below.
		received.clear();
		AndroidHost.run();

		assertEquals(url, lastOf("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		// The map of index7b.cache, now current, does not get the entry.
		assertFalse(svc.hasItem(url));
		// The entry went into index7a.cache on disk with the same path the DOWNLOADED broadcast
		// reported, and that file exists.
		AudioCacheMap saved = readIndex("index7a.cache");
		assertTrue(saved.isDownloaded(url));
		assertEquals(lastOf("DOWNLOADED").getStringExtra(X + "TO_PATH"), saved.getFilePath(url));
		assertTrue(new File(saved.getFilePath(url)).exists());
	}

	@Test
	public void binderAnswersAndReportsStatusChanges() {
		List<String> heard = new ArrayList<>();
		svc.setStatusListener((u, status) -> heard.add(status.name()));
		String url = url("dir8/song8.mp3");
		assertFalse(svc.hasItem(url));

		// A progress call with a status sets both progress and status; the call below only moves
		// progress to 60, which is asserted later without adding a listener event.
		svc.setProgress(url, 40, CacheItem.Status.DOWNLOADING);
		svc.setProgress(url, 60);
		svc.setAvailable(url, true);
		svc.setStatus(url, CacheItem.Status.DOWNLOADED);
		// Idles the main looper before the checks, so anything the service posted there has run.
		shadowOf(Looper.getMainLooper()).idle();

		// Four calls yield only two listener events: progress and availability changes are not
		// reported, status changes are.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), heard);
		assertEquals("DOWNLOADED", lastOf("STATUS_CHANGE").getStringExtra(X + "STATUS"));
		assertEquals(url, lastOf("STATUS_CHANGE").getStringExtra(X + "FILE"));
		assertEquals(60, svc.getCacheItem(url).progress);
		assertTrue(svc.hasItem(url));
		assertTrue(svc.isDownloaded(url));
		// The file name is the hex hashCode of the whole URL, an underscore, then only the last
		// path segment, so "dir8/" is dropped from the name but still changes the hash.
		assertEquals(new File(svc.getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_song8.mp3").getPath(), svc.getFilePath(url));
	}

	@Test
	public void leastRecentlyUsedLeavesAndItsFileIsDeleted() throws IOException {
		String first = url("first9.mp3");
		String second = url("second9.mp3");
		File file = cached(first);
		File dir = undeletable(second);
		// Adding entries from 2 up to defaultCacheSize, plus first and second, fills the map
		// exactly, so nothing has been evicted yet.
		for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) svc.setStatus(url("n" + i), CacheItem.Status.READY);
		assertTrue(svc.hasItem(first));

		// One entry too many evicts the least recently used, first, and its file is deleted with
		// it.
		svc.setStatus(url("new9a"), CacheItem.Status.READY);
		assertFalse(svc.hasItem(first));
		assertTrue(svc.hasItem(second));
		assertFalse(file.exists());
		// The next eviction removes second, whose undeletable directory stays on disk and is
		// reported as an ERROR.
		svc.setStatus(url("new9b"), CacheItem.Status.READY);
		assertFalse(svc.hasItem(second));
		// Idles the main looper so the DELETED and ERROR broadcasts are delivered before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(first, lastOf("DELETED").getStringExtra(X + "FROM_URI"));
		assertEquals(file.getPath(), lastOf("DELETED").getStringExtra(X + "TO_PATH"));
		assertEquals(context.getString(R.string.unable_to_delete_file, dir.getPath()), lastOf("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
	}
}
