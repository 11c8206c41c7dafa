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
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread,
 * recording each step's status in shared preferences and reporting outcomes through local
 * broadcasts.
 */
public class Audio472457_PlaylistManager extends IntentService {
	/**
	 * Static so the UI can read the playlist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * broadcast; it lives as long as the process, not the service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never reset, so it also stops later requests handled by
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}
	
	private static final String ACTION_PREFIX = "com.cyvinex.abbacollectionalbum.Audio472457.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Extras use a different prefix from actions, so senders must build extra keys from this one.
	 */
	private static final String EXTRA_PREFIX = "com.cyvinex.abbacollectionalbum.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The action prefix without its trailing dot, used as the shared preferences file name.
	 */
	private static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	private static final String EXTRA_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	
	/*
	 * Loads a playlist from the given file in the background thread.
	 * Returns null if the file is stale, the load was cancelled or the file could not be read;
	 * the outcome is recorded as the current status.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is taken from the time the file was opened, not the time it was read.
					long age = now - loader.savedTime;
					
					// Too old (or dated in the future): treat as stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent checks for cancellation, so AudioService can
						// be told of a playlist that is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the staleness check off; if the extra is left out, onHandleIntent uses one
		// day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Get the current playlist loading status. 
	 * This method is not synchronized on the loader or the expander.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws if the stored name is not a current PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, null filename or empty filename is reported as ERROR_SAVING without writing
	 * anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				// Save complete. Broadcast playlist saved
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returns so the error status and error broadcast below are reached only on
				// failure or invalid input.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so getStatus in
	 * another component sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Send an error broadcast carrying the current status.
	 * @param filename - if loading or saving, the filename being operated on
	 * @param playlistId - if expanding, the playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so setStatus must be called before this method.
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Get the current playlist, which is set either after loading or expanding a playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Get whether PlaylistManager is expanding a playlist.
	 * @param context - from which shared preferences are retrieved
	 * @return boolean indicating whether the expander is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// This method runs on the UI thread of the handling service
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; only loads are.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancel a load that is still in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Handles the load, expand and save actions and broadcasts the outcome of each.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms; this is used only when the extra is
				// missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);	// default to one day in millisecs
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load, so a cancelled load is reported as
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Notify the UI that the playlist has been loaded so the UI can get it from currentPlaylist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast is sent, so
							// receivers find the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
							// ERROR_LOADING) so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The extras carry string array resource IDs for the tracks
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// A resource ID of zero means the extra was missing; getStringArray throws for
					// an ID it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// a save error.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Set up the expander object
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// Start from the tracks of the non-expanded playlist
								expander.fileNames = playlist.fileNames;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Notify the UI that the playlist has been expanded
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						if (saveAfterExpanding) {
							// The save runs in the same request, so EXPANDED is followed by SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would queue it behind
		// the running request.
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf does not interrupt the running onHandleIntent; that work sees the flags
			// above and stops.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
