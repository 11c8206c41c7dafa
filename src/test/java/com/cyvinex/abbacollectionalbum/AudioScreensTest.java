/*
 * Opens each of the six album screens under Robolectric and takes the system's part in starting
 * its playlist manager. serve pulls each service intent the screen starts, records its action and
 * runs it in a real instance of the manager. Meanwhile it idles the main looper so broadcasts and
 * screen updates land. One test checks that a first launch loads, expands and saves a playlist and
 * that a second launch only loads it. The other taps tracks and reads the info dialog or toast the
 * metadata lookup produces, with tags supplied through the shadow metadata retriever.
 */
package com.cyvinex.abbacollectionalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each album screen, opened in its host with its playlist manager running for real. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
	/**
	 * The first column only names the test; each row pairs a screen with the manager class that
	 * serve runs for the intents that screen starts.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"471013", Audio471013.class, Audio471013_PlaylistManager.class},
				{"472452", Audio472452.class, Audio472452_PlaylistManager.class},
				{"472455", Audio472455.class, Audio472455_PlaylistManager.class},
				{"472457", Audio472457.class, Audio472457_PlaylistManager.class},
				{"472459", Audio472459.class, Audio472459_PlaylistManager.class},
				{"472461", Audio472461.class, Audio472461_PlaylistManager.class}});
	}

	private final String id;
	private final Class<? extends Audio471013> screen;
	private final Class<? extends IntentService> manager;
	/**
	 * Action and broadcast names are this prefix plus "action." or "broadcast." and a name, e.g.
	 * for 471013 the load action is
	 * com.cyvinex.abbacollectionalbum.Audio471013.PlaylistManager.action.LOAD.
	 */
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();
	private final Resources res = app.getResources();
	/**
	 * Actions of every service intent serve has run, in order; a test clears it to check one
	 * launch on its own.
	 */
	private final List<String> actions = new ArrayList<>();

	public AudioScreensTest(String id, Class<? extends Audio471013> screen, Class<? extends IntentService> manager) {
		this.id = id;
		this.screen = screen;
		this.manager = manager;
		prefix = "com.cyvinex.abbacollectionalbum.Audio" + id + ".PlaylistManager.";
	}

	/**
	 * Looks up a resource array named after the screen id, e.g. audio472452_titles for id 472452
	 * and name titles; the screen is compared against these arrays.
	 */
	private String[] array(String name) {
		return res.getStringArray(res.getIdentifier("audio" + id + "_" + name, "array", app.getPackageName()));
	}

	/** Runs the services the screen starts until done, idling the main looper. */
	private void serve(BooleanSupplier done) throws InterruptedException {
		// Ten seconds in all; the loop fails with "timed out" rather than hanging when done never
		// turns true.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Robolectric only records started services without running them, so each one is run
			// here by hand, one pending intent per turn.
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				actions.add(intent.getAction());
				// A new manager instance per intent, created and then started with start id 1.
				Robolectric.buildService(manager, intent).create().startCommand(0, 1);
			}
			// The short sleep gives other threads time to progress; idling the main looper then
			// delivers what they posted, such as local broadcasts, which the done check waits on.
			Thread.sleep(2);
			shadowOf(getMainLooper()).idle();
		}
	}

	private ListView list(Audio471013 a) {
		return a.findViewById(R.id.track_list);
	}

	/**
	 * True only once the list has an adapter and shows exactly the titles array in order; an empty
	 * or partial list does not count.
	 */
	private boolean listed(Audio471013 a) {
		ListView list = list(a);
		if (list.getAdapter() == null) {
			return false;
		}
		String[] shown = new String[list.getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = (String) list.getItemAtPosition(i);
		}
		return Arrays.equals(array("titles"), shown);
	}

	/**
	 * Adding the default category lets a broadcast that carries that category still match the
	 * filter.
	 */
	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Test
	public void makesSavesThenLoadsPlaylist() throws InterruptedException {
		// Set by the receiver only when the saved file name equals this screen's
		// playlist_file_audio string, so a save under another name does not end the wait.
		final boolean[] saved = {false};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				saved[0] = res.getString(res.getIdentifier("playlist_file_audio" + id, "string", app.getPackageName()))
						.equals(intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME));
			}
		}, filter(prefix + "broadcast.PLAYLIST_SAVED"));

		// On a first launch nothing is saved yet, so the screen loads, then asks for an expansion,
		// which saves the playlist under its file name.
		ActivityController<? extends Audio471013> first = Robolectric.buildActivity(screen).setup();
		serve(() -> saved[0] && listed(first.get()));
		assertEquals(Arrays.asList(prefix + "action.LOAD", prefix + "action.EXPAND"), actions);
		first.destroy();

		// The second launch finds the saved file, so one LOAD is enough and no EXPAND is started.
		actions.clear();
		ActivityController<? extends Audio471013> second = Robolectric.buildActivity(screen).setup();
		serve(() -> listed(second.get()));
		assertEquals(Arrays.asList(prefix + "action.LOAD"), actions);
		second.destroy();
	}

	/**
	 * Taps a track: the progress dialog shows until the lookup has ended. Robolectric's
	 * removeDialog drops a managed dialog without dismissing it, so it is checked by id.
	 */
	private void tap(Audio471013 a, int track, BooleanSupplier done) throws InterruptedException {
		// Position and id are both the track index.
		list(a).performItemClick(null, track, track);
		// Id 3 is the progress dialog, present straight after the tap, before any lookup has run.
		assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog);
		serve(done);
		assertNull(shadowOf(a).getDialogById(3));
	}

	private AlertDialog info(Audio471013 a, int track) throws InterruptedException {
		// The info dialog has id 2; a new instance per lookup is what lets the wait below tell a
		// fresh result from the previous one.
		final Dialog before = shadowOf(a).getDialogById(2);
		tap(a, track, () -> shadowOf(a).getDialogById(2) != before && shadowOf(a).getDialogById(2) != null);
		AlertDialog dialog = (AlertDialog) shadowOf(a).getDialogById(2);
		assertTrue(dialog.isShowing());
		// The dialog title is the tapped track's entry in the titles array.
		assertEquals(array("titles")[track], shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void showsTrackInfo() throws InterruptedException {
		ActivityController<? extends Audio471013> c = Robolectric.buildActivity(screen).setup();
		Audio471013 a = c.get();
		serve(() -> listed(a));
		String[] files = array("files");
		String[] descriptions = array("descriptions");
		// Track 2 has to be a stream for the stream case below.
		assertEquals("stream", array("track_types")[2]);
		// Only the first file gets tags; the second is left without any.
		ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_YEAR, "1976");

		// Tagged file: artist, album and year lines, then the description.
		assertEquals("Artist: The Artist\nAlbum: The Album\nYear: 1976\n" + descriptions[0],
				shadowOf(info(a, 0)).getMessage().toString());
		// A stream is not looked up: title and description only.
		assertEquals(descriptions[2], shadowOf(info(a, 2)).getMessage().toString());
		// A file without tags: title and description, and the file the lookup found nothing in.
		assertEquals(descriptions[1] + "\nNo track info found in " + files[1],
				shadowOf(info(a, 1)).getMessage().toString());

		// Making the retriever throw for the first file drives the failure path, which shows a
		// toast instead of a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[0]), new IllegalArgumentException());
		Dialog before = shadowOf(a).getDialogById(2);
		tap(a, 0, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The info dialog is left as it was, not replaced.
		assertSame(before, shadowOf(a).getDialogById(2));
		c.destroy();
	}
}
