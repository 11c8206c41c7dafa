package com.cyvinex.abbacollectionalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * An album screen: lists the tracks of its playlist under the album art, and shows a track's
 * info when it is tapped. The other album screens extend it and change only their playlist
 * manager, playlist file and arrays, and the helper objects they create.
 */
public class Audio471013 extends Activity {
	/**
	 * Fields of the info dialog. The helper objects fill them on the UI thread and then call
	 * updateInfoText.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/** Set once updateInfoText has composed the whole text; the info dialog is built only then. */
	boolean infoReady;
	/** The file of the last failed lookup (errors -1 and -3), shown in the info text. */
	String lookupError;

	private String infoText;
	private TrackLookup lookup;
	private Playlist playlist;
	private ListView trackList;

	/**
	 * NOT_LOADED builds a new playlist. LOADED and EXPANDED both just show the current one.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				createPlaylist();
			} else {
				showPlaylist(getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_album);
		trackList = (ListView) findViewById(R.id.track_list);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The four playlist arrays are parallel, so position indexes each of them.
				lookUpTrack(new AudioItem(playlist.fileNames[position], playlist.titles[position],
						playlist.descriptions[position], playlist.trackTypes[position]));
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// A filter without the default category matches only intents that carry no category at
		// all.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered before the load starts, so the answer to this load cannot be
		// missed.
		startService(createLoadIntent(getString(getPlaylistFile())));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Any lookup still running is cancelled, so it posts nothing to a destroyed screen.
		stopInfoProgress();
		super.onDestroy();
	}

	// What each album screen changes.

	Intent createLoadIntent(String fileName) {
		return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
	}

	Class<?> getPlaylistManager() {
		return Audio471013_PlaylistManager.class;
	}

	/**
	 * The prefix of every action the screen sends and listens for. It must match the actions of
	 * the screen's playlist manager.
	 */
	String getActionPrefix() {
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	void setCurrentPlaylist(Playlist p) {
		Audio471013_PlaylistManager.setCurrentPlaylist(p);
	}

	int getPlaylistFile() {
		return R.string.playlist_file_audio471013;
	}

	/** The files, titles, descriptions and track types of the screen's tracks. */
	int[] getTrackArrays() {
		// Order matters: createPlaylist reads files at 0, titles at 1, descriptions at 2 and track
		// types at 3.
		return new int[] {R.array.audio471013_files, R.array.audio471013_titles,
				R.array.audio471013_descriptions, R.array.audio471013_track_types};
	}

	TrackLookup.ResultListener createResultListener(AudioItem item) {
		return new Audio471013_ResultListener(this, item);
	}

	TrackInfoCallback createInfoCallback(AudioItem item) {
		return new Audio471013_InfoCallback(this, item);
	}

	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio471013_NoInfoRunnable(this, item);
	}

	Runnable createErrorRunnable() {
		return new Audio471013_ErrorRunnable(this);
	}

	/**
	 * No playlist was saved: a new empty one is made current, then expanded with the screen's
	 * tracks and saved to the screen's file.
	 */
	private void createPlaylist() {
		// The playlist is named after the concrete screen class, so each subclass gets its own
		// name.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		int[] arrays = getTrackArrays();
		Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistManager());
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, arrays[0]);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, arrays[1]);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, arrays[2]);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, arrays[3]);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, getString(getPlaylistFile()));
		// With this set, the expanded list is written to the same file name that the load intent
		// reads.
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	private void showPlaylist(Playlist p) {
		// Each LOADED or EXPANDED broadcast replaces this, and the tap handler indexes into it.
		playlist = p;
		trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, p.titles));
	}

	/** Starts the lookup of a tapped track, one at a time, behind the progress dialog. */
	private void lookUpTrack(AudioItem item) {
		// Cancels the previous lookup so only one runs, and clears the last track's state before
		// the new one starts.
		stopInfoProgress();
		infoReady = false;
		lookupError = null;
		// Dialog 3 is the progress dialog. Every helper object removes it once a result arrives.
		showDialog(3);
		lookup = new TrackLookup(item, createResultListener(item));
		lookup.start();
	}

	/** Called on the lookup thread; posts what the UI thread shows. */
	void handleLookupResult(AudioItem item, final LookupResult result) {
		// A failed result shows only the error toast. A stream gets its title and description
		// only. Any other track gets the looked-up info.
		if (result.failed) {
			runOnUiThread(createErrorRunnable());
		} else if (item.isStream()) {
			runOnUiThread(createNoInfoRunnable(item));
		} else {
			final TrackInfoCallback callback = createInfoCallback(item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onTrackInfo(result.info);
				}
			});
		}
	}

	void stopInfoProgress() {
		// Does nothing when no lookup is running, so onDestroy and the helpers may all call it.
		if (lookup != null) {
			lookup.cancel();
			lookup = null;
		}
	}

	/**
	 * Null or empty values are skipped. For example, with only artist and description set, the
	 * text is two lines: the formatted artist, then the plain description.
	 */
	void updateInfoText() {
		StringBuilder text = new StringBuilder();
		appendInfo(text, R.string.info_artist, infoArtist);
		appendInfo(text, R.string.info_album, infoAlbum);
		appendInfo(text, R.string.info_year, infoYear);
		// Format 0 appends the value as is, with no label.
		appendInfo(text, 0, infoComment);
		appendInfo(text, 0, infoDescription);
		appendInfo(text, R.string.info_lookup_error, lookupError);
		infoText = text.toString();
	}

	private void appendInfo(StringBuilder text, int format, String value) {
		if (value != null && value.length() > 0) {
			// The newline goes only between entries, never before the first or after the last.
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(format == 0 ? value : getString(format, value));
		}
	}

	void prepareInfoDialog() {
		// Managed dialogs are built once and reused. Removing dialog 2 makes showDialog build it
		// again from the new text.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Until the text is composed, no info dialog is built.
			if (!infoReady) {
				return null;
			}
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}
}
