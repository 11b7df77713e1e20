/*
 * Robolectric tests of AudioCacheService, AudioCacheMap and the activity's cache context menu. A
 * local HTTP server returns the same random bytes for every path, marking /audio/ paths as
 * audio/mpeg and all others as text/html, so AUDIO_URL downloads succeed and PAGE_URL downloads
 * end in ERROR. A receiver appends each local cache broadcast to got, and tests compare that list
 * or wait on it with until. The static midway hook runs inside the server before it answers, so a
 * test can act while a download is in flight.
 */
package com.vallanor.arabicinstrumental;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	static final String EXTRA = "com.vallanor.arabicinstrumental.extra.",
			CACHE_PREFIX = "com.vallanor.arabicinstrumental.AudioCache.",
			AUDIO_URL = "http://localhost:8089/audio/darbuka.mp3", PAGE_URL = "http://localhost:8089/page",
			ACTIVITY_CACHE = "Audio625021_cache.dat";
	/**
	 * Filled from Random(6), so the content is the same on every run and a downloaded file can be
	 * compared byte for byte.
	 */
	static final byte[] BODY = new byte[150000];
	static HttpServer server;
	// runs on the server's thread when a request arrives, before the answer: the slow part
	static volatile Runnable midway;
	final List<String> got = new ArrayList<>();
	Host host;
	AudioCacheService svc;

	@BeforeClass
	public static void serve() throws IOException {
		new Random(6).nextBytes(BODY);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", ex -> {
			// midway is read once into a local variable, so a test that clears it between the null
			// check and the call cannot cause a NullPointerException.
			Runnable r = midway;
			if (r != null) {
				r.run();
			}
			ex.getResponseHeaders().add("Content-Type",
					ex.getRequestURI().getPath().startsWith("/audio/") ? "audio/mpeg" : "text/html");
			// The exact length is announced, so the whole 150000-byte body is expected by the
			// client.
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(BODY);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		// midway is static, so it is cleared before each test to stop one test's hook from running
		// in the next.
		midway = null;
		host = new Host();
		svc = host.service(AudioCacheService.class);
		IntentFilter f = new IntentFilter();
		for (String s : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED CANCELLED ERROR".split(" ")) {
			f.addAction(CACHE_PREFIX + "broadcast." + s);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String s = i.getStringExtra(EXTRA + "STATUS");
				// A STATUS extra is recorded as "=" plus its value, otherwise the action's suffix
				// is recorded. The offset skips the prefix plus "broadcast." (10 characters), so
				// "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED", while a status change
				// carrying DOWNLOADING becomes "=DOWNLOADING".
				got.add(s != null ? "=" + s : i.getAction().substring(CACHE_PREFIX.length() + 10));
			}
		}, f);
	}

	void start(String action, String extra, String value) {
		// For example, start("DOWNLOAD", "FROM_URI", AUDIO_URL) sends the action
		// "...AudioCache.action.DOWNLOAD" with the extra "...extra.FROM_URI".
		host.app.startService(new Intent(CACHE_PREFIX + "action." + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + extra, value));
	}

	void until(String broadcast) {
		// The awaited name becomes the failure message, so a timeout shows which broadcast never
		// came.
		assertTrue(broadcast, host.await(() -> got.contains(broadcast), 20000));
	}

	Audio625021 launch() {
		Audio625021 a = Robolectric.buildActivity(Audio625021.class).setup().get();
		// Waits for rows to appear and for the shared audio_cache.dat load to finish; got is then
		// cleared, so tests see only the broadcasts they cause themselves.
		assertTrue(host.await(() -> a.recyclerView.getChildCount() > 0
				&& !AudioCacheService.hasPendingLoad(svc, "audio_cache.dat"), 20000));
		got.clear();
		return a;
	}

	// the darbuka row's context menu entry of that group
	static void pick(Audio625021 a, int group) {
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		// Position 3 is fixed here, and every item in the chosen group is selected, not just the
		// first one.
		a.onCreateItemContextMenu(m, 3);
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(m.getItem(i));
			}
		}
	}

	/**
	 * Creates an empty file at the path the cache would use and records that path, so the entry
	 * counts as cached without any download.
	 */
	File cachedFile(String uri) throws IOException {
		File f = new File(svc.cache.createPath(uri));
		f.getParentFile().mkdirs();
		f.createNewFile();
		svc.cache.setPath(uri, f.getPath());
		return f;
	}

	AudioCacheMap read(String name) throws IOException {
		// The map is read straight from the app's files folder with capacity 9 and no eviction
		// listener, so what the service saved can be checked apart from its live cache.
		AudioCacheMap m = new AudioCacheMap(9, null);
		try (InputStream in = new FileInputStream(host.app.getFileStreamPath(name))) {
			m.read(in);
		}
		return m;
	}

	@Test
	public void downloadIntent() throws IOException {
		start("DOWNLOAD", "FROM_URI", AUDIO_URL);
		until("DOWNLOADED");
		assertArrayEquals(BODY, Files.readAllBytes(new File(svc.getItemPath(AUDIO_URL)).toPath()));
		start("DOWNLOAD", "FROM_URI", AUDIO_URL);
		start("DOWNLOAD", "FROM_URI", PAGE_URL);
		until("ERROR");
		// The first request runs QUEUED, DOWNLOADING, DOWNLOADED and ends READY. The repeat for
		// the same URL only reports ALREADY_IN_CACHE. The text/html page goes through QUEUED and
		// DOWNLOADING to ERROR.
		assertEquals("[=QUEUED, =DOWNLOADING, DOWNLOADING, =DOWNLOADED, DOWNLOADED, =READY, ALREADY_IN_CACHE,"
				+ " =QUEUED, =DOWNLOADING, DOWNLOADING, =ERROR, ERROR]", got.toString());
		// A failed download leaves no file behind at the item's path.
		assertFalse(new File(svc.getItemPath(PAGE_URL)).exists());
	}

	@Test
	public void deleteIntent() throws IOException {
		File f = cachedFile(AUDIO_URL);
		svc.setItemFlag(AUDIO_URL, true);
		start("DELETE", "FROM_URI", AUDIO_URL);
		until("DELETED");
		assertFalse(f.exists());
		// Deleting removes the file but keeps the record; only its cached flag is cleared.
		assertTrue(svc.isCached(AUDIO_URL));
		assertFalse(svc.getItem(AUDIO_URL).cached);
	}

	@Test
	public void saveAndLoadIntents() {
		svc.selectCache("t.dat", false);
		svc.setPlayPosition(AUDIO_URL, 5000);
		start("SAVE_CACHE", "FILENAME", "t.dat");
		until("SAVED");
		// This in-memory value is set after the save, so the load must replace it with the 5000
		// from the file.
		svc.setPlayPosition(AUDIO_URL, 7);
		start("LOAD_CACHE", "FILENAME", "t.dat");
		until("LOADED");
		// the record read from the file wins over the one in memory
		assertEquals(5000, svc.getItem(AUDIO_URL).playPosition);
	}

	@Test
	public void resultForAnotherCacheGoesToUpdater() throws IOException {
		svc.selectCache("a.dat", false);
		svc.enqueueDownload(AUDIO_URL);
		// The cache is closed while its download is still queued, so the result has to be written
		// into a.dat rather than the cache now in memory.
		svc.closeCache("a.dat");
		until("DOWNLOADED");
		assertTrue(read("a.dat").getItem(AUDIO_URL).cached);
		assertFalse(svc.isCached(AUDIO_URL));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void failedDownloadForAnotherCacheEndsItsCount() {
		svc.selectCache("a.dat", false);
		svc.enqueueDownload(PAGE_URL);
		svc.closeCache("a.dat");
		// Waits until the failed request is no longer pending. The foreground notification must
		// also have stopped, and no entry may be added to the current cache.
		assertTrue(host.await(() -> !svc.isPending(PAGE_URL), 20000));
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertFalse(svc.cache.contains(PAGE_URL));
	}

	@Test
	public void bindingSavesOpenCacheSwitchesToSharedOneAndMergesActivityFile() throws IOException {
		// Writes an activity cache file with AUDIO_URL flagged. Launching must save the open
		// x.dat, switch to the shared audio_cache.dat and merge the flag into it, then mark the
		// activity file not found and delete it.
		AudioCacheMap m = new AudioCacheMap(9, null);
		m.setFlag(AUDIO_URL, true);
		try (OutputStream o = host.app.openFileOutput(ACTIVITY_CACHE, 0)) {
			m.write(o);
		}
		svc.selectCache("x.dat", false);
		launch();
		assertTrue(host.app.getFileStreamPath("x.dat").exists());
		assertEquals("audio_cache.dat", svc.currentFile);
		assertSame(svc.cache, AudioCacheService.findCache("audio_cache.dat"));
		assertTrue(svc.isCached(AUDIO_URL));
		assertNull(AudioCacheService.findCache(ACTIVITY_CACHE));
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, ACTIVITY_CACHE));
		assertTrue(host.await(() -> !host.app.getFileStreamPath(ACTIVITY_CACHE).exists(), 9000));
	}

	// the player knows media only for the file the download will write, on mounted storage
	Audio625021 launchWithDownloadableMedia() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio625021 a = launch();
		// MediaInfo(9000, 0) gives the player a 9000 ms track with no preparation delay,
		// registered only for the path the download will write.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(svc.cache.createPath(AUDIO_URL)),
				new ShadowMediaPlayer.MediaInfo(9000, 0));
		return a;
	}

	@Test
	public void menu11DownloadsThenPlaysTheFile() {
		Audio625021 a = launchWithDownloadableMedia();
		pick(a, 11);
		AudioService s = host.service(AudioService.class);
		// Group 11 must download first and then play; playback is checked against the remote
		// location, not the file path.
		assertTrue(host.await(s::isPlaying, 20000));
		assertTrue(got.contains("DOWNLOADED"));
		assertEquals(AUDIO_URL, s.getCurrentItem().location);
	}

	@Test
	public void tapOnADownloadedTrackPlaysItsFile() {
		Audio625021 a = launchWithDownloadableMedia();
		// Group 12 downloads and saves the cache; the tap on row 3 must then play the downloaded
		// file.
		pick(a, 12);
		until("SAVED");
		a.onItemClick(3);
		assertTrue(host.await(host.service(AudioService.class)::isPlaying, 20000));
		// a status broadcast makes the activity check its cache against what plays
		svc.setItemStatus(AUDIO_URL, CacheItem.Status.READY);
		// The status broadcast should lead the activity to mark the playing item's status as
		// PLAYING.
		assertTrue(host.await(() -> svc.getItem(AUDIO_URL).status == CacheItem.Status.PLAYING, 9000));
	}

	@Test
	public void menu12DownloadsAndNotificationEndsWithCacheSaved() throws IOException {
		Audio625021 a = launch();
		pick(a, 12);
		// The foreground notification is shown while the download runs; once the cache is SAVED,
		// the notification is stopped and audio_cache.dat on disk lists the URL.
		assertNotNull(shadowOf(svc).getLastForegroundNotification());
		until("SAVED");
		assertTrue(got.contains("DOWNLOADED"));
		assertTrue(new File(svc.getItemPath(AUDIO_URL)).exists());
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertTrue(read("audio_cache.dat").contains(AUDIO_URL));
	}

	@Test
	public void menu13CancelsRunningDownload() {
		Audio625021 a = launch();
		// The hook clears itself so it runs only once. Inside the server request it picks group 13
		// (cancel), then hands the resulting started-service intent to FileDownloader by calling
		// onStartCommand directly.
		midway = () -> {
			midway = null;
			pick(a, 13);
			host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
		};
		pick(a, 12);
		until("=CANCELLED");
		// A cancelled download leaves no file and no notification.
		assertFalse(new File(svc.getItemPath(AUDIO_URL)).exists());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void menu18ResetsStoredPosition() {
		Audio625021 a = launch();
		svc.setPlayPosition(AUDIO_URL, 5000);
		pick(a, 18);
		// Group 18 sets the stored play position back to 0.
		assertEquals(0, svc.getItem(AUDIO_URL).playPosition);
	}

	@Test
	public void menu19DeletesFile() throws IOException {
		Audio625021 a = launch();
		File f = cachedFile(AUDIO_URL);
		pick(a, 19);
		until("DELETED");
		assertFalse(f.exists());
	}

	@Test
	public void cacheSyncReconcilesRecordsWithFilesAndRefreshesList() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio625021 a = launch();
		// The first playlist entry is flagged cached but has no file, while AUDIO_URL gets a real
		// file; the sync must clear the first flag and set the second.
		String asset = host.service(AudioService.class).getPlaylist().getLocation(0);
		svc.setItemFlag(asset, true);
		cachedFile(AUDIO_URL);
		int[] changes = {0};
		// onChanged counts full refreshes, which show that the list was redrawn after the sync.
		a.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// the status broadcast makes the activity check its cache
		svc.setItemStatus(AUDIO_URL, CacheItem.Status.DOWNLOADED);
		assertTrue(host.await(() -> changes[0] > 0, 9000));
		assertTrue(svc.getItem(AUDIO_URL).cached);
		assertFalse(svc.getItem(asset).cached);
	}

	@Test
	public void pendingAndCounterBookkeeping() {
		// whether the notification is on while each download runs
		List<Boolean> on = new Vector<>();
		// Each time a request reaches the server, the hook records whether the foreground
		// notification was on at that moment.
		midway = () -> on.add(!shadowOf(svc).isForegroundStopped());
		assertTrue(svc.enqueueDownload(AUDIO_URL));
		assertTrue(svc.enqueueDownload(AUDIO_URL));
		assertTrue(svc.enqueueDownload(PAGE_URL));
		until("ERROR");
		// Only two requests reach the server: the repeated AUDIO_URL enqueue fetches nothing, and
		// the single DOWNLOADED broadcast confirms it.
		assertEquals("[true, true]", on.toString());
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertFalse(svc.isPending(AUDIO_URL) || svc.isPending(PAGE_URL));
		assertEquals(1, Collections.frequency(got, "DOWNLOADED"));
		// an already cached file is no download, so it leaves no notification behind
		assertTrue(svc.enqueueDownload(AUDIO_URL));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void pastCapacityEldestEntryAndItsFileGo() throws IOException {
		List<String> told = new ArrayList<>();
		// Capacity 2, with the listener recording uri plus its success flag. Adding "c" evicts the
		// eldest entry "a" and deletes its real file, so the listener sees "atrue"; "b" and "c"
		// are kept even though their paths do not exist.
		AudioCacheMap m = new AudioCacheMap(2, (uri, path, ok) -> told.add(uri + ok));
		File f = File.createTempFile("aud", ".mp3");
		m.setPath("a", f.getPath());
		m.setPath("b", "/none/b.mp3");
		m.setPath("c", "/none/c.mp3");
		assertFalse(m.contains("a") || f.exists());
		assertTrue(m.contains("b") && m.contains("c"));
		assertEquals("[atrue]", told.toString());
	}

	@Test
	public void mapSaveLoadRoundTripKeepsEveryField() throws IOException {
		AudioCacheMap m = new AudioCacheMap(9, null), r = new AudioCacheMap(9, null);
		m.setStatus("a", CacheItem.Status.QUEUED);
		m.setPath("b", "/x/b.mp3");
		m.setFlag("b", true);
		m.setSizeAndStatus("b", 12, CacheItem.Status.PAUSED);
		m.setPlayPosition("b", 34);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.write(out);
		r.read(new ByteArrayInputStream(out.toByteArray()));
		CacheItem i = r.getItem("b");
		// The stored path "/x/b.mp3" comes back with fileName "b.mp3", and the flag, status, size
		// and position all survive the write and read.
		assertEquals("true PAUSED b.mp3 /x/b.mp3 12 34",
				i.cached + " " + i.status + " " + i.fileName + " " + i.path + " " + i.size + " " + i.playPosition);
		// An entry that has only a status also survives the round trip.
		assertEquals(CacheItem.Status.QUEUED, r.getStatus("a"));
	}

	@Test
	public void missingCacheFile() {
		// Loading a missing file broadcasts ERROR and must not leave the load marked as pending.
		start("LOAD_CACHE", "FILENAME", "m.dat");
		until("ERROR");
		assertFalse(AudioCacheService.hasPendingLoad(svc, "m.dat"));
		// a missing file to merge is only noted
		got.clear();
		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "n.dat")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertTrue(host.await(() -> AudioCacheService.isMarkedNotFound(host.app, "n.dat"), 9000));
		assertEquals("[]", got.toString());
	}

	@Test
	public void deletingMissingOrUndeletableFile() throws IOException {
		// The record points at a file that does not exist. Deleting it still returns true and
		// clears the flag, while an unknown URI returns false.
		svc.cache.setPath(AUDIO_URL, "/none/x.mp3");
		svc.setItemFlag(AUDIO_URL, true);
		assertTrue(svc.deleteCachedFile(AUDIO_URL));
		assertFalse(svc.getItem(AUDIO_URL).cached);
		assertFalse(svc.deleteCachedFile(PAGE_URL));
		assertTrue(host.await(() -> !got.isEmpty(), 9000));
		assertEquals("[=READY]", got.toString());
		// a folder with a file in it cannot be deleted
		File dir = cachedFile(PAGE_URL);
		dir.delete();
		new File(dir, "in").mkdirs();
		assertTrue(svc.deleteCachedFile(PAGE_URL));
		until("ERROR");
		assertTrue(dir.exists());
	}
}
