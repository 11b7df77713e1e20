/*
 * Checks the playlist manager service through the statuses it records, and the Playlist model it
 * works on. run() starts an intent and lets the Host deliver it, which runs the IntentService's
 * work on its worker looper and destroys the instance once it has stopped itself, then reads the
 * stored status. send() instead calls one kept instance directly, so intents reach it in turn
 * without the Host tearing it down. The other tests use Playlist, its builder and its loader
 * without the service.
 */
package com.vallanor.arabicinstrumental;

import static com.vallanor.arabicinstrumental.PlaylistManagerStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Audio625021_PlaylistManager's actions by intent, and the playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String EXTRA = "com.vallanor.arabicinstrumental.PlaylistManager.extra.", FILE = "p.json";
	static final long DAY = DateUtils.DAY_IN_MILLIS;
	Host host = new Host();

	/**
	 * The action is the manager's prefix, then action., then the name; the explicit component lets
	 * the Host route it to the manager.
	 */
	Intent in(String action, String file) {
		return new Intent(Audio625021_PlaylistManager.getActionPrefix() + "action." + action, null, host.app,
				Audio625021_PlaylistManager.class).putExtra(EXTRA + "FILENAME", file);
	}

	/**
	 * EXPAND names the four string-array resources the track list is built from.
	 */
	Intent expand() {
		return in("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625021_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625021_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625021_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625021_track_types);
	}

	PlaylistManagerStatus run(Intent intent) {
		host.app.startService(intent);
		host.deliver();
		return Audio625021_PlaylistManager.readStatus(host.app);
	}

	/**
	 * Start id 2 follows the 1 used for CANCEL; idling the worker looper read from mServiceLooper
	 * runs every intent queued on that instance so far.
	 */
	PlaylistManagerStatus send(Audio625021_PlaylistManager manager, Intent intent) {
		manager.onStartCommand(intent, 0, 2);
		shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
		return Audio625021_PlaylistManager.readStatus(host.app);
	}

	/** Rewrites the saved file's save time. */
	void savedAt(long millis) throws Exception {
		// Only savedAtMillis changes and the rest of the JSON is written back as read, so the
		// loaded playlist is the same and only its age differs.
		File file = host.app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Files.write(file.toPath(), json.put("savedAtMillis", millis).toString().getBytes("UTF-8"));
	}

	/**
	 * Three tracks, two FILE and one LIVE_STREAM, which the round trip expects back as fileCount 2
	 * and trackCount 3.
	 */
	static Playlist three(Playlist.RepeatMode mode) {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "Title");
		b.setTracks(new String[] {"a.wav", "http://h/b", "http://h/"}, new String[] {"A", "B", "C"},
				new String[] {"a", "b", "c"}, new String[] {"FILE", "FILE", "LIVE_STREAM"});
		b.repeatMode = mode;
		return b.build();
	}

	@Test
	public void actionsByIntentAnswerTheirStatus() throws Exception {
		// With no current playlist the expand fails; once one with id "id" is set, expanding fills
		// it from the resources, giving index 4 the title checked below.
		Audio625021_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(ERROR_EXPANDING, run(expand()));
		Audio625021_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "t").build());
		assertEquals(EXPANDED, run(expand()));
		assertEquals("Tarab Radio", Audio625021_PlaylistManager.getCurrentPlaylist().getItem(4).title);
		// Nothing is saved under FILE yet, so LOAD reports NOT_FOUND; after SAVE it is FRESH, at
		// two days old STALE, and once the content is invalid JSON, ERROR_LOADING.
		assertEquals(NOT_FOUND, run(in("LOAD", FILE)));
		assertEquals(SAVED, run(in("SAVE", FILE)));
		assertEquals(ERROR_SAVING, run(in("SAVE", "")));
		assertEquals(FRESH, run(in("LOAD", FILE)));
		savedAt(System.currentTimeMillis() - 2 * DAY);
		assertEquals(STALE, run(in("LOAD", FILE)));
		Files.write(host.app.getFileStreamPath(FILE).toPath(), "{".getBytes());
		assertEquals(ERROR_LOADING, run(in("LOAD", FILE)));

		// CANCEL then the next intent reach the running instance, as before its stopSelf takes effect
		Audio625021_PlaylistManager manager = host.service(Audio625021_PlaylistManager.class);
		// Not idled: the cancel stays queued on the worker, ahead of the LOAD that send() adds and
		// then runs.
		manager.onStartCommand(in("CANCEL", FILE), 0, 1);
		assertEquals(CANCELLED_LOADING, send(manager, in("LOAD", FILE)));
		assertEquals(CANCELLED_EXPANDING, send(manager, expand()));
	}

	@Test
	public void aPlayWaitingForThePlaylistGetsItOnceExpanded() {
		AudioService s = host.service(AudioService.class);
		// Started before the expand, so the Host delivers this play for playlist "id", track 4,
		// first, while the service holds no such playlist; the expanded object itself must reach
		// the service afterwards.
		host.app.startService(new Intent("com.vallanor.arabicinstrumental.audio.action.PLAY", null, host.app,
				AudioService.class).putExtra("com.vallanor.arabicinstrumental.extra.TRACK_INDEX", 4)
				.putExtra("com.vallanor.arabicinstrumental.extra.PLAYLIST_ID", "id"));
		Audio625021_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "t").build());
		assertEquals(EXPANDED, run(expand()));
		assertSame(Audio625021_PlaylistManager.getCurrentPlaylist(), s.getPlaylist());
		assertEquals(4, s.getPlaylist().getCurrentIndex());
	}

	@Test
	public void jsonRoundTripKeepsThePlaylistAndItsSaveTime() throws Exception {
		Playlist p = three(Playlist.RepeatMode.ALL_TRACKS);
		p.order = Playlist.PlaylistOrder.SHUFFLE;
		// These non-default values (shuffle, folder, index 1, an artist) are what the comparison
		// after loading checks.
		p.shuffle();
		p.folder = "tracks";
		p.setCurrentIndex(1);
		p.items.get(0).artist = "Artist";
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		long before = System.currentTimeMillis();
		saver.save(host.app, FILE);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, FILE);
		assertEquals(saver.savedAtMillis, loader.savedAtMillis);
		// The save time is stamped by save(), so it falls between before and now, and load() reads
		// it back unchanged.
		assertTrue(loader.savedAtMillis >= before && loader.savedAtMillis <= System.currentTimeMillis());
		Playlist q = new Playlist(loader, host.app);
		assertEquals(Arrays.asList("id", "Title", "tracks", Playlist.PlaylistOrder.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS,
				p.shuffleOrder, p.items, 1, 2, 3, "Artist", "B", "b", true),
				Arrays.asList(q.id, q.title, q.folder, q.order, q.repeatMode, q.shuffleOrder, q.items,
						q.getCurrentIndex(), q.fileCount, q.trackCount, q.items.get(0).artist,
						q.items.get(1).title, q.items.get(1).description, q.items.get(2).type.isLiveStream()));
	}

	@Test
	public void maxAgeAcceptsAnyAgeForZeroAndRejectsAFutureSaveTime() throws Exception {
		new Playlist.PlaylistLoader(three(Playlist.RepeatMode.OFF)).save(host.app, FILE);
		savedAt(System.currentTimeMillis() - 30 * DAY);
		// The intent from buildLoadIntent gives FRESH for a file 30 days old, while a plain LOAD
		// of a file saved one hour ahead (DAY / 24) gives STALE.
		assertEquals(FRESH, run(Audio625021_PlaylistManager.buildLoadIntent(host.app, FILE)));
		savedAt(System.currentTimeMillis() + DAY / 24);
		assertEquals(STALE, run(in("LOAD", FILE)));
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndShuffle() {
		Playlist p = three(Playlist.RepeatMode.OFF);
		// Repeat off: previous from the new playlist lands on the last index 2, next at the end
		// fails and stays, previous at 0 fails, and completion moves 0 to 1.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
		assertEquals(1, p.getCurrentIndex());

		// Single repeat keeps the index on completion (1 stays 1), but a manual next moves on,
		// wrapping 1 to 2 to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		// Repeat all wraps both ways: previous 0 to 2, completion 2 to 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.order = Playlist.PlaylistOrder.SHUFFLE;
		// With the order 2, 0, 1 appended and the index at -1, next walks 2, 0, 1, then fails at
		// the end; previous steps back along the order from 1 to 0.
		p.shuffleOrder.addAll(Arrays.asList(2, 0, 1));
		p.setCurrentIndex(-1);
		int[] order = new int[3];
		for (int i = 0; i < 3; i++) {
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			order[i] = p.getCurrentIndex();
		}
		assertArrayEquals(new int[] {2, 0, 1}, order);
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.previous());
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void wrongOrEmptyFileName() throws Exception {
		try {
			// A name with a directory part fails on load with FileNotFoundException and on save
			// with an IOException.
			new Playlist.PlaylistLoader().load(host.app, "dir/p.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try {
			new Playlist.PlaylistLoader(three(Playlist.RepeatMode.OFF)).save(host.app, "dir/p.json");
			fail();
		} catch (IOException expected) {
		}
		assertEquals(ERROR_LOADING, run(in("LOAD", "")));
	}
}
