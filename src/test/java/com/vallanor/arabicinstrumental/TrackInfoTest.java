/*
 * Opens the track info dialog from a row's context menu: a ProgressDialog shows first, then an
 * AlertDialog once the activity sets showingTrackInfo. File and URL tracks get their tags from
 * ShadowMediaMetadataRetriever. The live stream reads /7.html from a local HttpServer on port
 * 8000, which counts its hits and can block on hold. Each test builds the activity through its
 * controller, and recreate() followed by ready() rebuilds it to check state across rotation.
 */
package com.vallanor.arabicinstrumental;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The track info dialog, driven from the list's context menu of the real activity. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The live stream's location; lastBadHtml is compared with it.
	 */
	static final String LIVE = "http://localhost:8000/";
	Host host;
	ActivityController<Audio625021> c;
	Audio625021 a;
	HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread swaps pages
	 * between lookups.
	 */
	volatile String page;
	/**
	 * Requests served by /7.html; shows whether a bad page is fetched again.
	 */
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * While holding is true, each request waits here; stop() counts down so no handler is left
	 * blocked when the server stops.
	 */
	final CountDownLatch hold = new CountDownLatch(1);
	boolean holding;

	@Before
	public void start() {
		host = new Host();
		c = Robolectric.buildActivity(Audio625021.class).setup();
		ready();
	}

	@After
	public void stop() {
		hold.countDown();
		if (server != null) server.stop(0);
	}

	void ready() {
		a = c.get();
		RecyclerView list = a.findViewById(R.id.recycler);
		// Expects exactly five tracks; the tests use row 0 (asset), 3 (URL) and 4 (live stream).
		assertTrue(host.await(() -> list.getAdapter() != null
				&& list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0, 20000));
	}

	// Track info from the row's own context menu; the busy dialog shows at once
	void info(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		RecyclerView list = a.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		assertTrue(host.await(() -> list.findViewHolderForAdapterPosition(row) != null, 5000));
		// The menu is built from the row's own view, on the path a long press takes, after
		// scrolling so the view holder exists.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == 6) assertTrue(a.onContextItemSelected(menu.getItem(i)));
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy instanceof ProgressDialog && busy.isShowing());
	}

	Dialog shown() {
		// Waits for a showing AlertDialog and the activity's flag, so the busy dialog is not
		// mistaken for the result.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && a.showingTrackInfo, 10000));
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		TextView v = d.findViewById(id);
		// A view that is not VISIBLE reads as null, so assertNull means the section is hidden.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	void ok(Dialog d) {
		((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Waiting for the dismissal keeps the next shown() from matching this dialog.
		assertTrue(host.await(() -> !d.isShowing() && !a.showingTrackInfo, 5000));
	}

	// The SHOUTcast stand-in on the live stream's address; a null page answers 404
	void serve(String body) {
		page = body;
		server = null;
		// Retries the bind for up to 30 seconds while the port is taken.
		assertTrue(host.await(() -> {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
				return true;
			} catch (java.io.IOException e) {
				return false; // another test run holds the port
			}
		}, 30000));
		server.createContext("/7.html", x -> {
			hits.incrementAndGet();
			try {
				// A handler interrupted while waiting ends the exchange without a reply.
				if (holding) hold.await();
			} catch (InterruptedException e) {
				return;
			}
			// The page is read once, so the status code and body come from the same value.
			String p = page;
			// Length 0 sends a chunked body, which close() ends.
			x.sendResponseHeaders(p == null ? 404 : 200, 0);
			if (p != null) x.getResponseBody().write(p.getBytes("UTF-8"));
			x.close();
		});
		server.start();
	}

	void assetTags() {
		// Maps every file-descriptor source to the key "asset", so an asset track opened by
		// descriptor reads the tags below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Taqsim Tag");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Munir Bashir");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Maqamat");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "1971");
	}

	@Test
	public void assetTrackShowsItsTags() {
		assetTags();
		info(0);
		Dialog d = shown();
		assertEquals("Taqsim Tag", text(d, R.id.title_text));
		assertEquals("Munir Bashir", text(d, R.id.artist_text));
		assertEquals("Maqamat", text(d, R.id.album_text));
		assertEquals("1971", text(d, R.id.year_text));
		assertEquals("Solo oud improvisation in maqam Hijaz", text(d, R.id.description_text));
		assertNull(text(d, R.id.shoutcast_text));
	}

	@Test
	public void urlTrackShowsItsTags() {
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/audio/darbuka.mp3",
				METADATA_KEY_ALBUM, "Rhythms");
		info(3);
		Dialog d = shown();
		assertEquals("Darbuka Rhythms", text(d, R.id.title_text));
		assertEquals("Rhythms", text(d, R.id.album_text));
		assertEquals("Downloadable track", text(d, R.id.description_text));
		assertNull(text(d, R.id.artist_text));
		assertNull(text(d, R.id.year_text));
	}

	@Test
	public void liveStreamShowsSongAndListeners() {
		// Seven fields: "12,1,40,100,9,128,..." gives 12 listeners, 1 online, peak 40, max 100, 9
		// unique and 128 kbps, as asserted below.
		serve("<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
		info(4);
		Dialog d = shown();
		assertEquals("Tarab Radio\n\nArtist - Song", text(d, R.id.title_text));
		assertEquals("Server online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
				+ "Max listeners: 100\nBitrate: 128 kbps", text(d, R.id.shoutcast_text));
		assertEquals("Live stream", text(d, R.id.description_text));
		assertNull(a.lastBadHtml);
	}

	@Test
	public void badPageShowsTitleAloneAndIsNotFetchedAgain() {
		serve("<html><body>No such page</body></html>");
		info(4);
		Dialog d = shown();
		assertEquals("Tarab Radio", text(d, R.id.title_text));
		assertNull(text(d, R.id.shoutcast_text));
		assertEquals(LIVE, a.lastBadHtml);
		ok(d);
		// After the rebuild the page is not requested again and hits stays 1, so the bad location
		// is remembered across recreation.
		c.recreate();
		ready();
		info(4);
		assertEquals("Tarab Radio", text(shown(), R.id.title_text));
		assertEquals(1, hits.get());
	}

	@Test
	public void cancellingTheBusyDialogCancelsTheLookup() {
		// Makes the handler block, so the lookup is still running when the busy dialog is
		// cancelled.
		holding = true;
		serve("1,1,1,1,1,1,Song");
		info(4);
		// Taken before cancelling, since the activity clears infoTask.
		TrackInfoTask task = a.infoTask;
		assertTrue(host.await(() -> hits.get() == 1, 10000));
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(host.await(() -> a.infoTask == null, 5000));
		// Releases the blocked request so the cancelled task can finish.
		hold.countDown();
		assertTrue(host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
		assertTrue(task.isCancelled());
		assertNull(a.pendingItem);
		assertFalse(a.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// A lookup running at the rotation starts again; the dialog's fields and scroll come back
	@Test
	public void dialogSurvivesRotation() {
		assetTags();
		info(0);
		// Rotates while the lookup runs; the new activity starts it again.
		c.recreate();
		a = c.get();
		ScrollView scroll = shown().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 40);
		assertEquals(40, scroll.getScrollY());
		c.recreate();
		ready();
		Dialog d = shown();
		assertSame(a, d.getOwnerActivity());
		assertEquals("Taqsim Tag", text(d, R.id.title_text));
		assertEquals("Munir Bashir", text(d, R.id.artist_text));
		assertEquals("1971", text(d, R.id.year_text));
		assertEquals(40, ((ScrollView) d.findViewById(R.id.scrollview)).getScrollY());
	}

	// /7.html: seven fields, the title may hold commas; a 404 (-2) is not kept in lastBadHtml,
	// a field that is not a number (-3) is, so that location is not fetched again
	@Test
	public void statusPageRules() {
		serve(null);
		info(4);
		ok(shown());
		assertNull(a.lastBadHtml);
		// The second field 0 reads as offline, and commas after the sixth field stay in the title.
		page = "<b>7,0,8,9,5,64,Oud, Ney, Qanun</b>";
		info(4);
		Dialog d = shown();
		assertEquals("Tarab Radio\n\nOud, Ney, Qanun", text(d, R.id.title_text));
		assertTrue(text(d, R.id.shoutcast_text).startsWith("Server offline\nListeners: 7 (5 unique)"));
		ok(d);
		// "x" is not a number, so the location is kept; hits is 3: the 404, the good page and this
		// one.
		page = "7,x,8,9,5,64,Song";
		info(4);
		assertNull(text(shown(), R.id.shoutcast_text));
		assertEquals(LIVE, a.lastBadHtml);
		assertEquals(3, hits.get());
	}

	// The four helper classes fill the dialog through the activity; an empty or null section
	// hides its heading, line and text, an empty title shows "Track has no title"
	@Test
	public void helperClassesAndEmptySections() {
		// A hand-made FILE item whose callback is invoked directly, with no lookup.
		AudioItem item = new AudioItem("tracks/x.wav", "T", "D", AudioItem.TrackType.FILE);
		a.pendingItem = item;
		// Showing the dialog clears pendingItem and resets the preset scroll of 30 to 0.
		a.trackInfoScrollY = 30;
		new Audio625021TrackInfoCallback(a, item).onTrackInfo(new TrackInfo("Ar", null, ""));
		Dialog d = shown();
		assertNull(a.pendingItem);
		assertEquals(0, a.trackInfoScrollY);
		assertEquals("T", text(d, R.id.title_text));
		assertEquals("Ar", text(d, R.id.artist_text));
		assertEquals("D", text(d, R.id.description_text));
		for (int id : new int[] {R.id.album_heading, R.id.album_line, R.id.album_text,
				R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading})
			assertEquals(View.GONE, d.findViewById(id).getVisibility());
		// A null TrackInfo still shows the dialog, with the artist hidden.
		new Audio625021TrackInfoCallback(a, item).onTrackInfo(null);
		assertNull(text(shown(), R.id.artist_text));
		ok(d);
		// An empty title and a null description.
		new Audio625021DefaultInfoRunnable(a, new AudioItem("u", "", null, item.type)).run();
		d = shown();
		assertEquals("Track has no title", text(d, R.id.title_text));
		assertEquals(View.GONE, d.findViewById(R.id.description_heading).getVisibility());
		// The error runnable shows a toast.
		new Audio625021ErrorRunnable(a).run();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
