package com.cyvinex.abbacollectionalbum;

import static com.cyvinex.abbacollectionalbum.PlaylistStatus.*;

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
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Its status is mirrored in shared
 * preferences so other components can read it without binding.
 */
public class Audio472452_PlaylistManager
		extends IntentService
	{
		// ======================================================================
		//   STATIC FIELDS
		// ======================================================================

		// Common prefix of the actions handled and broadcast by the manager.
		private static final String PREFIX =
				"com.cyvinex.abbacollectionalbum.Audio472452.PlaylistManager.";

		/**
		 * Name of the shared preferences file holding the last recorded status; readers and
		 * setStatus must use the same name.
		 */
		private static final String PLAYLIST_MANAGER_PREF_FILE_NAME =
				"com.cyvinex.abbacollectionalbum.Audio472452.PlaylistManager";

		private static final String PREF_STATUS_KEY = "STATUS";

		// Keys of the extras carried by the manager's intents.
		private static final String EXTRA_PREFIX =
				"com.cyvinex.abbacollectionalbum.PlaylistManager.extra.";

		/**
		 * Extra keys are always sent and read as EXTRA_PREFIX plus one of these names, never bare.
		 */
		private static final String EXTRA_FILENAME = "FILENAME";
		private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
		private static final String EXTRA_STATUS = "STATUS";
		private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
		private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

		// Maximum age of a loaded playlist when the load intent does not specify one (one day).
		private static final long MAX_AGE_DEFAULT = 86400000L;

		
		// Actions specified in broadcast Intents.
		private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
				PREFIX + "broadcast.PLAYLIST_LOADED";

		/**
		 * Sent when loading ends without a playlist; the status extra tells whether the file was
		 * stale, missing or unreadable.
		 */
		private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

		private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
				PREFIX + "broadcast.PLAYLIST_EXPANDED";

		private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
				PREFIX + "broadcast.PLAYLIST_SAVED";
		
		/**
		 * Carries the status, plus a file path and a playlist ID only when they are known, so
		 * receivers must allow for either being absent.
		 */
		private static final String BROADCAST_ERROR_ACTION =
				PREFIX + "broadcast.ERROR";
		
		// Actions specified for PlaylistManager intents.
		private static final String ACTION_LOAD_PLAYLIST =
				PREFIX + "action.LOAD";
		
		private static final String ACTION_EXPAND_PLAYLIST =
				PREFIX + "action.EXPAND";
		
		private static final String ACTION_SAVE_PLAYLIST =
				PREFIX + "action.SAVE";
		
		/**
		 * Handled in onStartCommand, not on the worker thread, so it can interrupt work that is
		 * already running.
		 */
		private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
		

		// ======================================================================
		//   STATIC VARIABLES
		// ======================================================================

		// The most recently loaded or expanded Playlist.
		private static Playlist currentPlaylist;

		// ======================================================================
		//   INSTANCE VARIABLES
		// ======================================================================

		// Tracks current status of PlaylistManager.
		private volatile PlaylistStatus status = UNKNOWN;
		
		// Used to load and save Playlist data.
		private volatile Playlist.PlaylistLoader loader;

		// Used to expand a Playlist.
		private volatile Playlist.PlaylistExpander expander;
		
		// Allows the manager to receive a cancellation while loading
		private volatile boolean cancelled;
		
		// Manager for broadcasting playlist-related messages.
		private LocalBroadcastManager broadcastManager;


		// ======================================================================
		//   STATIC METHODS
		// ======================================================================

		// Returns the common prefix of the manager's actions.
		public static String getPrefix()
		{
			return PREFIX;
		}

		// Returns whatever the playlist manager currently regards as the "current playlist".
		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}

		// Sets whatever the playlist manager currently regards as the "current playlist".
		static void setCurrentPlaylist(Playlist curPlaylist)
		{
			Audio472452_PlaylistManager.currentPlaylist = curPlaylist;
		}

		
		// Creates a properly formatted Intent for starting the load process in an outside client.
		static Intent createLoadIntent(Context context, String savedPlaylistPath)
		{
			Intent intent =
					new Intent(
							ACTION_LOAD_PLAYLIST,
							null,
						context,
						Audio472452_PlaylistManager.class);
			// A maximum age of 0 turns off the staleness check, so a load started through this
			// intent accepts a file of any age.
			intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, savedPlaylistPath);
			intent.putExtra(
					EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
					0L);
			
			return intent;
		}
		
		
		// Attempts to load a saved Playlist from its file. A maximum age of zero or less
		// accepts a playlist of any age.
		private Playlist loadPlaylist(String filePath, long maxAge)
		{
			loader = new Playlist.PlaylistLoader();
			Playlist playlist = null;
			
			if (loader != null)
			{
				try
				{
					long staleAge, currentTime;
					
					// Load the playlist data from its file.
					currentTime = System.currentTimeMillis();
					// The time is taken before load() so that the age reflects the moment the
					// request began, not how long the read took.
					loader.load(this, filePath);
					
					// Give up if loading was cancelled or failed.
					if (loader.isCancelled() || loader.isFailed())
					{
						// A failure is ERROR_LOADING; onHandleIntent reports the cancellation
						// itself.
						if (loader.isFailed())
						{
							setStatus(ERROR_LOADING);
						}
						return playlist;
					}
					
					// A negative age means the file time lies in the future. That case is treated
					// as stale as well, but only when maxAge is positive. Example: maxAge 86400000
					// with a file 90000000 ms old gives STALE.
					staleAge = currentTime - loader.savedTime;
					
					if (maxAge > 0L
							&& (staleAge < 0
							|| staleAge > maxAge))
					{
						setStatus(STALE);
						return null;
					}
					
					// Create the Playlist instance from the loaded data.
					playlist = loader.createPlaylist(this);
					setStatus(FRESH);
					
					// Keep a reference to the Playlist in AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
				catch (FileNotFoundException ex)
				{
					// A missing file is reported as NOT_FOUND instead of as a load error, so
					// callers can tell the two apart.
					setStatus(NOT_FOUND);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(ERROR_LOADING);
				}
			}
			
			// Return the Playlist (will be null if an exception occured).
			return playlist;
		}

		
		// Returns last recorded status, as stored in shared preferences (may have
		// changed since then, if a process is still in progress!).
		static PlaylistStatus readStatus(ContextWrapper contxt)
		{
			// Returns UNKNOWN when nothing has been recorded yet.
			PlaylistStatus loadedStatus = UNKNOWN;
			
			SharedPreferences savedState = contxt.getSharedPreferences(
					PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);

			if (savedState == null
					|| !savedState.contains(PREF_STATUS_KEY))
			{
				return loadedStatus;
			}
			
			// Get status from shared preferences.
			String statusName = savedState.getString(
					PREF_STATUS_KEY,
					UNKNOWN.name());
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			loadedStatus = PlaylistStatus.valueOf(statusName);
			
			return loadedStatus;
		}

		// Returns true if most recent record from SharedPreferences indicates that the playlist
		// is currently being expanded, or thought to be. Static method allows anyone anywhere
		// to call it.
		static boolean isExpanding(ContextWrapper contxt)
		{
			return readStatus(contxt) == EXPANDING;
		}

		// Returns true if most recent record from SharedPreferences indicates that the playlist
		// is currently being loaded or expanded, or thought to be these things. Static method allows
		// anyone anywhere to call it.
		static boolean isLoadingOrExpanding(ContextWrapper contxt)
		{
			PlaylistStatus status = readStatus(contxt);
			
			return status == LOADING || status == EXPANDING;
		}

		// Returns true if most recent record from SharedPreferences indicates that the playlist
		// is currently being saved or expanded, or thought to be. Static method allows anyone
		// anywhere to call it.
		static boolean isSavingOrExpanding(ContextWrapper contxt)
		{
			PlaylistStatus status = readStatus(contxt);
			
			return status == SAVING || status == EXPANDING;
		}
		
		// ======================================================================
		//   INSTANCE METHODS (CONSTRUCTORS AND OTHER LIFECYCLE METHODS)
		// ======================================================================
		
		public Audio472452_PlaylistManager()
		{
			super(Audio472452_PlaylistManager.class.getSimpleName());
		}

		// Initializes internal fields that can't be (or haven't yet been) set or created up-front.
		@Override
		public void onCreate()
		{
			super.onCreate();
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}

		
		/**
		 * The loader is not cancelled during SAVING, so an in-progress save is not interrupted by
		 * destruction.
		 */
		@Override
		public void onDestroy()
		{
			// Cancel any in-process loading or expanding processes.
			if (status != SAVING && loader != null)
			   if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				if (expander.isPending() || expander.isRunning())
					expander.cancel();
			
			super.onDestroy();
		}

		
		// ======================================================================
		//   LIFECYCLE CALLBACKS AND LISTENERS
		// ======================================================================

		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent != null)
			{
				final String action = intent.getAction();
				
				if (ACTION_LOAD_PLAYLIST.equals(action))
				{
					// Record that loading has begun.
					setStatus(LOADING);

					// Get the file path and maximum age from the intent extras.
					final String EXTRA_FILENAME_STRING =
							EXTRA_PREFIX + EXTRA_FILENAME;
					final String EXTRA_MAX_AGE_MILLISECS_STRING =
							EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS;
					
					String pathName = intent.getStringExtra(EXTRA_FILENAME_STRING);
					// MAX_AGE_DEFAULT applies only when the extra is absent; createLoadIntent
					// always sets 0, so its loads skip the age check.
					long maxAge = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS_STRING,
							MAX_AGE_DEFAULT);
					
					// Set failure status and alert user if no filename provided.
					if (pathName == null || "".equals(pathName))
					{
						setStatus(ERROR_LOADING);
						broadcastError(pathName, null);
					}
					else
					{
						// Load playlist.
						Playlist newPlaylist = loadPlaylist(pathName, maxAge);
						
						// Report the cancellation as an error if anything was cancelled.
						if (cancelled
								|| (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled()))
						{
							// Cancellation is checked before the result, so a playlist that
							// finished loading is still discarded and not broadcast.
							setStatus(CANCELLED_LOADING);
							
							// No playlist ID is sent.
							broadcastError(pathName, null);
							return;
						}
						
						// Broadcast results.
						if (newPlaylist != null)
						{
							broadcastPlaylistLoadedIntent(newPlaylist, pathName);
						}
						else
						{
							broadcastPlaylistNotLoadedIntent(pathName);
						}
					}
				}
				else if (ACTION_EXPAND_PLAYLIST.equals(action))
				{
					// Record that expanding has begun.
					setStatus(EXPANDING);
					
					// Get most recently loaded Playlist, so that it can be expanded.
					Playlist playlist = getCurrentPlaylist();
					Playlist copiedAndExpandedPlaylist = null;
					
					// Return (after notifying listener) if no Playlist found.
					if (playlist == null)
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					
					String playlistId = playlist.id;
					
					// Get resource IDs of the string arrays describing the tracks to add.
					final String EXTRA_FILES_RES_ID_STRING =
							EXTRA_PREFIX + EXTRA_FILES_RES_ID;
					final String EXTRA_TITLES_RES_ID_STRING =
							EXTRA_PREFIX + EXTRA_TITLES_RES_ID;
					final String EXTRA_DESCRIPTIONS_RES_ID_STRING =
							EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID;
					final String EXTRA_TRACK_TYPES_RES_ID_STRING =
							EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID;
					
					// A missing resource ID falls back to 0, which getStringArray rejects by
					// throwing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_STRING, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_STRING, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_STRING, 0);
					int typeKeysResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_STRING, 0);
					
					final String EXTRA_FILENAME_STRING =
							EXTRA_PREFIX + EXTRA_FILENAME;
					final String EXTRA_SAVE_AFTER_EXPANDING_STRING =
							EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING;
					
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME_STRING);
					// A null file name still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveOnCompletion =
						(!"".equals(saveFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_STRING, false));
					
					// Add tracks to currently loaded Playlist to produce a new, "expanded" version.
					// Only attempt if no cancellation occurred.
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources rsrcs = getResources();
						
						if (rsrcs != null)
						{
							// Create the expander with the primary values of the current playlist.
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
							
							if (expander != null)
							{
								// Retrieve the string arrays from their resource IDs.
								String[] playlistFiles = rsrcs.getStringArray(filesResId);
								String[] playlistTitles = rsrcs.getStringArray(titlesResId);
								String[] playlistDescs = rsrcs.getStringArray(descsResId);
								String[] playlistTrackTypes = rsrcs.getStringArray(typeKeysResId);
								
								// Take the common properties from the current (template) Playlist.
								expander.fileNames = playlist.fileNames;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;

								// Finally, do it
								copiedAndExpandedPlaylist =
									expander.expand(
										playlistFiles,
										playlistTitles,
										playlistDescs,
										playlistTrackTypes).build();
							}
						}
					}

					// Secondary cancellation check...
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						
						// Error does not apply to particular filename. Send null instead.
						broadcastError(null, playlistId);
						return;
					}
					
					// If expanded Playlist was returned, store it in AudioService. Otherwise
					// there was an unexpected failure while trying to expand it.
					if (copiedAndExpandedPlaylist != null)
					{
						setStatus(EXPANDED);

						// Let AudioService replace the playlist that was expanded.
						AudioService.onPlaylistExpanded(copiedAndExpandedPlaylist);

						broadcastPlaylistExpandedIntent(copiedAndExpandedPlaylist);
						
						// Save expanded playlist if specified in extra.
						if (saveOnCompletion)
						{
							// Saving runs after the expanded broadcast, so a failed save reports
							// ERROR_SAVING separately and does not undo EXPANDED.
							savePlaylist(copiedAndExpandedPlaylist, saveFileName);
						}
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else if (ACTION_SAVE_PLAYLIST.equals(action))
				{
					// The status is set here and again inside savePlaylist; a null current
					// playlist or empty path ends as ERROR_SAVING.
					setStatus(SAVING);
					final String EXTRA_FILENAME_STRING = EXTRA_PREFIX + EXTRA_FILENAME;

					String saveToPath = intent.getStringExtra(EXTRA_FILENAME_STRING);
					savePlaylist(getCurrentPlaylist(), saveToPath);
				}
				else if (ACTION_CANCEL.equals(action))
				{
					// Cancellation is handled in onStartCommand.
				}
			}
		}

		// Start the IntentService and allow cancellation mid-stream.
		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			if (intent != null)
			{
				String action = intent.getAction();
				
				if (ACTION_CANCEL.equals(action))
				{
					// The cancelled flag stays true for the rest of this instance's life, so later
					// intents queued to the same instance also report cancellation.
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}

			}
			
			// The cancel intent is still passed on and queued, but onHandleIntent ignores it.
			return super.onStartCommand(intent, flags, startId);
		}

		// Saves a Playlist to its "playlist file".
		private void savePlaylist(Playlist playlist, String saveToPath)
		{
			if (playlist == null || saveToPath == null || "".equals(saveToPath))
			{
				setStatus(ERROR_SAVING);
				broadcastError(saveToPath, null);
			}
			else
			{
				setStatus(SAVING);
				// The loader field is replaced, so onDestroy and cancel then refer to the saving
				// loader.
				loader = new Playlist.PlaylistLoader(playlist);
				
				if (loader != null)
				{
					try
					{
						// Use the current Context to save the Playlist.
						loader.save(this, saveToPath);
						setStatus(SAVED);

						// Broadcast success by sending an intent with the filename saved.
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						final String EXTRA_FILENAME_STRING =
								EXTRA_PREFIX + EXTRA_FILENAME;

						intent.putExtra(EXTRA_FILENAME_STRING, saveToPath);
						broadcastManager.sendBroadcast(intent);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						setStatus(ERROR_SAVING);
						broadcastError(saveToPath, null);
					}
				}
			}
		}

		// Updates the PlaylistManager's internal, non-persisting status field and store in shared prefs.
		private void setStatus(PlaylistStatus status)
		{
			this.status = status;
			
			// The status is written synchronously with commit, so readers in other components
			// see it as soon as this method returns.
			SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putString(PREF_STATUS_KEY, status.name());
					editor.commit();
				}
			}
		}
		

		// Broadcasts that a Playlist was loaded and makes it the current playlist.
		private void broadcastPlaylistLoadedIntent(Playlist playlist, String filePath)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Loading success is what makes this playlist the current one; any failure leaves the
			// previous playlist current.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filePath);
			intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}

		// Broadcasts that no Playlist could be loaded, along with the current status.
		private void broadcastPlaylistNotLoadedIntent(String filePath)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Sends the status field as it stands, so STALE, NOT_FOUND or ERROR_LOADING set during
			// loading reaches the receiver.
			intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filePath);
			
			broadcastManager.sendBroadcast(intent);
		}

		// Broadcasts that a Playlist was expanded and makes it the current playlist.
		private void broadcastPlaylistExpandedIntent(Playlist playlist)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}

		// Broadcasts an error intent that signals some kind of failure.
		private void broadcastError(String filePath, String playlistId)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			final String EXTRA_STATUS_STRING =
					EXTRA_PREFIX + EXTRA_STATUS;
			
			// Include the current status in the intent.
			intent.putExtra(EXTRA_STATUS_STRING, status.name());

			// If a filename is included, add it with EXTRA_FILENAME extra.
			if (filePath != null)
			{
			final String EXTRA_FILENAME_STRING =
					EXTRA_PREFIX + EXTRA_FILENAME;
				intent.putExtra(EXTRA_FILENAME_STRING, filePath);
			}

			// If a playlist ID is included, add it with EXTRA_PLAYLIST_ID extra.
			if (playlistId != null)
			{
				final String EXTRA_PLAYLIST_ID_STRING =
						EXTRA_PREFIX + EXTRA_PLAYLIST_ID;
				intent.putExtra(EXTRA_PLAYLIST_ID_STRING, playlistId);
			}
			
			broadcastManager.sendBroadcast(intent);
		}
}
