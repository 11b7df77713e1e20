/*
 * Checks, under Robolectric, that choosing the ringtone, notification or alarm entry of a track's
 * context menu ends in a local broadcast from SetRingtoneService. On success the track is copied
 * to the matching public folder, a MediaStore row is written and a system setting points at it.
 * start() builds the shared state for each test: a GSM phone, storage permission granted and
 * mounted, a provider on the "media" authority that keeps the last inserted values in row, and a
 * receiver that collects broadcasts into got. Tests pick an entry, then read got through result()
 * or confirm with nothing() that no broadcast came.
 */
package com.vallanor.arabicinstrumental;

import static android.content.pm.PackageManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	static final String WRITE_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	Host host;
	Audio625021 a;
	/**
	 * Broadcasts in arrival order; result() takes them from the front, so successive calls read
	 * them in sequence.
	 */
	List<Intent> got = new ArrayList<>();
	/**
	 * Values of the last insert into the media provider; null until something is inserted, which
	 * lets the failed-copy test prove no row was written.
	 */
	ContentValues row;

	@Before
	public void start() {
		host = new Host();
		// Starts as a GSM phone so the ringtone entry is offered; the refusal test later switches
		// to PHONE_TYPE_NONE.
		phone(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(host.app).grantPermissions(WRITE_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaStore as an app targeting SDK 28 sees it (Robolectric's own fake is a scoped-storage
		// one that refuses _data and cannot drop an entry it does not hold).
		ContentProvider media = new ContentProvider() {
			public boolean onCreate() { return true; }
			public String getType(Uri u) { return row.getAsString(MIME_TYPE); }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public Uri insert(Uri u, ContentValues v) { row = v; return Uri.withAppendedPath(u, "7"); }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		// Routes the resolver's "media" authority to the provider above instead of Robolectric's
		// own.
		ShadowContentResolver.registerProviderInternal("media", media);
		IntentFilter f = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		f.addAction(SetRingtoneService.ERROR);
		// The filter carries CATEGORY_DEFAULT so broadcasts that carry that category still match;
		// a category on the intent that is missing from the filter makes the match fail.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { got.add(i); }
		}, f);
		a = Robolectric.buildActivity(Audio625021.class).setup().get();
		RecyclerView list = a.findViewById(R.id.recycler);
		// Waits up to 20 seconds for an adapter and a laid-out row, so the tracks are loaded
		// before any test picks one.
		assertTrue(host.await(() -> list.getAdapter() != null && list.getChildCount() > 0, 20000));
	}

	void phone(int type) {
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(type);
	}

	// The context menu entry of that group for the track, as the activity builds it.
	MenuItem item(int group, int track) {
		// Builds the menu the same way the activity does for that track, then returns the first
		// entry of the group, or null when the group is absent (a ringtone entry on a device that
		// is not a phone).
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		a.onCreateItemContextMenu(m, track);
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getGroupId() == group) return m.getItem(i);
		}
		return null;
	}

	void pick(int group, int track) {
		a.onContextItemSelected(item(group, track));
	}

	Intent result() {
		// Fails if no broadcast arrives within 10 seconds.
		assertTrue(host.await(() -> !got.isEmpty(), 10000));
		return got.remove(0);
	}

	// Nothing started: a started service would have answered by now.
	void nothing() {
		host.deliver();
		assertEquals(0, got.size());
	}

	void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work the button handler posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks the entry on track 0, then checks the broadcast's action and type, a byte-identical
	 * copy in dir, and the row's _data path and title. The flags string joins the three boolean
	 * columns, so a ringtone gives "true"+"false"+"false" = "truefalsefalse"; a missing column
	 * would read "null".
	 */
	void sets(int group, int type, String dir, String setting, String flags) throws Exception {
		pick(group, 0);
		Intent r = result();
		assertEquals(SetRingtoneService.RINGTONE_SET, r.getAction());
		assertEquals(type, r.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		File f = new File(Environment.getExternalStoragePublicDirectory(dir), "oud_taqsim.wav");
		// The asset path is relative, so the test must run from the module root.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tracks/oud_taqsim.wav").toPath()),
				Files.readAllBytes(f.toPath()));
		assertEquals(f.getAbsolutePath(), row.getAsString(DATA));
		assertEquals("Oud Taqsim", row.getAsString(TITLE));
		assertEquals(flags, "" + row.get(IS_RINGTONE) + row.get(IS_NOTIFICATION) + row.get(IS_ALARM));
		assertEquals("content://media/external/audio/media/7",
				Settings.System.getString(host.app.getContentResolver(), setting));
	}

	@Test
	public void setsRingtone() throws Exception {
		sets(1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE, "truefalsefalse");
	}

	@Test
	public void setsNotificationSound() throws Exception {
		sets(2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Settings.System.NOTIFICATION_SOUND, "falsetruefalse");
	}

	@Test
	public void setsAlarmSound() throws Exception {
		sets(3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT, "falsefalsetrue");
	}

	@Test
	public void failedCopyBroadcastsErrorAndSetsNothing() throws Exception {
		File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
		// mkdirs on the target file's own name creates a directory at that path, so the service's
		// copy there fails.
		new File(alarms, "oud_taqsim.wav").mkdirs();
		pick(3, 0);
		Intent r = result();
		assertEquals(SetRingtoneService.ERROR, r.getAction());
		assertNotNull(r.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
		assertNull(row);
		assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	@Test
	public void refusesLiveStreamRingtoneWithoutRadioAndNoStorage() {
		pick(2, 4);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		// Kept before the phone type changes, because afterwards item(1, 0) returns null;
		// selecting the stale entry checks that the phone type is tested again at selection time.
		MenuItem ringtone = item(1, 0);
		phone(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(item(1, 0));
		a.onContextItemSelected(ringtone);
		assertEquals("A ringtone can only be set on a phone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(3, 0);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
		// None of the three refusals started the service.
		nothing();
	}

	void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED makes the
		// settings-write check fail so the activity asks through a dialog.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void permissionSteps() {
		// Write settings refused in the dialog: the request is dropped.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(2, 0);
		click(DialogInterface.BUTTON_NEGATIVE);
		// Allowing before the result with request code 50 arrives shows that the refusal already
		// dropped the request: even an allowed result does not resume it.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		a.onActivityResult(50, 0, null);
		nothing();
		// Accepted: the settings screen opens and its result resumes the request.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(2, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		// The positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result.
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Answers that intent, so the result reaches the activity under the request code it used;
		// settings are now allowed and the notification request resumes.
		shadowOf(a).receiveResult(settings, 0, null);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, result().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		// Storage permission asked for: denied starts nothing, granted sets the sound.
		shadowOf(host.app).denyPermissions(WRITE_STORAGE);
		pick(2, 0);
		answer(PERMISSION_DENIED);
		nothing();
		pick(3, 0);
		answer(PERMISSION_GRANTED);
		assertEquals(RingtoneManager.TYPE_ALARM, result().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
	}

	// The system's answer to the storage permission request, delivered as the system does.
	void answer(int grant) {
		// Robolectric delivers a permission request as the result of the activity that
		// requestPermissions started; -1 is RESULT_OK, and the extras carry each permission with
		// its grant at the same index.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, new Intent()
				.putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { WRITE_STORAGE })
				.putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant }));
	}
}
