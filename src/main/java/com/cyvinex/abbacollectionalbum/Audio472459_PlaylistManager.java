package com.cyvinex.abbacollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a background thread.
 */
public class Audio472459_PlaylistManager extends IntentService {

    /** Broadcast actions */
    private static final String ACTION_PREFIX = "com.cyvinex.abbacollectionalbum.Audio472459.PlaylistManager.";
    /**
     * Broadcast actions share ACTION_PREFIX, so a receiver can filter them by the value
     * getActionPrefix returns.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Intent extras */
    private static final String EXTRA_PREFIX = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.";
    /**
     * Extras use a different prefix from the actions. Senders and receivers must build keys from
     * these constants, not from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Shared prefs */
    private static final String PREFS_NAME = "com.cyvinex.abbacollectionalbum.Audio472459.PlaylistManager";
    /** Shared preference keys */
    private static final String STATUS = "STATUS";

    /** The playlist currently loaded into the service */
    private static Playlist currentPlaylist;

    /** Broadcaster object used to communicate with activities */
    private LocalBroadcastManager broadcaster;

    /** The current status of the service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Set to true if task is cancelled */
    private volatile boolean cancelled;

    /** The loader currently in use, if any */
    private volatile Playlist.PlaylistLoader loader;

    /** The expander currently in use, if any */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService runs onHandleIntent on one worker thread, one intent at a time, so load,
     * expand and save never overlap with each other.
     */
    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} to load a playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent startLoad = new Intent(ACTION_LOAD,
                null, context, Audio472459_PlaylistManager.class);
        startLoad.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default in
        // onHandleIntent only applies when this extra is missing.
        startLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startLoad;
    }

    /**
     * Loads the playlist with the specified filename. Returns null if it is older than the
     * maxAgeMillisecs limit or can't be read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // The result stays null on cancel, failure, stale data or IOException. The status set
        // along the way tells these cases apart.
        Playlist playlist = null;

        // Create loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read playlist from file
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The age is measured from before the read. For example, if the file was saved
                    // at 1,000 ms and now is 90,001,000 ms, the age is 90,000,000 ms, which is
                    // more than the 86,400,000 ms (24 h) limit, so the playlist is STALE.
                    long age = now - loader.savedTime;
                    // A negative age means the saved time is in the future, and it is also treated
                    // as stale. Neither check runs when maxAgeMillisecs is 0 or negative.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        // Playlist was saved before, but is too old now
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The status becomes FRESH only after the playlist is built, so readers never
                    // see FRESH with no playlist.
                    playlist = loader.createPlaylist(this);

                    // Set status
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                // Error loading file
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the current status of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper owner) {
        // Callers outside the service read status through shared preferences, because the volatile
        // field is only visible inside this instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                // Status is set in shared preferences
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gets the prefix for actions broadcast by this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist being used by the activity.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or null filename is rejected before the loader is created, so nothing is
        // written.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // No playlist to save, or no filename specified
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is persisted before writing. onDestroy checks it so that a save in progress is
        // not cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            // No loader
            return;
        }

        try {
            // Create playlist file
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            // Forward to activities
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            // This broadcast goes only to receivers in this app, through LocalBroadcastManager.
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ie) {
            // Error saving file
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the current status both locally and in shared preferences, so that calling activities
     * can access it.
     */
    private void setStatus(PlaylistStatus status) {
        // Set local value
        this.status = status;

        // Update shared pref value also, so that calling activities can access it if necessary
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit is synchronous, so the status is on disk before the next step runs. Other
                // components may read it right away through readStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so callers must set the error status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper owner) {
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        // EXPANDING counts as loading here and also as saving in isSaving, because expansion can
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcaster object so we can communicate with any activity
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel any loading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is cancelled only when no save is running, so a file being written is
                // not left half-finished.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel any expansion
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Override this to do playlist manager tasks in the background.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // Problem
            return;
        }

        // Get action
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Loading playlist
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int and is widened to long.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);    // default is 24 hours

            if (fileName == null || "".equals(fileName)) {
                // No filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Load the playlist from the file
            Playlist newPlaylist = loadPlaylist(fileName, maxAge);

            // The cancelled flag is set by onStartCommand on the main thread while this worker
            // thread is running, which is why it is volatile.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Task cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Forward to activities
            Intent broadcastIntent = new Intent();
            if (newPlaylist != null) {
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                // Add the filename so caller can expand the playlist
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding playlist
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist newPlaylist = null;
            if (cancelled) {
                // Task cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                // Get resources
                Resources res = getResources();
                if (res != null) {
                    // Create expander
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // Get resource lists
                        String[] allFiles = res.getStringArray(filesResId);
                        String[] allTitles = res.getStringArray(titleResId);
                        String[] allDescs = res.getStringArray(descResId);
                        String[] allTypes = res.getStringArray(trackTypeResId);

                        // Start from the tracks already in the playlist
                        expander.fileNames = playlist.fileNames;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;

                        // Expand the playlist
                        newPlaylist = expander.expand(allFiles, allTitles, allDescs, allTypes).build();
                    }
                }
            }

            // Cancellation after expansion takes priority over the result, so a cancelled
            // expansion is never saved or made current.
            if (expander != null && expander.isCancelled()) {
                // Task cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (newPlaylist != null) {
                // Expanding done
                setStatus(PlaylistStatus.EXPANDED);

                // Notify the audio service
                AudioService.onPlaylistExpanded(newPlaylist);

                // Forward to activities
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist becomes current before saving, so a later ACTION_SAVE
                // writes the expanded version.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);

                if (saveAfterExpanding) {
                    // Save the newly expanded playlist
                    savePlaylist(newPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save playlist
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check action
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Setting this to true will cause loading or expanding to stop
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any work still pending.
            stopSelf();
        }
        // The cancel intent is still queued through super, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
