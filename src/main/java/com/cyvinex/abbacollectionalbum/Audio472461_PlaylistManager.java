/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Loading and saving go through a Playlist.PlaylistLoader, and expansion merges string-array
 * resources into the current playlist through a Playlist.PlaylistExpander. The latest loaded or
 * expanded playlist is held in a static field, and each setStatus call also writes the status to
 * shared preferences so other components can poll it through the static helpers. A cancel intent
 * is caught on the main thread in onStartCommand, which sets volatile flags that the worker checks
 * between steps.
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

public class Audio472461_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance within the process. It is replaced only after a
	 * successful load or expand, and the expand and save actions both work from it.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.cyvinex.abbacollectionalbum.Audio472461.PlaylistManager";
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job that is already running. The cancel intent is still passed to super and later
		// reaches the empty branch of onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	// Common prefix of the actions and broadcasts of this service
	public static String getPrefix() {
		return "com.cyvinex.abbacollectionalbum.Audio472461.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
	 * accepts any saved time.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is 86,400,000 ms, or 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
				// This check comes after the load because a cancel can arrive while the file is
				// read. The expander test also catches an expander left cancelled by an earlier
				// expand request.
				if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if(loadedPlaylist != null) {
					final Intent broadcast=new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist=loadedPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			}else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copying the static field into a local keeps every later step working on the same
				// playlist.
				Playlist pl=currentPlaylist;
				if(pl==null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId=pl.id;

				// Missing ids default to 0. All four must name string-array resources, because
				// getStringArray throws Resources.NotFoundException for an invalid id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. For example, with the flag set and no filename
				// extra, saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING
				// after the EXPANDED broadcast.
				final boolean saveAfterExpanding = (!"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist=null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}else {
					final Resources res = getResources();
					if(res != null) {
						expander=new Playlist.PlaylistExpander(pl.id,pl.name);
						if(expander!= null){
							final String[] tracksName = res.getStringArray(filesResId);
							final String[] tracksTitles = res.getStringArray(titlesResId);
							final String[] tracksDescriptions = res.getStringArray(descriptionsResId);
							final String[] tracksTypes = res.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's track lists, so
							// expand combines them with the resource arrays before build.
							expander.fileNames = pl.fileNames;
							expander.titles = pl.titles;
							expander.descriptions = pl.descriptions;
							expander.trackTypes = pl.trackTypes;
							expandedPlaylist = expander.expand(tracksName,tracksTitles,tracksDescriptions,tracksTypes).build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled run reports CANCELLED_EXPANDING
				// even when a playlist was built.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent broadcast=new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist=expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					// The save happens after the EXPANDED broadcast, so receivers see that
					// broadcast before SAVED or an error.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist,fileName);
					}
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			}else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment. A null playlist or an empty
				// filename yields ERROR_SAVING.
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Bad input is rejected before any loader is created. The loader is stored in the field, and
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist==null || fileName==null || "".equals(fileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader=new Playlist.PlaylistLoader(playlist);
		if(loader!=null){
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast=new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Returns null for stale, cancelled, failed, missing or unreadable files, and the status set
	 * here records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader=new Playlist.PlaylistLoader();
		if(loader!=null) try{
			// The start time is taken before the read, so a slow read does not add to the measured
			// age.
			final long start=System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() &&
					!loader.isFailed()) {
				// Age is measured from when this read started. Example: start 10,000,
				// savedTime 4,000, max 5,000 gives an age of 6,000, which is stale. A
				// negative age, meaning a timestamp in the future, also counts as stale.
				final long age = start - loader.savedTime;
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} else if(loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value at once.
	 * The field is kept too because broadcastError reads it.
	 */
	private final void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString(PREFS_PLAYLIST_MANAGER_STATUS, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Callers must call setStatus first, because the broadcast carries the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Any other pending or running loader is cancelled
		// by setting its state.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * EXPANDING counts as saving here, and as loading in isLoading, because an expand may end with
	 * a save.
	 */
	static boolean isSaving(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that matches no enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Receivers of the error and not-loaded broadcasts read the status name from this extra.
	 */
	public static final String EXTRA_STATUS = "com.cyvinex.abbacollectionalbum.PlaylistManager.extra.STATUS";

	/**
	 * LocalBroadcastManager delivers these only to receivers registered in the same process.
	 */
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";



}
