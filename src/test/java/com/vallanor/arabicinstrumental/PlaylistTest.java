/*
 * Exercises the list screen through the real activity while the Host runs the playlist manager and
 * AudioService. start() builds the activity and waits until five rows exist and the manager
 * reports SAVED; the 900dp-high screen from @Config gives the list room to lay out all five rows
 * at once. Tests then read rows, the refresh item's action view, stored preferences and the share
 * intents the activity sends.
 */
package com.vallanor.arabicinstrumental;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The list screen through the real activity, with the manager run by Host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class PlaylistTest {
	Host host = new Host();
	Audio625021 a;
	RecyclerView list;
	/**
	 * Set by the test's EXPANDED receiver to whether the refresh item's action view was expanded
	 * when the broadcast arrived.
	 */
	boolean spinning;

	ActivityController<Audio625021> start() {
		ActivityController<Audio625021> c = Robolectric.buildActivity(Audio625021.class).setup();
		a = c.get();
		list = a.findViewById(R.id.recycler);
		// Waits for SAVED as well as five rows, so the playlist file is written before the test
		// goes on.
		assertTrue(host.await(() -> list.getChildCount() == 5
				&& Audio625021_PlaylistManager.readStatus(host.app) == PlaylistManagerStatus.SAVED, 9000));
		return c;
	}

	View row(int i) {
		return list.getChildAt(i);
	}

	String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	MenuItem refresh() {
		// Taken from the activity's private field; its expanded action view is what the tests
		// treat as the spinner.
		return ReflectionHelpers.getField(a, "refreshMenuItem");
	}

	/** Long-presses a row; answers the context menu dialog it opened. */
	AlertDialog press(int i) {
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // lays the list out
		assertTrue(row(i).performLongClick());
		// The long press opens the context menu as a dialog, so the newest AlertDialog is that
		// one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void otherPlaylistPlays() {
		// The service gets a playlist with another id, so it does not hold the activity's list.
		host.service(AudioService.class).setPlaylist(new Playlist.PlaylistBuilder("other", null).build());
	}

	@Test
	public void startExpandsAndSavesThenLoadsTheFile() throws Exception {
		IntentFilter f = new IntentFilter(Audio625021_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		// registered before the activity's receiver, so it sees the spinner before EXPANDED hides it
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				spinning = refresh().isActionViewExpanded();
			}
		}, f);
		ActivityController<Audio625021> c = start();
		assertTrue(spinning);
		assertFalse(refresh().isActionViewExpanded());
		assertEquals("Tarab Radio", text(4, R.id.row_title));
		File file = host.app.getFileStreamPath("Audio625021_playlist.json");
		assertTrue(file.exists());
		// Destroying the activity and delivering pending intents lets the first run's work finish
		// before the file is edited.
		c.pause().stop().destroy();
		host.deliver();
		// A changed title in the saved file shows, on the next start, whether the list came from
		// the file rather than from a new expand.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
				.replace("Oud Taqsim", "From the file").getBytes("UTF-8"));
		spinning = false;
		start();
		assertEquals("From the file", text(0, R.id.row_title));
		// spinning stays false: no EXPANDED broadcast arrived while the spinner was showing.
		assertFalse(spinning);
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(refresh().isActionViewExpanded());
		Audio625021_PlaylistManager.setCurrentPlaylist(null); // the manager's expand then fails
		host.deliver();
		// The refresh's expand fails, and the spinner is hidden again.
		assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio625021_PlaylistManager.readStatus(host.app));
		assertFalse(refresh().isActionViewExpanded());
	}

	@Test
	public void rowsShowTracksTapPlaysLongPressOpensMenu() {
		// Every data source gets a default MediaInfo, so any track can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
		start();
		assertEquals("Oud Taqsim", text(0, R.id.row_title));
		assertEquals("Solo oud improvisation in maqam Hijaz", text(0, R.id.row_description));
		row(3).performClick();
		AudioService s = host.service(AudioService.class);
		// The tapped row becomes activated once its track plays, and the other rows do not.
		assertTrue(host.await(() -> s.isPlaying() && row(3).isActivated(), 5000));
		assertEquals(3, s.getPlaylist().getCurrentIndex());
		assertFalse(row(0).isActivated());
		assertEquals("Qanun Sama'i", shadowOf(press(1)).getTitle());
	}

	@Test
	public void shuffleAndRepeatAreStoredAndPrevNextFollowThem() {
		start();
		otherPlaylistPlays();
		// Shuffle and repeat modes are stored by name in these preferences.
		SharedPreferences p = host.app.getSharedPreferences("com.vallanor.arabicinstrumental.AudioActivity", 0);
		ImageButton repeat = a.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals("ONE_TRACK", p.getString("REPEAT_MODE", null));
		// The indicator icon follows the mode: the repeat-one drawable for ONE_TRACK, the plain
		// repeat drawable for ALL_TRACKS.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", p.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", p.getString("PLAYLIST_MODE", null));
		Playlist list = ReflectionHelpers.getField(a, "playlist");
		a.findViewById(R.id.next).performClick();
		// With shuffle on, next from the start goes to the first shuffled track, and previous from
		// there wraps to the last because repeat all is on.
		assertEquals(list.shuffleOrder.get(0).intValue(), list.getCurrentIndex());
		a.findViewById(R.id.prev).performClick();
		int last = list.shuffleOrder.get(4);
		assertEquals(last, list.getCurrentIndex());
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", p.getString("PLAYLIST_MODE", null));
		a.findViewById(R.id.next).performClick();
		// Back in sequence, next moves one on, wrapping from 4 to 0.
		assertEquals((last + 1) % 5, list.getCurrentIndex());
		// A PopupMenu supplies an empty Menu to inflate the options menu into, so the items that
		// onPrepareOptionsMenu checks can be read.
		Menu m = new PopupMenu(a, repeat).getMenu();
		a.getMenuInflater().inflate(R.menu.audio_list_options_menu, m);
		a.onPrepareOptionsMenu(m);
		assertTrue(m.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(m.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsTheTrackDescription() {
		start();
		otherPlaylistPlays();
		// Previous from the start lands on the last track, whose share text carries its stream
		// URL.
		a.findViewById(R.id.prev).performClick();
		shadowOf(a).clickMenuItem(R.id.share);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tarab Radio http://localhost:8000/", sent.getStringExtra(Intent.EXTRA_TEXT));
		AudioItem oud = ((PlaylistAdapter) list.getAdapter()).getItem(0);
		// Artist and year set on the adapter's item show in parentheses after the title.
		oud.artist = "Band";
		oud.year = "1999";
		AlertDialog menu = press(0);
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Only the list entry in group 4 is clicked, and it sends the share intent read below.
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == 4) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		sent = shadowOf(a).getNextStartedActivity();
		assertEquals("Listening to Oud Taqsim (Band, 1999)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
