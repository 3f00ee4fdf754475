package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BASE = "http://localhost:8765/";
	private final ServiceHost host = new ServiceHost();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/a.mp3")) {
				byte[] data = new byte[100000];
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
			} else if (path.equals("/live")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				try {
					while (true) {
						out.write(new byte[1024]);
						out.flush();
						Thread.sleep(5);
					}
				} catch (Exception e) {
					// client gone
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.listen("telvadex.app.AudioCache.broadcast.DOWNLOADED",
				"telvadex.app.AudioCache.broadcast.DELETED",
				"telvadex.app.AudioCache.broadcast.LOADED",
				"telvadex.app.AudioCache.broadcast.SAVED",
				"telvadex.app.AudioCache.broadcast.ERROR",
				"telvadex.app.AudioCache.broadcast.STATUS_CHANGE");
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void send(String action, String url) {
		host.app.startService(new Intent("telvadex.app.AudioCache.action." + action, null, host.app,
				AudioCacheService.class).putExtra("telvadex.app.extra.FROM_URI", url));
	}

	@Test
	public void downloadLeavesTheFileInTheCacheAndDeleteRemovesIt() throws Exception {
		String url = BASE + "a.mp3";
		// The screen's autoplay request goes with the download and fires once it is done.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), 0);
		host.app.startService(new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null, host.app,
				AudioCacheService.class).putExtra("telvadex.app.extra.FROM_URI", url)
				.putExtra("telvadex.app.extra.AUTOPLAY", true)
				.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", autoplay));
		Intent downloaded = host.waitForBroadcast("telvadex.app.AudioCache.broadcast.DOWNLOADED");

		File file = new File(downloaded.getStringExtra("telvadex.app.extra.TO_PATH"));
		assertEquals(url, downloaded.getStringExtra("telvadex.app.extra.FROM_URI"));
		assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
		assertEquals(100000, file.length());
		assertTrue(service.isItemCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		send("DELETE", url);
		host.waitForBroadcast("telvadex.app.AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertFalse(service.isItemCached(url));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
	}

	@Test
	public void anHttpErrorGivesTheErrorState() throws Exception {
		String url = BASE + "missing.mp3";
		send("DOWNLOAD", url);
		Intent error = host.waitForBroadcast("telvadex.app.AudioCache.broadcast.ERROR");

		assertTrue(error.getStringExtra("telvadex.app.extra.FILE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
		assertFalse(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void cancellingAQueuedDownloadNeverFetchesIt() throws Exception {
		String live = BASE + "live";
		String queued = BASE + "a.mp3";
		// The live stream keeps the downloader busy, so the second download stays queued.
		service.download(live);
		service.download(queued);
		service.cancelDownload(queued);
		host.runStartedServices();
		host.waitFor(() -> service.getCacheItem(live).state == CacheItem.CacheState.DOWNLOADING);
		service.cancelDownload(live);
		host.waitFor(() -> service.getCacheItem(queued).state == CacheItem.CacheState.CANCELLED);

		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(live).state);
		assertFalse(new File(service.getItemPath(queued)).exists());
		assertFalse(new File(service.getItemPath(live)).exists());
	}

	@Test
	public void aSavedCacheMapLoadsBack() throws Exception {
		String url = BASE + "a.mp3";
		service.setCurrentFile("saved_cache.dat");
		service.setItemStatus(url, CacheItem.CacheState.PLAYING);
		service.setItemFlag(url, true);
		service.setItemProgress(url, 1234);
		host.app.startService(new Intent("telvadex.app.AudioCache.action.SAVE_CACHE", null, host.app,
				AudioCacheService.class).putExtra("telvadex.app.extra.FILENAME", "saved_cache.dat"));
		host.waitForBroadcast("telvadex.app.AudioCache.broadcast.SAVED");

		// A new process: the old service is gone, no map is registered, and a new service loads the
		// file.
		service.onDestroy();
		host.runStartedServices();
		AudioCacheService.registerCacheMap("saved_cache.dat", null);
		AudioCacheService loaded = new ServiceHost().service(AudioCacheService.class);
		loaded.setCurrentFile("saved_cache.dat");
		host.waitForBroadcast("telvadex.app.AudioCache.broadcast.LOADED");

		CacheItem item = loaded.getCacheItem(url);
		assertEquals(CacheItem.CacheState.PLAYING, item.state);
		assertTrue(item.cached);
		assertEquals(1234, item.progress);
	}
}
