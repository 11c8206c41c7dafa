/*
 * Creates each of the six playlist managers as a service and sends it intents one start command at
 * a time, as a screen would. It then checks the local broadcasts the manager sends, the files it
 * writes to app storage, its static current playlist and the status it keeps in shared
 * preferences. The receiver registered in setUp collects every broadcast in order, and
 * assertBroadcasts waits on the main looper until the expected count has arrived. Managers are
 * reached by reflection from the album id, so one test class covers all six.
 */
package com.cyvinex.abbacollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each of the six playlist managers, driven by intents as a screen drives it: broadcasts and
 * files out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for every manager, unlike action names, which carry the album
     * id.
     */
    private static final String EXTRA = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.";
    /**
     * A framework string array available under Robolectric, used as files, titles, descriptions
     * and track types at once, so every array of an expanded playlist should equal it.
     */
    private static final int TRACKS = android.R.array.emailAddressTypes;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"471013"}, {"472452"}, {"472455"}, {"472457"}, {"472459"}, {"472461"}});
    }

    private final String albumId;
    private Class<?> manager;
    private String prefix;
    private Application app;
    private ServiceController<?> service;
    /**
     * Raised by send before each command, so each intent gets a distinct start id.
     */
    private int startId;
    /**
     * Every broadcast delivered, in arrival order; tests index into it by position.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(String albumId) {
        this.albumId = albumId;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName("com.cyvinex.abbacollectionalbum.Audio" + albumId + "_PlaylistManager");
        prefix = "com.cyvinex.abbacollectionalbum.Audio" + albumId + ".PlaylistManager.";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter for the five broadcasts a manager can send, each named prefix + "broadcast."
        // + name.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static, so it is cleared before each test so that no test
        // inherits another's.
        setCurrent(null);
        // Created but not started; each intent is delivered later by send.
        service = Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        String[] tracks = app.getResources().getStringArray(TRACKS);
        // An expansion adds tracks to the current playlist, so one has to exist first.
        setCurrent(new Playlist("album", "Album"));

        send(expand("album.playlist"));
        // Two broadcasts: the expansion result carrying the playlist id, then PLAYLIST_SAVED.
        assertBroadcasts(2);
        assertEquals("album", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, call("Status"));
        // The expanded playlist is also handed, as the same object, to AudioService through its
        // static playlist field.
        Field handed = AudioService.class.getDeclaredField("playlist");
        handed.setAccessible(true);
        assertSame(current(), handed.get(null));

        // A second expansion appends to the tracks already there, and is not saved.
        send(expand(""));
        assertBroadcasts(3);
        // Expected after two expansions: the tracks array twice over, e.g. a 3-entry array gives 6
        // entries, the second copy starting at index 3.
        String[] twice = Arrays.copyOf(tracks, tracks.length * 2);
        System.arraycopy(tracks, 0, twice, tracks.length, tracks.length);
        assertArrayEquals(twice, current().fileNames);
        assertEquals(PlaylistStatus.EXPANDED, call("Status"));

        // Clearing the current playlist first shows that the load builds it from the file rather
        // than reusing the object in memory.
        setCurrent(null);
        // The manager's own static helper builds the load intent, here for the file saved by the
        // first expansion, so the loaded arrays hold the tracks once, not twice.
        send((Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, "album.playlist"));
        assertBroadcasts(4);
        Intent loaded = received.get(3);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("album", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertEquals("Album", playlist.name);
        assertArrayEquals(tracks, playlist.fileNames);
        assertArrayEquals(tracks, playlist.titles);
        assertArrayEquals(tracks, playlist.descriptions);
        assertArrayEquals(tracks, playlist.trackTypes);
        // A playlist just loaded reads as FRESH.
        assertEquals(PlaylistStatus.FRESH, call("Status"));
    }

    @Test
    public void reportsPlaylistsThatDoNotLoad() throws Exception {
        // No such file: PLAYLIST_NOT_LOADED with NOT_FOUND.
        send(load("missing.playlist", 0));
        assertBroadcasts(1);
        assertNotLoaded(received.get(0), PlaylistStatus.NOT_FOUND);

        // An empty file name is answered with an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        send(load("", 0));
        assertBroadcasts(2);
        assertError(received.get(1), PlaylistStatus.ERROR_LOADING);

        setCurrent(new Playlist("old", "Old"));
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        assertBroadcasts(3);
        // Thirty milliseconds after the save, the file is older than the ten-millisecond maximum
        // age given next, so the load reports STALE.
        Thread.sleep(30);
        send(load("old.playlist", 10));
        assertBroadcasts(4);
        assertNotLoaded(received.get(3), PlaylistStatus.STALE);

        // Garbage in the file is a load error, not a missing file.
        app.openFileOutput("bad.playlist", Context.MODE_PRIVATE).write("tracks=two\n".getBytes());
        send(load("bad.playlist", 0));
        assertBroadcasts(5);
        assertNotLoaded(received.get(4), PlaylistStatus.ERROR_LOADING);
        // The failed loads leave the current playlist as it was.
        assertEquals("old", current().id);
    }

    @Test
    public void reportsExpandAndSaveErrors() throws Exception {
        // setUp left no current playlist, so expanding and saving have nothing to work on.
        send(expand("never.playlist"));
        assertBroadcasts(1);
        assertError(received.get(0), PlaylistStatus.ERROR_EXPANDING);

        send(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertBroadcasts(2);
        assertError(received.get(1), PlaylistStatus.ERROR_SAVING);

        setCurrent(new Playlist("p", "P"));
        // A save without a file name fails as well, even with a playlist present.
        send(action("SAVE"));
        assertBroadcasts(3);
        assertError(received.get(2), PlaylistStatus.ERROR_SAVING);
        // None of the failed saves wrote a file.
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void cancelStopsTheWorkQueuedBehindIt() throws Exception {
        setCurrent(new Playlist("p", "P"));
        // The IntentService worker looper is read by reflection and paused, so the load and expand
        // sent next stay queued while CANCEL is delivered.
        Field looperField = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        Looper worker = (Looper) looperField.get(service.get());
        shadowOf(worker).pause();
        send(load("p.playlist", 0));
        send(expand("p.playlist"));
        send(action("CANCEL"));
        shadowOf(worker).unPause();

        // Both queued jobs report cancellation instead of running; the extra idling afterwards
        // checks that nothing more arrives.
        assertBroadcasts(2);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        assertError(received.get(0), PlaylistStatus.CANCELLED_LOADING);
        assertError(received.get(1), PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled expansion still names the playlist it was meant for.
        assertEquals("p", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Cancelled work changes neither the current playlist nor the files.
        assertEquals("p", current().id);
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() throws Exception {
        // Nothing stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call("Status"));
        // Each row gives isLoading, isSaving and isExpanding for the status at the same index,
        // e.g. a stored EXPANDING reads true for all three, and LOADING for isLoading alone.
        boolean[][] expected = {{true, true, true}, {true, false, false}, {false, true, false}, {false, false, false}};
        PlaylistStatus[] stored = {PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        for (int i = 0; i < stored.length; i++) {
            // The preferences file is the prefix without its last dot, e.g.
            // com.cyvinex.abbacollectionalbum.Audio471013.PlaylistManager; writing STATUS there
            // directly shows the readers answer from this stored value.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i].name()).commit();
            assertEquals(stored[i], call("Status"));
            assertEquals(stored[i].name(), expected[i][0], call("isLoading"));
            assertEquals(stored[i].name(), expected[i][1], call("isSaving"));
            assertEquals(stored[i].name(), expected[i][2], call("isExpanding"));
        }
    }

    private Intent action(String name) {
        // An explicit intent: its component is the manager class and its action carries the album
        // id.
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    private Intent load(String file, long maxAge) {
        // The maximum age goes in as a long.
        return action("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String saveTo) {
        // All four resource ids point at the same array, and saving after expanding is requested
        // every time; an empty file name is used for an expansion that should not save.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", TRACKS).putExtra(EXTRA + "TITLES_RES_ID", TRACKS)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", TRACKS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TRACKS)
                .putExtra(EXTRA + "FILENAME", saveTo).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void send(Intent intent) {
        // Runs the command through the service controller with the next start id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void assertBroadcasts(int count) throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper so queued local broadcasts are
        // delivered; the final check is exact, so an extra broadcast fails too.
        long deadline = System.currentTimeMillis() + 10000;
        while (received.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, received.size());
    }

    private void assertNotLoaded(Intent intent, PlaylistStatus status) {
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", intent.getAction());
        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
    }

    private void assertError(Intent intent, PlaylistStatus status) {
        assertEquals(prefix + "broadcast.ERROR", intent.getAction());
        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
    }

    /** Calls the manager's static status reader whose name contains the given part. */
    private Object call(String namePart) throws Exception {
        // getDeclaredMethods has no set order, so the part must match only one static one-argument
        // method, which is then called with the application.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().contains(namePart) && Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1) {
                m.setAccessible(true);
                return m.invoke(null, app);
            }
        }
        throw new NoSuchMethodException(namePart);
    }

    private Playlist current() throws Exception {
        // getCurrentPlaylist is static, hence the null receiver; its result must not be null.
        Playlist playlist = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertTrue(playlist != null);
        return playlist;
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }
}
