/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by local broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll progress through the static readers
 * without holding a service instance. The playlist loaded or expanded last is kept in a static
 * field that later EXPAND and SAVE requests work on, so a LOAD normally comes first. CANCEL is
 * handled on the calling thread in onStartCommand, and flags the loader, the expander and the
 * cancelled field that the worker checks between steps.
 */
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

public class Audio472455_PlaylistManager extends IntentService
{
	private static final String SERVICE_NAME = "Audio472455_PlaylistManager";
	private static final String PREFS_NAME = "com.cyvinex.abbacollectionalbum.Audio472455.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 86,400,000 ms is 24 hours; this maximum age applies only when a LOAD intent has no age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_LOAD = "com.cyvinex.abbacollectionalbum.Audio472455.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyvinex.abbacollectionalbum.Audio472455.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyvinex.abbacollectionalbum.Audio472455.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyvinex.abbacollectionalbum.Audio472455.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status so broadcastError and onDestroy can read it without going to
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Shared by every service instance and by callers of the static getter and setter, so it
     * outlives the service.
     */
    private static Playlist currentPlaylist;
        
    /**
     * Works from any context because it reads only the persisted value; it returns UNKNOWN when
     * nothing was stored yet. A stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(STATUS_KEY))
    		{
    			String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(statusStr);
    		}
    	}
    	return result;
    }
    
    /**
     * Broadcast actions are this prefix plus "broadcast." and a name, such as
     * broadcast.PLAYLIST_LOADED, and the ACTION constants share it, so receivers can filter on it.
     */
    public static String getActionPrefix()
    {
    	return "com.cyvinex.abbacollectionalbum.Audio472455.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	Audio472455_PlaylistManager.currentPlaylist = playlist;
    }
    
    public Audio472455_PlaylistManager()
    {
        super(SERVICE_NAME);
    }

    
    /**
     * An age of 0 makes loadPlaylist accept the saved playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old; the status
     * left behind says which. On cancel reported by the loader the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistLoader != null)
        {
            try 
            {
            	long startMillis = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            	{
            		// Age is measured from the start of the load, so time spent reading does not
            		// count. For example, started at 100,000 with savedTime 40,000 gives an age
            		// of 60,000.
            		long ageMillis = startMillis - playlistLoader.savedTime;
            		// A non-positive maximum age accepts a saved playlist of any age
            		if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
            		{
            			result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
            		}
					else
					{
						// A negative age, from a saved time later than the start of the load, also
						// lands here unless the maximum is non-positive.
						setStatus(PlaylistStatus.STALE);
					}
            	}
            	else if (playlistLoader.isFailed())
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } 
            catch (FileNotFoundException e) 
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
			} 
            catch (IOException e) 
            {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// For example, an empty filename skips to the end, which sets ERROR_SAVING and broadcasts
    	// the error with that filename.
    	if ((playlist != null) && (filename != null) && !"".equals(filename))
    	{
	    	setStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader != null)
	    	{
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
			        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					// Returning here skips the shared failure path below, so only a save that
					// threw or was refused reaches it.
					return;
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
	    	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(STATUS_KEY, status.name());
        		editor.commit();
        	}
    	}
    }
    
    /**
     * Sends whatever status is current, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return Audio472455_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they reflect the last state
     * written even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone; any other pending or running loader is marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING)
        {
	        if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
	        {
	        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so LOADING is visible while this request
                // waits and runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if ((filename != null) && !"".equals(filename))
            	{
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist so a cancel from onStartCommand during the load
                    // replaces any status loadPlaylist left. A loader that reports cancel returns
                    // null with LOADING still set, and this branch turns that into
                    // CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                    }
	                if (playlist != null)
	                {
	                    // Stored before broadcasting so receivers that call getCurrentPlaylist get
	                    // the new playlist.
	                    currentPlaylist = playlist;
	                	Intent broadcast = new Intent();
	                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcast);
	                }
	                else
	                {
	                	Intent broadcast = new Intent();
	                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Carries the reason loadPlaylist recorded: NOT_FOUND, STALE or
	                    // ERROR_LOADING.
	                    broadcast.putExtra(EXTRA_STATUS, status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcast);
	                }
            	}
            	else
            	{
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } 
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null)
            	{
	            	Playlist result = null;
	            	String playlistId = playlist.id;
                	// Each id must name a string-array resource; an absent extra gives 0.
                	int auxFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then refuses it and reports ERROR_SAVING.
                    boolean saveNewPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	if (cancelled)
	            	{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
	            	}
	            	else
	            	{
	            		Resources res = getResources();
	            		if (res != null)
	            		{
	                		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                    	if (playlistExpander != null)
	                    	{
	                        	String[] auxFileNames = res.getStringArray(auxFilesResId);
	                        	String[] titles = res.getStringArray(titlesResId);
	                        	String[] descriptions = res.getStringArray(descsResId);
	                        	String[] trackTypes = res.getStringArray(typesResId);
	                        	// The expander starts from the current playlist's four arrays, and
	                        	// expand adds the resource arrays to them before build makes the
	                        	// new playlist.
	                        	playlistExpander.fileNames = playlist.fileNames;
	                        	playlistExpander.titles = playlist.titles;
	                        	playlistExpander.descriptions = playlist.descriptions;
	                        	playlistExpander.trackTypes = playlist.trackTypes;
	                        	result = playlistExpander.expand(auxFileNames, titles, descriptions, trackTypes).build();
	                    	}
	            		}
	            	}
	            	// Checked before the result so a cancelled expansion is reported as cancelled
	            	// even when build returned a playlist.
	            	if ((playlistExpander != null) && playlistExpander.isCancelled())
	            	{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
	            	}
	            	else if (result != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(result);
	                	Intent broadcast = new Intent();
	                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Replaced before the broadcast is sent, so receivers of PLAYLIST_EXPANDED
	                    // read the expanded playlist. The save that may follow uses this same
	                    // result.
	                    currentPlaylist = result;
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                    broadcastManager.sendBroadcast(broadcast);
	                    if (saveNewPlaylist)
	                    {
	                    	// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
	                    	// requested save the persisted status no longer reads EXPANDED.
	                    	savePlaylist(result, filename);
	                    }
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	}
            	else
            	{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// With no playlist loaded or expanded yet this is null, and savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
        } 
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {    	
    	if ((intent != null))
    	{
    		String action = intent.getAction();
    		// Handled here because onStartCommand runs on the main thread while onHandleIntent may
    		// be busy, so the running loader or expander sees the cancel at once. The intent is
    		// still passed on to super and queued, where onHandleIntent matches no branch for it.
    		if (ACTION_CANCEL.equals(action))
            {
    			cancelled = true;
	            if (playlistLoader != null)
	            {
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null)
	           {
	    			playlistExpander.cancel();
	            }
            	// Stopping the service leads to onDestroy, which cancels any expander still
            	// pending or running.
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
