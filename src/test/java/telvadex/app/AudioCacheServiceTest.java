/*
 * Drives AudioCacheService through start intents and direct calls while StubServerRule serves the
 * localhost:8765 URLs. It checks each URL's cache state, the files on disk and the broadcasts
 * sent. ServiceHost supplies the application, creates the service and records broadcasts for the
 * listened actions, which waitForBroadcast and waitFor then poll. The scenarios are a download
 * then a delete, an HTTP 404, cancelling a queued download, and saving the cache map then loading
 * it into a new service.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every URL in the tests is built from this base, which is only served while the stubServer
	 * rule is active.
	 */
	private static final String BASE = "http://localhost:8765/podcast/";
	private final ServiceHost host = new ServiceHost();
	private AudioCacheService service;

	@Rule
	public StubServerRule stubServer = new StubServerRule();

	@Before
	public void setUp() {
		// Storage is marked mounted before the service is created in service(...) below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// All five result actions are listened for before any request, so no broadcast goes
		// unrecorded.
		host.listen("telvadex.app.AudioCache.broadcast.DOWNLOADED",
				"telvadex.app.AudioCache.broadcast.DELETED",
				"telvadex.app.AudioCache.broadcast.LOADED",
				"telvadex.app.AudioCache.broadcast.SAVED",
				"telvadex.app.AudioCache.broadcast.ERROR");
		service = host.service(AudioCacheService.class);
	}

	/**
	 * The action name is the common prefix plus a verb such as DOWNLOAD or DELETE, and the URL
	 * travels in FROM_URI.
	 */
	private void send(String action, String url) {
		host.app.startService(new Intent("telvadex.app.AudioCache.action." + action, null, host.app,
				AudioCacheService.class).putExtra("telvadex.app.extra.FROM_URI", url));
	}

	@Test
	public void downloadLeavesTheFileInTheCacheAndDeleteRemovesIt() throws Exception {
		String url = BASE + "episode1.wav";
		// The screen's autoplay request goes with the download and fires once it is done.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), 0);
		host.app.startService(new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null, host.app,
				AudioCacheService.class).putExtra("telvadex.app.extra.FROM_URI", url)
				.putExtra("telvadex.app.extra.AUTOPLAY", true)
				.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", autoplay));
		Intent downloaded = host.waitForBroadcast("telvadex.app.AudioCache.broadcast.DOWNLOADED");

		// TO_PATH in the DOWNLOADED broadcast names the written file.
		File file = new File(downloaded.getStringExtra("telvadex.app.extra.TO_PATH"));
		assertEquals(url, downloaded.getStringExtra("telvadex.app.extra.FROM_URI"));
		assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
		// An equal length to the file under stubs/data/podcast shows the whole body was saved.
		assertEquals(new File("stubs/data/podcast/episode1.wav").length(), file.length());
		assertTrue(service.isItemCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		// The autoplay PendingIntent was sent, so it is the first broadcast intent the shadow
		// application recorded.
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// Asked again, the cached file is not fetched again, and the service leaves the foreground.
		service.download(url);
		assertTrue(shadowOf(service).isForegroundStopped());

		send("DELETE", url);
		host.waitForBroadcast("telvadex.app.AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertFalse(service.isItemCached(url));
		// Deleting resets the record to READY rather than dropping it, so getCacheItem still
		// returns an item.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
	}

	@Test
	public void anHttpErrorGivesTheErrorState() throws Exception {
		String url = BASE + "missing.wav";
		send("DOWNLOAD", url);
		Intent error = host.waitForBroadcast("telvadex.app.AudioCache.broadcast.ERROR");

		// The FILE extra of the ERROR broadcast carries a text that contains the HTTP status.
		assertTrue(error.getStringExtra("telvadex.app.extra.FILE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
		// No partial file is left at the path the item would have used.
		assertFalse(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void cancellingAQueuedDownloadDropsOnlyThatOne() throws Exception {
		String first = BASE + "episode1.wav";
		String queued = BASE + "episode2.wav";
		// The downloader takes one request at a time, so the second waits behind the first while
		// the cancel arrives.
		service.download(first);
		service.download(queued);
		// The second request is checked while it still waits behind the first.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(queued).state);
		service.cancelDownload(queued);
		// waitFor polls until the queued item is CANCELLED and the first one has finished. The
		// cancel must not stop the download already running.
		host.waitFor(() -> service.getCacheItem(queued).state == CacheItem.CacheState.CANCELLED
				&& service.getCacheItem(first).state == CacheItem.CacheState.DOWNLOADED);

		assertFalse(new File(service.getItemPath(queued)).exists());
		assertTrue(new File(service.getItemPath(first)).exists());
	}

	@Test
	public void aSavedCacheMapLoadsBack() throws Exception {
		String url = BASE + "episode1.wav";
		// The file name is set before the item values, so these values belong to the map that
		// SAVE_CACHE writes as saved_cache.dat.
		service.setCurrentFile("saved_cache.dat");
		service.setItemStatus(url, CacheItem.CacheState.PLAYING);
		// The flag set to true here is read back later as item.cached.
		service.setItemFlag(url, true);
		service.setItemProgress(url, 1234);
		host.app.startService(new Intent("telvadex.app.AudioCache.action.SAVE_CACHE", null, host.app,
				AudioCacheService.class).putExtra("telvadex.app.extra.FILENAME", "saved_cache.dat"));
		host.waitForBroadcast("telvadex.app.AudioCache.broadcast.SAVED");

		// A new process: the old service is gone, no map is registered, and a new service loads the
		// file.
		service.onDestroy();
		// Start intents still pending from the old service are run before the new one appears.
		host.runStartedServices();
		AudioCacheService.registerCacheMap("saved_cache.dat", null);
		// Clearing the list means only a LOADED broadcast sent after this point can end the wait
		// below.
		host.broadcasts.clear();
		AudioCacheService loaded = new ServiceHost().service(AudioCacheService.class);
		loaded.setCurrentFile("saved_cache.dat");
		// The wait goes through the first host, whose listeners are still registered.
		host.waitForBroadcast("telvadex.app.AudioCache.broadcast.LOADED");

		CacheItem item = loaded.getCacheItem(url);
		assertEquals(CacheItem.CacheState.PLAYING, item.state);
		assertTrue(item.cached);
		// All three values set before saving come back: the PLAYING state, the flag as cached, and
		// the progress of 1234.
		assertEquals(1234, item.progress);
	}
}
