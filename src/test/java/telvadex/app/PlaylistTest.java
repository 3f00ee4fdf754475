/*
 * Exercises Playlist under Robolectric: playlists are built with
 * PlaylistExpander.expand(...).build(), moved with setCurrentIndex, next and previous, shuffled,
 * compared, and written to and read back from an app file by PlaylistLoader. The playlist(...)
 * helper makes asset-track playlists whose URI and title both equal each file name, so uris(...)
 * and getCurrentItem().uri can be checked directly against the input. Each test builds its own
 * playlists, so the only state that outlives a test is the saved JSON file in the app's storage.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** A playlist of asset tracks named by their files. */
	private static Playlist playlist(String id, String... files) {
		// Every track gets the type "file", one entry per file, so the four arrays given to expand
		// line up index by index.
		String[] types = new String[files.length];
		Arrays.fill(types, "file");
		// The file names fill the first three arrays: the first gives each track's uri (as
		// uris(...) shows) and the second its title (as the save test's "B" shows).
		return new Playlist.PlaylistExpander(id, "Title").expand(files, files, files, types).build();
	}

	/**
	 * Lists the URIs through getUri in playlist order; used to compare orders before and after a
	 * shuffle.
	 */
	static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getUri(i));
		}
		return uris;
	}

	@Test
	public void savedPlaylistReadsBackWithIdItemsModesAndHeader() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The id contains a slash, and it must come back from the JSON file unchanged.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/playlist_1", "Title");
		expander.author = "Author";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The fourth array gives the types: "file" and "url", with the second read back below as
		// TrackType.URL.
		Playlist saved = expander.expand(new String[] { "a.wav", "http://localhost:8765/b.wav" },
				new String[] { "A", "B" }, new String[] { "a", "b" }, new String[] { "file", "url" }).build();
		// folder and shuffleMode are set on the built playlist rather than on the expander, and
		// index 1 is made current, so the loader must restore all three; the current item is
		// checked below as title "B".
		saved.folder = "audio";
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.setCurrentIndex(1);
		// Saved under the same file name the loader opens next.
		new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Taken before open, so the loader's timestamp passes the check below only if it is no
		// more than a minute older than this moment.
		long before = System.currentTimeMillis();
		loader.open(context, "test_playlist.json");
		Playlist loaded = loader.getPlaylist(context);

		assertFalse(loader.hasFailed());
		assertTrue(before - loader.timestamp < 60000);
		assertEquals("Audio1/playlist_1", loaded.id);
		assertEquals("Title", loaded.title);
		assertEquals("Author", loaded.author);
		assertEquals("audio", loaded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The loaded playlist comes back Stopped.
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
		// hasSameOrder compares the track sequence; the last test shows it telling "a, b" from "b,
		// a".
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals("B", loaded.getCurrentItem().title);
		assertEquals(TrackType.URL, loaded.getCurrentItem().type);
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileGivesFileNotFoundException() throws Exception {
		// open itself throws FileNotFoundException for a name that was never saved.
		new Playlist.PlaylistLoader().open(RuntimeEnvironment.getApplication(), "no_such_playlist.json");
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
		// With three tracks and repeat off, next from the last index 2 and previous from index 0
		// both return false and leave the index where it was.
		Playlist playlist = playlist("p", "a", "b", "c");
		playlist.setCurrentIndex(2);
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		// With ALL_TRACKS the ends wrap: previous from 0 goes to 2, then a COMPLETED next from 2
		// goes back to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void oneTrackRepeatsACompletedTrackButNotAManualNext() {
		Playlist playlist = playlist("p", "a", "b", "c");
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// ONE_TRACK replays on COMPLETED: next returns true but the index stays at 1; a MANUAL
		// next still moves on to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheItemsAndTheCurrentItem() {
		// Thirty tracks make it very unlikely that a shuffle leaves the order unchanged, which the
		// assertFalse below would reject.
		String[] files = new String[30];
		for (int i = 0; i < files.length; i++) {
			files[i] = "track" + i;
		}
		Playlist playlist = playlist("p", files);
		playlist.setCurrentIndex(7);
		playlist.shuffle();
		List<String> shuffled = uris(playlist);
		assertFalse(Arrays.asList(files).equals(shuffled));
		// Comparing the two sets of URIs shows no track went missing in the shuffle.
		assertEquals(new java.util.HashSet<String>(Arrays.asList(files)), new java.util.HashSet<String>(shuffled));
		// The current item follows its track: index 7 held track7 before, and track7 is still
		// current wherever it moved.
		assertEquals("track7", playlist.getCurrentItem().uri);
	}

	@Test
	public void copiesWithOneIdAreTheSamePlaylistButNotTheSameObject() {
		Playlist playlist = playlist("p", "a", "b");
		Playlist copy = playlist("p", "a", "b");
		Playlist reversed = playlist("p", "b", "a");
		Playlist other = playlist("q", "a", "b");

		// isSameAs holds for a separate object with the same id and tracks, fails for another id
		// and returns false for null; isIdenticalTo holds only for the object itself.
		assertTrue(playlist.isSameAs(copy));
		assertFalse(playlist.isSameAs(other));
		assertFalse(playlist.isSameAs(null));
		assertTrue(playlist.isIdenticalTo(playlist));
		assertFalse(playlist.isIdenticalTo(copy));
		assertTrue(playlist.hasSameOrder(copy));
		assertFalse(playlist.hasSameOrder(reversed));
	}
}
