/*
 * Tests AudioCacheService through the AudioCacheApi its binder hands out. It runs against a
 * loopback HttpServer that serves a 20000-byte track, with 404 pages, HTML pages and a gated slow
 * variant chosen by path. A local receiver records every cache broadcast and FileDownloader's
 * PROGRESS. pump plays the system: it idles the main looper and starts each service the code asked
 * for, reusing one controller per class. await then polls those records under a 10 s deadline. The
 * tests cover downloads, cancels, errors, deletes, and the saving, loading and merging of named
 * cache files.
 */
package com.cyvinex.abbacollectionalbum;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService bound and started in Robolectric, with a real HTTP server on loopback.
 * Robolectric does not create the services that are started: the test does, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Short prefixes used to build action and extra names, so the tests read closer to the
     * broadcasts they expect.
     */
    private static final String P = "com.cyvinex.abbacollectionalbum.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String X = P + "extra.";
    /**
     * The track's bytes follow the pattern set in setUp, so assertArrayEquals catches a shifted or
     * truncated copy.
     */
    private static final byte[] TRACK = new byte[20000];

    private HttpServer server;
    /** The tracks whose name starts with "slow" wait on it after their first 1000 bytes. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts every request the server sees, so a test can prove that a cached or offline request
     * never reached it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The Accept header of the latest request; volatile because the server's threads write it and
     * the test thread reads it.
     */
    private volatile String accept;
    private Application app;
    /**
     * Filled by the receiver, which LocalBroadcastManager calls through the main looper that pump
     * idles on the test thread.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class name, so a later start reaches the same instance, as it
     * would reach a running service on a device.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private AudioCacheApi api;
    private String tmpdir;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Casting i to byte gives a repeating run of 256 values across the 20000 bytes.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder when the process starts.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 picks a free port; url reads the real one back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a slow request wait at the gate without blocking the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The HTML type carries a charset parameter, so the page case also covers the
            // downloader's stripping of parameters.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is what PROGRESS reports as TOTAL_BYTES.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed before the gate, so a slow download sends
                // DOWNLOADING and PROGRESS while it is held.
                out.write(TRACK, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) gate.await(10, SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // The PROGRESS action comes from FileDownloader directly; every other action watched is
        // the cache service's own.
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            f.addAction(CACHE + a);
        }
        // The senders add CATEGORY_DEFAULT, and a filter matches only intents whose categories it
        // lists, so it is listed here as well.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, f);
        Intent bind = new Intent(app, AudioCacheService.class);
        // The service is created and bound directly, and stored under its class name so that pump
        // hands it the intents started for it.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, bind).create();
        running.put(AudioCacheService.class.getName(), c);
        // The binder is a ServiceBinder whose service object is the AudioCacheApi the tests drive.
        api = (AudioCacheApi) ((ServiceBinder<?>) c.get().onBind(bind)).getService();
    }

    @After
    public void tearDown() {
        // Releases any request still held at the gate so the server can stop.
        gate.countDown();
        server.stop(0);
        // Destroying the services runs their onDestroy, which the last save test depends on for
        // its final write.
        for (ServiceController<?> c : running.values()) c.destroy();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String name) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /** Runs the main looper and starts the services that were asked for, as the system would. */
    private void pump() throws Exception {
        shadowOf(getMainLooper()).idle();
        // Each started intent is taken once; a service started again after this pass is picked up
        // by the next pump.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> c = running.get(name);
            if (c == null) {
                // A service not yet running is built and created from its class name, as the
                // system would do on first start.
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                running.put(name, c);
            }
            // Every start gets a new startId, as the system gives it.
            c.withIntent(i).startCommand(0, ++startId);
            // Idling after each start delivers what that start broadcast or posted before the next
            // intent is handled.
            shadowOf(getMainLooper()).idle();
        }
    }

    private void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The IntentService workers run on their own threads, so their results only show after
        // repeated pumps; the deadline fails the test after 10 s.
        for (pump(); !done.getAsBoolean(); pump()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits for a broadcast and takes it. */
    private Intent await(String action) throws Exception {
        // A one-slot array, because the lambda can only capture an effectively final holder.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i : received) {
                if (found[0] == null && action.equals(i.getAction())) found[0] = i;
            }
            // Removing the match lets a later await of the same action get the next one; remove
            // returns true when the broadcast was taken.
            return found[0] != null && received.remove(found[0]);
        });
        return found[0];
    }

    private Intent awaitStatus(String status) throws Exception {
        Intent i;
        // STATUS_CHANGE broadcasts with other statuses are taken and discarded along the way.
        do {
            i = await(CACHE + "STATUS_CHANGE");
        } while (!status.equals(i.getStringExtra(X + "STATUS")));
        return i;
    }

    /**
     * Waiting for that ERROR takes it off the list, so a later wait for ERROR only sees a new one.
     */
    private void newFile(String name) throws Exception {
        api.setCurrentFile(name);
        // The file does not exist yet.
        await(CACHE + "ERROR");
    }

    private String download(String uri) throws Exception {
        // downloadFile must accept the request; the returned path is the one from DOWNLOADED.
        assertTrue(api.downloadFile(uri));
        return await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    private boolean autoplayed() {
        // The autoplay PendingIntent is a global broadcast, so it is found among the application's
        // sent broadcasts, not in received.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void downloadIntentFetchesTheTrackWithProgressAndSavesTheMap() throws Exception {
        newFile("one");
        // The slow track holds after 1000 bytes, so the running state can be checked before the
        // download ends.
        String uri = url("slow.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        String path = await(CACHE + "DOWNLOADING").getStringExtra(X + "TO_PATH");
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        Intent progress = await(P + "FileDownloader.broadcast.PROGRESS");
        assertTrue(progress.getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
        // The total equals the server's declared length of 20000 bytes.
        assertEquals(TRACK.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        // The download notification shows progress against the same total.
        assertEquals(TRACK.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Autoplay must not fire before the track is complete.
        assertFalse(autoplayed());

        // Releasing the gate lets the remaining 19000 bytes through.
        gate.countDown();
        assertEquals(path, await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(api.isInCache(uri));
        assertEquals(path, api.getCachePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItemData(uri).status);
        assertTrue(autoplayed());
        // Once the last download ends, the current map is written to "one".
        assertEquals("one", await(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        // The download notification is gone once the download has ended.
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cachedOrOfflineRequestsGiveTheirDownloadSlotBack() throws Exception {
        newFile("two");
        String a = url("a.mp3");
        String path = download(a);
        await(CACHE + "SAVED");
        // A second request for a cached track is still accepted but answered with the cached path,
        // and its item goes back to READY.
        assertTrue(api.downloadFile(a));
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, api.getItemData(a).status);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, ConnectivityChecker reports no connection, so downloadFile
        // refuses the request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(api.downloadFile(url("b.mp3")));
        pump();
        // Only the first download of a reached the server; neither the cached repeat nor the
        // offline request did.
        assertEquals(1, hits.get());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // The next download to end is the last one, so the map is saved again.
        shadowOf(cm).setActiveNetworkInfo(network);
        // The earlier refused request must not block this download of the same URI once the
        // network is back.
        download(url("b.mp3"));
        assertEquals("two", await(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("slow.mp3");
        assertTrue(api.downloadFile(uri));
        String path = await(CACHE + "DOWNLOADING").getStringExtra(X + "TO_PATH");
        await(P + "FileDownloader.broadcast.PROGRESS");
        // The cancel is started as a service intent; pump delivers it to the downloader's
        // onStartCommand while the worker is held.
        api.cancelDownload(uri);
        pump();
        // The blocked read only returns when the gate opens, and the downloader then sees the
        // cancel.
        gate.countDown();
        assertEquals(uri, awaitStatus("CANCELLED").getStringExtra(X + "FILE"));
        assertEquals(CacheItem.Status.CANCELLED, api.getItemData(uri).status);
        assertFalse(api.isInCache(uri));
        // The partial file is deleted.
        assertFalse(new File(path).exists());
    }

    @Test
    public void unreachableAddressMissingTrackOrHtmlPageEndsInError() throws Exception {
        // Binding a socket and closing it yields a loopback port with nothing listening, so
        // connecting there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String gone = "http://" + server.getAddress().getHostString() + ":" + closed.getLocalPort() + "/gone.mp3";
        closed.close();
        assertTrue(api.downloadFile(gone));
        // The refused connection still yields a message, however it is worded.
        assertFalse(await(CACHE + "ERROR").getStringExtra(X + "ERROR_MESSAGE").isEmpty());
        assertEquals(CacheItem.Status.ERROR, api.getItemData(gone).status);

        String missing = url("missing.mp3");
        assertTrue(api.downloadFile(missing));
        // The HTTP error text carries the 404 code.
        assertTrue(await(CACHE + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, api.getItemData(missing).status);

        String page = url("page.html");
        assertTrue(api.downloadFile(page));
        // The refused page's message names its type.
        assertTrue(await(CACHE + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, api.getItemData(page).status);
        assertFalse(api.isInCache(page));
        // The cache path is still known for the failed page, but nothing is left at it.
        assertFalse(new File(api.getCachePath(page)).exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = url("a.mp3");
        // Runs with no cache file named; only the download and the delete are checked.
        String path = download(uri);
        app.startService(new Intent(P + "AudioCache.action.DELETE").setClass(app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        assertEquals(path, await(CACHE + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isInCache(uri));
    }

    @Test
    public void saveAndLoadIntentsWriteAndReadTheCurrentFile() throws Exception {
        // A track downloaded before any cache file is named stays tracked in the first one.
        String a = url("a.mp3");
        download(a);
        newFile("six");
        assertTrue(api.isInCache(a));
        // Clearing the saved flag changes only the map in memory; SAVE_CACHE then writes it to
        // "six".
        api.setItemSaved(a, false);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        assertEquals("six", await(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        // ERROR is set in memory only, so LOAD_CACHE must bring back what the file holds.
        api.setItemStatus(a, CacheItem.Status.ERROR);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE").setClass(app, AudioCacheService.class));
        assertEquals("six", await(CACHE + "LOADED").getStringExtra(X + "FILENAME"));
        // The file's item is the current one again: saved not cached, still DOWNLOADED.
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItemData(a).status);
        assertFalse(api.isInCache(a));

        // A change to the next file while "six" still saves is saved when the service stops.
        api.setCurrentFile("seven");
        // The short sleep gives the running save of "six" time to start before the map of "seven"
        // changes.
        Thread.sleep(5);
        api.setItemStatus(url("b.mp3"), CacheItem.Status.QUEUED);
        assertEquals("six", await(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        // The controller is taken out of running so tearDown does not destroy it a second time.
        running.remove(AudioCacheService.class.getName()).destroy();
        // The file "seven" appears in the app's files folder only after the service has been
        // destroyed.
        until(() -> app.getFileStreamPath("seven").exists());
    }

    @Test
    public void requestLoadMergesAnotherFileAndDeletesIt() throws Exception {
        newFile("other");
        String x = url("x.mp3");
        String y = url("y.mp3");
        download(x);
        // "other" ends up holding x and y; "main" then gets its own download of y at a different
        // path.
        String yOther = download(y);
        await(CACHE + "SAVED");
        newFile("main");
        await(CACHE + "SAVED");
        String yMain = download(y);
        await(CACHE + "SAVED");

        // Loading "other" merges its items into the current map of "main".
        api.requestLoad("other");
        assertEquals("other", await(CACHE + "LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isInCache(x));
        // Both held y cached: the merged file's copy stays, the other file is dropped.
        assertEquals(yOther, api.getCachePath(y));
        // The duplicate kept by "main" is deleted and announced with its path.
        assertEquals(yMain, await(CACHE + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(yMain).exists());
        // Once merged, the other file is removed.
        until(() -> !app.getFileStreamPath("other").exists());
        api.requestLoad("other");
        // With "other" gone, a second request starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        newFile("first");
        String uri = url("slow.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The download is enqueued while "first" is the current file, with autoplay on.
        assertTrue(api.enqueueDownload(uri, false, true, autoplay));
        await(CACHE + "DOWNLOADING");
        // Switching files mid-download saves "first" before the download ends.
        newFile("second");
        assertEquals("first", await(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        gate.countDown();
        String path = await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        // Autoplay still fires although the current file has changed.
        assertTrue(autoplayed());
        // The finished download is not tracked in the map of "second".
        assertFalse(api.isTracked(uri));

        // As in a new process, the map of "first" comes from its file.
        AudioCacheService.putCache("first", null);
        api.setCurrentFile("first");
        await(CACHE + "LOADED");
        assertTrue(api.isInCache(uri));
        assertEquals(path, api.getCachePath(uri));
    }

    @Test
    public void binderQueriesAndChangesTheCurrentMap() throws Exception {
        String k = url("k.mp3");
        assertFalse(api.isTracked(k));
        // A key never seen reads as an empty path and READY status without being added.
        assertEquals("", api.getCachePath(k));
        assertEquals(CacheItem.Status.READY, api.getItemData(k).status);
        api.setItemStatus(k, CacheItem.Status.QUEUED);
        // Setting a new status broadcasts STATUS_CHANGE with the key as FILE and starts tracking
        // the key.
        assertEquals(k, awaitStatus("QUEUED").getStringExtra(X + "FILE"));
        assertTrue(api.isTracked(k));
        // Only a change of status is told.
        api.setItemStatus(k, CacheItem.Status.QUEUED);
        // pump delivers anything pending, so an empty list shows no broadcast was sent.
        pump();
        assertTrue(received.isEmpty());
        // The saved flag alone makes isInCache true, with no file behind it.
        api.setItemSaved(k, true);
        api.setCacheProgress(k, 42);
        assertTrue(api.isInCache(k));
        assertEquals(42, api.getItemData(k).progress);
    }
}
