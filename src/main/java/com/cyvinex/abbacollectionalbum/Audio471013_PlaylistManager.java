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
 * Runs load, expand, save and cancel one at a time on a worker thread and reports results as local
 * broadcasts.
 */
public class Audio471013_PlaylistManager extends IntentService
{
    public static final String EXTRA_FILES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.STATUS";
    
    private static final String PLAYLIST_STATUS_PREF_NAME = "com.cyvinex.abbacollectionalbum.Audio471013.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * 86,400,000 ms, used as the max age when a load intent gives none.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day in milliseconds

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Broadcast action name for a broadcast that indicates that a playlist file was loaded into memory.
     *
     * You'd use the {@link #EXTRA_FILENAME} extra that is in the intent to determine which playlist was loaded.
     */
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action name for a broadcast that indicates that a playlist file was saved.
     *
     * You'd use the {@link #EXTRA_FILENAME} extra that is in the intent to determine which playlist was saved.
     */
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action name for a broadcast that indicates that an error occurred when loading, expanding or saving the playlist.
     *
     * You'd use the {@link #EXTRA_FILENAME} extra that is in the intent to determine the filename of the playlist.
     */
    public static final String PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Broadcast action name for a broadcast that indicates that a playlist file was not loaded into memory.
     *
     * You'd use the {@link #EXTRA_FILENAME} extra that is in the intent to determine which playlist was not loaded.
     */
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action name for a broadcast that indicates that a playlist file was expanded.
     *
     * You'd use the {@link #EXTRA_PLAYLIST_ID} extra that is in the intent to determine which playlist was expanded.
     */
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the loaded playlist outlives the service instance between intents.
     */
    private static Playlist currentPlaylist = null;

    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Also stored in shared preferences by setStatus, so other components can read it through
     * getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied is used to name the worker thread, which is important only for debugging.
     */
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio471013_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of 0 skips the staleness check
        return i;
    }

    /**
     * Returns null if the load was cancelled or failed, the file is stale or missing, or reading
     * threw.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        long currentTime = 0;

        if (loadTask != null) {
            try {
                currentTime = System.currentTimeMillis();
                loadTask.load(this, fileName);

                if (loadTask.isCancelled() || loadTask.isFailed()) {
                    if (loadTask.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long diff = currentTime - loadTask.savedTime;
                // A negative difference (saved in the future) counts as stale too; a maxAge of 0
                // or below accepts any age.
                if ((maxAge > 0) && ((diff < 0) || (diff > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loadTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only after a fresh read; stale files are left unread.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences pref = cw.getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PLAYLIST_STATUS_KEY)) {
            String status = pref.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored name is not a constant of PlaylistStatus.
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    public static String getActionPrefix () {
        return "com.cyvinex.abbacollectionalbum.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist (Playlist p) {
    	currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlistToSave, String fileName) {
        boolean success = false;

        // A null or empty filename ends in ERROR_SAVING without touching the file.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlistToSave);

            if (loadTask != null) {
                try {
                    loadTask.save(this, fileName);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);

            // this broadcast is useful (or needed) if you want to see if the file save and file load using the builder to file was successful
            Intent i = new Intent();
            i.setAction(PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(i);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so the stored status is current before the next step runs on
     * this thread.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences pref = getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, s.name());
                // Stored by enum name; renaming a constant makes older stored values fail in
                // getStatus.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading (ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as both loading and saving, since an expand can go on to an auto-save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving (ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never marked cancelled, so it can finish writing.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isRunning() || loadTask.isPending())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so an empty name moves
            	// straight to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);

            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; createLoadIntent passes 0 to skip the
                // check.
                final long beforeAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRATION_MILLISECS);

            	if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, beforeAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

            	// Cancellation is checked before the result, so a cancelled load reports an error
            	// even if a playlist was read.
            	if ((cancelled) || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
            	    // the playlist loading or expansion was cancelled, so report it and stop
            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
            	} else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, fileName);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
            	} else {
                    // Covers stale, missing and failed files; the receiver tells them apart by the
                    // status extra.
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(i);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from an earlier load; with none, it ends in
                // ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // A default of 0 is no valid resource id, so getStringArray throws when an
                    // extra is missing.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns auto-save off; a null one leaves it on, and
                    // savePlaylist then reports an error.
                    final boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources r = getResources();
                        if (r != null) {

                            // NOTE: instead of creating a copy, maybe we should just expand in place and return the old Playlist object
                            expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            if (expandTask != null) {
                                String[] files = r.getStringArray(filesResourceId);
                                String[] titles = r.getStringArray(titlesResourceId);
                                String[] descriptions = r.getStringArray(descriptionsResourceId);
                                String[] trackTypeStrings = r.getStringArray(trackTypesResourceId);

                                // copy old information from the playlistToExpand
                                expandTask.fileNames = playlistToExpand.fileNames;
                                expandTask.titles = playlistToExpand.titles;
                                expandTask.descriptions = playlistToExpand.descriptions;
                                expandTask.trackTypes = playlistToExpand.trackTypes;
                                // expand the task
                                playlist = expandTask.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    if ((expandTask != null) && expandTask.isCancelled()) {
                        // the playlist expansion was cancelled, so report it and stop
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded copy replaces the static current playlist before a save
                        // starts.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);

                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; a null playlist still leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled here on the main thread so it reaches the running task without
                // waiting in the worker queue.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf makes onDestroy cancel any remaining work; the flag stays set for the
                // rest of this instance.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
