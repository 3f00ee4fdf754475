/*
 * Checks PlaylistExpander against the podcast feed on localhost:8765. A podcast entry is replaced
 * in place by its episodes as URL tracks, and the playlist takes the feed's title and author. A
 * feed URL the server does not serve makes build() return null.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expanding podcast entries against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

	@Rule
	public StubServerRule stubServer = new StubServerRule();

	@Test
	public void expandingAPodcastEntryGivesItsEpisodesAsUrlTracks() {
		// The four arrays are parallel by index: files, titles, descriptions and track types. The
		// second constructor argument is null.
		Playlist playlist = new Playlist.PlaylistExpander("p", null).expand(
				new String[] { "a.wav", "http://localhost:8765/podcast/feed.xml" },
				new String[] { "A", "Feed" }, new String[] { "a", "feed" }, new String[] { "file", "podcast" }).build();

		// The file entry keeps its place, and the feed entry becomes the feed's two episode URLs.
		assertEquals(Arrays.asList("a.wav", "http://localhost:8765/podcast/episode1.wav",
				"http://localhost:8765/podcast/episode2.wav"), PlaylistTest.uris(playlist));
		assertEquals(TrackType.URL, playlist.getItem(1).type);
		assertEquals("Episode 2", playlist.getItem(2).title);
		// With null passed in the constructor, the title and author read here come from the feed.
		assertEquals("Stand-in Podcast", playlist.title);
		assertEquals("Stub Server", playlist.author);
	}

	@Test
	public void aFeedTheServerLacksGivesNoPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", null).expand(
				new String[] { "http://localhost:8765/podcast/none.xml" },
				new String[] { "Feed" }, new String[] { "feed" }, new String[] { "podcast" });
		// expand still returns the expander, and only build() shows the failure, by returning
		// null.
		assertNull(expander.build());
	}
}
