/*
 * Drives playback end to end: each test builds the real activity, lets the Host bind and feed
 * AudioService, then acts through clicks, menu items and context menu groups and waits for the
 * service's state and current index. start() gives the two asset tracks and both HTTP sources a
 * 5000 ms MediaInfo, so each plays for five seconds of looper time, while the third track has
 * none. State broadcasts are collected into states only after start() has set up the activity, so
 * each list of states covers just what the test body caused.
 */
package com.vallanor.arabicinstrumental;

import static com.vallanor.arabicinstrumental.AudioService.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.*;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback through the activity, with AudioService bound by the Host. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	static final String PREFIX = "com.vallanor.arabicinstrumental.", URL = "http://localhost:8089/audio/darbuka.mp3";
	Host host;
	Audio625021 a;
	AudioService s;
	List<String> states = new ArrayList<>();

	// An asset descriptor is named by the bytes it points at, so each track has its own key.
	static String key(FileDescriptor fd, long offset) {
		// Reads up to 4096 bytes from the given offset without moving the stream's own position;
		// if fewer remain, the tail of the buffer stays zero, so only tracks that differ within
		// these first bytes get different keys.
		ByteBuffer b = ByteBuffer.allocate(4096);
		try {
			new FileInputStream(fd).getChannel().read(b, offset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return "asset:" + Arrays.hashCode(b.array());
	}

	void media(DataSource d, MediaInfo info) {
		ShadowMediaPlayer.addMediaInfo(d, info);
	}

	/**
	 * Turns a track name into the DataSource its asset descriptor yields under the key transform,
	 * so a MediaInfo can be registered against it.
	 */
	DataSource asset(String name) throws IOException {
		try (AssetFileDescriptor d = host.app.getAssets().openFd("tracks/" + name + ".wav")) {
			return DataSource.toDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
		}
	}

	@Before
	public void start() throws IOException {
		// Set before any asset is opened, so every descriptor-based DataSource built in this test
		// is keyed by key().
		DataSource.setFileDescriptorTransform(PlaybackTest::key);
		host = new Host();
		// Track 2 (ney_layali) has no media: it cannot be played.
		for (DataSource d : new DataSource[] {asset("oud_taqsim"), asset("qanun_sama"),
				DataSource.toDataSource(URL), DataSource.toDataSource("http://localhost:8000/")}) {
			// Duration 5000 ms and no preparation delay: tests idle 5100 ms to pass the end of a
			// track and 1500 ms to read 0:01.
			media(d, new MediaInfo(5000, 0));
		}
		// setup() runs the activity through resume; the list is filled by work the Host has to
		// deliver, so the wait below polls for up to 20 seconds.
		a = Robolectric.buildActivity(Audio625021.class).setup().get();
		RecyclerView list = a.findViewById(R.id.recycler);
		assertTrue(host.await(() -> list.getAdapter() != null && list.getChildCount() > 0, 20000));
		s = host.service(AudioService.class);
		IntentFilter f = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after setup on the instance that the Host's constructor reset, so states
		// holds only transitions caused by the test body.
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				states.add(i.getStringExtra(PREFIX + "extra.STATE"));
			}
		}, f);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/**
	 * Lets the activity fill a fresh context menu for the track and selects the first item whose
	 * group id matches; failing when none matches keeps a wrong group from passing silently.
	 */
	void context(int group, int track) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateItemContextMenu(menu, track);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no context item " + group);
	}

	/**
	 * Both the state and the playlist index must match within five seconds, since the state alone
	 * could still belong to the previous track.
	 */
	void await(AudioService.State state, int track) {
		assertTrue(state + " " + track, host.await(() -> s.getState() == state
				&& s.getPlaylist().getCurrentIndex() == track, 5000));
	}

	void drag(int ms) {
		SeekBar bar = a.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would (fromUser true), then runs whatever it posted.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
		idle(0);
	}

	/**
	 * Advances the main looper's clock by ms, running tasks that fall due, then makes a short Host
	 * pass so started intents and the main-thread work they cause run too.
	 */
	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle(0);
	}

	@Test
	public void tapOnATrackPlaysIt() {
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
		await(Playing, 1);
		// Exactly two states: the receiver saw nothing from before the tap.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Qanun Sama'i", text(R.id.track_title));
		idle(1500);
		SeekBar bar = a.findViewById(R.id.seekbar);
		assertEquals(5000, bar.getMax());
		// After 1500 ms of looper time the bar is at least one second in, shown as 0:01 against
		// the 5000 ms total.
		assertTrue(bar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void panelAndMenusControlThePlayer() {
		context(14, 0);
		await(Playing, 0);
		click(R.id.pause);
		await(Paused, 0);
		assertTrue(shown(R.id.play));
		click(R.id.play);
		await(Playing, 0);
		context(16, 0);
		await(Paused, 0);
		click(R.id.play);
		await(Playing, 0);
		click(R.id.next);
		await(Playing, 1);
		click(R.id.prev);
		await(Playing, 0);
		drag(3000);
		// Position divided by 500 equal to 6 means it lies between 3000 and 3499 ms after the drag
		// to 3000.
		assertTrue(s.getCurrentPosition() / 500 == 6);
		assertEquals("0:03", text(R.id.time_current));
		context(18, 0);
		idle(0);
		// Group 18 leaves the player Playing with the position back under 500 ms.
		assertTrue(s.getCurrentPosition() < 500);
		assertEquals(Playing, s.getState());
		menu(R.id.stop);
		await(Stopped, 0);
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		context(14, 1);
		await(Playing, 1);
		context(17, 1);
		await(Stopped, 1);
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		menu(R.id.repeat_mode_single);
		a.onItemClick(0);
		await(Playing, 0);
		// 5100 ms passes the 5000 ms end, so completion fires once; under single repeat the same
		// track prepares and plays again.
		idle(5100);
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
		assertEquals(0, s.getPlaylist().getCurrentIndex());
		menu(R.id.repeat_mode_all);
		a.onItemClick(4);
		await(Playing, 4);
		// From the last index 4, completion with repeat all wraps to 0; with repeat off below, it
		// stops and stays on 4.
		idle(5100);
		await(Playing, 0);
		menu(R.id.repeat_mode_off);
		a.onItemClick(4);
		await(Playing, 4);
		idle(5100);
		await(Stopped, 4);
	}

	@Test
	public void playForAPlaylistTheServiceDoesNotHoldLoadsIt() {
		String id = s.getPlaylist().id, file = "Audio625021_playlist.json";
		// The activity saves its playlist to this file; waiting for it lets the load intent below
		// find it.
		assertTrue(host.await(() -> new File(a.getFilesDir(), file).exists(), 5000));
		// The service now holds a playlist with another id, so the play intent names one it lacks;
		// the PendingIntent carries the manager's load intent for the file saved above.
		s.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		a.startService(new Intent(s.getPlayAction(), null, a, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1).putExtra(PREFIX + "extra.PLAYLIST_ID", id)
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 1,
						Audio625021_PlaylistManager.buildLoadIntent(a, file), PendingIntent.FLAG_IMMUTABLE)));
		assertTrue(host.await(() -> s.isPlaying() && id.equals(s.getPlaylist().id), 5000));
		assertEquals(1, s.getPlaylist().getCurrentIndex());
		assertEquals("Qanun Sama'i", text(R.id.track_title));
	}

	@Test
	public void unplayableTrackShowsTheError() {
		// Index 2 has no MediaInfo, so preparing it fails and the title shows the error.
		a.onItemClick(2);
		assertTrue(host.await(() -> text(R.id.track_title).equals("Unable to play Ney Layali"), 5000));
		assertTrue(s.isStopped());
	}

	// Rules: pause keeps the place and play resumes there; actions on another track do nothing;
	// seeking while paused stays paused; stop leaves no track, and play then restarts that track.
	@Test
	public void eachActionLeavesItsState() {
		a.onItemClick(0);
		await(Playing, 0);
		idle(1500);
		click(R.id.pause);
		await(Paused, 0);
		// While paused the position must not move as looper time passes.
		int at = s.getCurrentPosition();
		idle(1000);
		assertEquals(at, s.getCurrentPosition());
		// Group 17 aimed at track 1 must leave paused track 0 alone; group 14 on track 0 then
		// resumes at or after at.
		context(17, 1);
		context(14, 0);
		await(Playing, 0);
		assertTrue(s.getCurrentPosition() >= at);
		context(16, 1);
		idle(0);
		assertEquals(Playing, s.getState());
		click(R.id.pause);
		await(Paused, 0);
		drag(4000);
		assertEquals(Paused, s.getState());
		// A seek while paused lands exactly on the dragged value and does not start playback.
		assertEquals(4000, s.getCurrentPosition());
		a.onItemClick(1);
		await(Playing, 1);
		assertTrue(s.getCurrentPosition() < 500);
		menu(R.id.stop);
		await(Stopped, 1);
		assertFalse(s.hasTrack());
		assertEquals(-1, s.getDuration());
		click(R.id.play);
		await(Playing, 1);
		assertTrue(s.getCurrentPosition() < 500);
	}

	// Rules: completion follows the shuffled order; a manual next leaves a repeated track; at the
	// end with repeat off, next does nothing, and with repeat all, previous wraps to the end.
	@Test
	public void advanceFollowsOrderAndRepeat() throws IOException {
		// Registering the third track makes all five playable, so any shuffled order can be
		// walked.
		media(asset("ney_layali"), new MediaInfo(5000, 0));
		menu(R.id.shuffle_mode_on);
		// Read after shuffle is switched on; order.get(i) is the track index at position i of the
		// shuffled sequence.
		List<Integer> order = s.getPlaylist().shuffleOrder;
		a.onItemClick(order.get(0));
		await(Playing, order.get(0));
		idle(5100);
		await(Playing, order.get(1));
		menu(R.id.repeat_mode_single);
		click(R.id.next);
		await(Playing, order.get(2));
		menu(R.id.repeat_mode_off);
		a.onItemClick(order.get(4));
		await(Playing, order.get(4));
		click(R.id.next);
		// Lets a possible advance run before checking that none happened.
		idle(0);
		await(Playing, order.get(4));
		menu(R.id.repeat_mode_all);
		a.onItemClick(order.get(0));
		await(Playing, order.get(0));
		click(R.id.prev);
		await(Playing, order.get(4));
	}

	// Error path: a failure while playing stops and reports, with no advance even when all
	// tracks repeat; the next tap plays normally.
	@Test
	public void errorWhilePlayingStopsWithoutAdvancing() {
		MediaInfo failing = new MediaInfo(5000, 0);
		// An error at 1000 ms into the URL track replaces its working MediaInfo; idle(1100) below
		// crosses it.
		failing.scheduleErrorAtOffset(1000, 1, 0);
		media(DataSource.toDataSource(URL), failing);
		menu(R.id.repeat_mode_all);
		a.onItemClick(3);
		await(Playing, 3);
		idle(1100);
		await(Stopped, 3);
		assertEquals("Unable to play Darbuka Rhythms", text(R.id.track_title));
		// Five more seconds with repeat all still leave track 3 stopped, so the error did not lead
		// to an advance.
		idle(5000);
		await(Stopped, 3);
		a.onItemClick(0);
		await(Playing, 0);
		assertEquals("Oud Taqsim", text(R.id.track_title));
	}
}
