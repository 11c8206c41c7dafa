/*
 * Robolectric tests of Playlist's save and load round trip and of cancellation. A playlist built
 * by PlaylistExpander is saved under key "p", read back by a second loader and compared field by
 * field. The second test sets a cancelled state before work starts.
 */
package com.cyvinex.abbacollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedTracksComeBackAsWritten() throws Exception {
        // The strings mix a newline, '=', ':', '#', a backslash and a non-ASCII letter, so the
        // checks show that these characters come back unchanged.
        String[] text = {"line one\nline two", "a=b: #c \\ ü"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name: x");
        Playlist playlist = expander.expand(text, text, text, new String[] {"file", "stream"}).build();
        // Taken before saving, so savedTime must fall between this and the time read after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "p");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p");
        Playlist read = loader.createPlaylist(context);
        assertTrue(loader.savedTime >= before && loader.savedTime <= System.currentTimeMillis());
        assertEquals("name: x", read.name);
        assertArrayEquals(text, read.fileNames);
        assertArrayEquals(text, read.descriptions);
        assertArrayEquals(new String[] {"file", "stream"}, read.trackTypes);
    }

    @Test
    public void cancelledWorkStops() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "n")).save(context, "p");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Set before load, so the test expects createPlaylist to return null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "p");
        assertTrue(loader.isCancelled());
        assertEquals(null, loader.createPlaylist(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "n");
        expander.cancel();
        // One file name goes in, yet zero come out after the earlier cancel.
        assertEquals(0, expander.expand(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"file"}).build().fileNames.length);
        assertTrue(expander.isCancelled());
    }
}
