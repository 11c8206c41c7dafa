/*
 * Holds an album's tracks as four parallel arrays, where index i of each describes the same track.
 * Two helper classes work on it. PlaylistLoader saves a playlist to a private app file as
 * Properties keys and loads it back. Those keys are id, name, savedTime, tracks, and file, title,
 * description and type suffixed with the track index. PlaylistExpander builds a longer playlist by
 * appending tracks. Both helpers share LoaderState: work moves PENDING to RUNNING to FINISHED, a
 * failed load or save ends in FAILED, and CANCELLED stops work before it starts or between tracks.
 */
package com.cyvinex.abbacollectionalbum;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * An album's tracks as four parallel arrays: file, title, description and track type.
 */
public class Playlist {
    /**
     * The arrays are stored as passed in, not copied, and nothing here checks that the four have
     * the same length.
     */
    public final String id;
    public final String name;
    public final String[] fileNames;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    /**
     * A playlist with no tracks.
     */
    public Playlist(String id, String name) {
        this(id, name, new String[0], new String[0], new String[0], new String[0]);
    }

    Playlist(String id, String name, String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.fileNames = fileNames;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Saves a playlist to the app's private file of a given name, and loads one back, in the plain
     * text form of {@link Properties}.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is never left once set: load, save and expand all check it before setting
         * RUNNING, and finish only moves RUNNING on.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written from another thread is seen by the loop in load between
         * tracks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the loaded file was saved, in milliseconds since the epoch. */
        public long savedTime;
        /**
         * The playlist given to the saving constructor or made by load; null for a loader built
         * empty until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when no file of that name was saved
         */
        public void load(Context context, String name) throws IOException {
            // A cancelled loader returns without reading, so state stays CANCELLED and the
            // playlist is unchanged.
            if (!start()) {
                return;
            }
            Properties p = new Properties();
            try (InputStream in = context.openFileInput(name)) {
                p.load(in);
                // A missing savedTime or tracks key passes null to the parse call and throws
                // NumberFormatException, and a negative count throws NegativeArraySizeException;
                // both are RuntimeExceptions, which the catch below turns into an IOException
                // naming the file.
                savedTime = Long.parseLong(p.getProperty("savedTime"));
                int count = Integer.parseInt(p.getProperty("tracks"));
                // Rows 0 to 3 are file, title, description and type, matching the keys save
                // writes; a key absent from the file reads back as null.
                String[][] tracks = new String[4][count];
                // A cancel between tracks stops the copying, the slots not reached stay null, and
                // the playlist is still built from these arrays.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks[0][i] = p.getProperty("file." + i);
                    tracks[1][i] = p.getProperty("title." + i);
                    tracks[2][i] = p.getProperty("description." + i);
                    tracks[3][i] = p.getProperty("type." + i);
                }
                playlist = new Playlist(p.getProperty("id"), p.getProperty("name"), tracks[0], tracks[1], tracks[2], tracks[3]);
            } catch (IOException e) {
                // A missing file surfaces as FileNotFoundException, an IOException, and is
                // rethrown unchanged after the loader is marked FAILED.
                state = LoaderState.FAILED;
                throw e;
            } catch (RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
            // Leaves a loader cancelled during the read as CANCELLED rather than FINISHED.
            finish();
        }

        /**
         * Returns whatever load produced or the constructor was given, which is null for an empty
         * loader before any load.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor.
         */
        public void save(Context context, String name) throws IOException {
            if (!start()) {
                return;
            }
            Properties p = new Properties();
            // Properties is a Hashtable and throws on null values, so put skips nulls; load then
            // reads the absent key as null, so a null id, name or track field round-trips.
            put(p, "id", playlist.id);
            put(p, "name", playlist.name);
            p.setProperty("savedTime", Long.toString(System.currentTimeMillis()));
            // The count comes from fileNames alone, and the other three arrays are read at the
            // same indexes, so each must be at least as long.
            p.setProperty("tracks", Integer.toString(playlist.fileNames.length));
            for (int i = 0; i < playlist.fileNames.length; i++) {
                put(p, "file." + i, playlist.fileNames[i]);
                put(p, "title." + i, playlist.titles[i]);
                put(p, "description." + i, playlist.descriptions[i]);
                put(p, "type." + i, playlist.trackTypes[i]);
            }
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                p.store(out, null);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        private static void put(Properties p, String key, String value) {
            if (value != null) {
                p.setProperty(key, value);
            }
        }

        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Only RUNNING becomes FINISHED, so a cancel or failure that happened meanwhile is not
         * overwritten.
         */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a new playlist with the expander's id and name from the tracks it starts with
     * followed by the tracks given to {@link #expand}.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        /**
         * These public arrays are replaced, not changed in place, by each expand.
         */
        public String[] fileNames = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        /**
         * Reuses the loader's states; it never becomes FAILED here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
            // A cancelled expander returns unchanged and stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // With 2 tracks and 3 new ones, each array is copied to length 5 and the new tracks go
            // to indexes 2 to 4; the three other new arrays must be at least files.length long.
            int old = fileNames.length;
            String[][] tracks = {
                    Arrays.copyOf(fileNames, old + files.length), Arrays.copyOf(titles, old + files.length),
                    Arrays.copyOf(descriptions, old + files.length), Arrays.copyOf(trackTypes, old + files.length)};
            // A cancel between tracks stops the filling: the unfilled new slots stay null, the
            // longer arrays are still kept, and state stays CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks[0][old + i] = files[i];
                tracks[1][old + i] = newTitles[i];
                tracks[2][old + i] = newDescriptions[i];
                tracks[3][old + i] = newTrackTypes[i];
            }
            // Fresh arrays replace the fields, so a Playlist built before this call keeps its old
            // tracks.
            fileNames = tracks[0];
            titles = tracks[1];
            descriptions = tracks[2];
            trackTypes = tracks[3];
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * The built playlist shares the current arrays with the expander until the next expand
         * replaces them.
         */
        public Playlist build() {
            return new Playlist(id, name, fileNames, titles, descriptions, trackTypes);
        }

        /**
         * Makes any later expand return at once and stops one in progress at its next track.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
