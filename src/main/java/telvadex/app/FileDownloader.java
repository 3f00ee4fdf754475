/*
 * Runs as a started service with one worker thread. Every intent that is not a CANCEL is counted
 * and queued as a download. A CANCEL only records a time in cancelTimes, which the worker checks
 * before connecting and again between chunks. Replies are DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. pendingRequests and lastStartId together decide when the service stops
 * itself.
 */
package telvadex.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, in the order they came.
 * Every reply is a local broadcast that repeats all the request's extras, so DOWNLOADED still
 * holds AUTOPLAY and AUTOPLAY_INTENT. A CANCEL is taken at once, not queued behind the downloads:
 * it stops every request for its key made up to its TIMESTAMP, queued or running. A download
 * cancelled or failed while writing leaves no partial file behind.
 */
public class FileDownloader extends Service {
  /**
   * A single thread, so downloads never overlap and run in arrival order. shutdownNow in onDestroy
   * interrupts the one that is running.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * The latest cancel time of each key.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  /**
   * Counts downloads that are queued or running; the service stops itself only when this reaches
   * zero.
   */
  private final AtomicInteger pendingRequests = new AtomicInteger();
  /**
   * Holds the newest start id. stopSelf(id) does nothing once a newer start has arrived, so a stop
   * issued for an older request cannot end the service under a later one.
   */
  private volatile int lastStartId;

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(final Intent intent, int flags, int startId) {
    if ("telvadex.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
      if (key != null) {
        // With no TIMESTAMP the cancel time is now, so the cancel stops every request for the key
        // sent before it. A new cancel for the same key replaces the stored time.
        cancelTimes.put(key, intent.getLongExtra("telvadex.app.extra.TIMESTAMP",
            System.currentTimeMillis()));
      }
      lastStartId = startId;
      // While downloads are pending, stopping is left to the worker that finishes last.
      if (pendingRequests.get() == 0) {
        stopSelf(startId);
      }
    } else {
      // Counted before lastStartId moves; a worker reads the id before it counts down, so one
      // that sees no request left stops with an id that a newer request outdates.
      pendingRequests.incrementAndGet();
      lastStartId = startId;
      worker.execute(new Runnable() {
        @Override public void run() {
          try {
            download(intent);
          } finally {
            int startId = lastStartId;
            if (pendingRequests.decrementAndGet() == 0) {
              stopSelf(startId);
            }
          }
        }
      });
    }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * The test is inclusive: a request stamped 1000 is cancelled by a cancel at 1000 but not by one
   * at 999. A request without TIMESTAMP reads 0, so any recorded cancel for its key stops it.
   */
  private boolean isCancelled(String key, long timestamp) {
    Long cancelTime = cancelTimes.get(key);
    return cancelTime != null && cancelTime >= timestamp;
  }

  private void download(Intent request) {
    final String key = request.getStringExtra("telvadex.app.extra.FROM_URI");
    final long timestamp = request.getLongExtra("telvadex.app.extra.TIMESTAMP", 0L);
    final File file = new File(request.getStringExtra("telvadex.app.extra.TO_PATH"));
    // Checked before connecting, so a request cancelled while still queued opens no connection and
    // writes nothing.
    if (isCancelled(key, timestamp)) {
      send(answer("telvadex.app.FileDownloader.broadcast.CANCELLED", request));
      return;
    }
    HttpURLConnection connection = null;
    // Set only just before the file is opened, so a failure before that point never deletes a file
    // already at TO_PATH.
    boolean writing = false;
    try {
      connection = (HttpURLConnection) new URL(key).openConnection();
      String accept = request.getStringExtra("telvadex.app.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        replyError(request, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      // The media type without parameters, e.g. "text/html" of "text/html; charset=utf-8".
      String type = connection.getContentType();
      ArrayList<String> refused = request.getStringArrayListExtra(
          "telvadex.app.extra.UNACCEPTABLE_MIME_TYPES");
      // The type is lower-cased before matching, so "Text/HTML; charset=utf-8" tests "text/html".
      // Refused entries must therefore be lower case to match.
      if (type != null && refused != null &&
          refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        replyError(request, "Unacceptable content type " + type);
        return;
      }
      // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
      long total = connection.getContentLength();
      send(answer("telvadex.app.FileDownloader.broadcast.DOWNLOADING", request));
      boolean cancelled = false;
      InputStream in = connection.getInputStream();
      writing = true;
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        long done = 0;
        long reported = 0;
        int count;
        while ((count = in.read(buffer)) > 0) {
          // A chunk read after the cancel is not written. Cancels are only seen between chunks, so
          // a stalled read delays the stop.
          if (isCancelled(key, timestamp)) {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, count);
          done += count;
          // One progress report for every 64 KiB.
          if (done - reported >= 65536) {
            reported = done;
            send(answer("telvadex.app.FileDownloader.broadcast.PROGRESS", request)
                .putExtra("telvadex.app.extra.PROGRESS_BYTES", done)
                .putExtra("telvadex.app.extra.TOTAL_BYTES", total));
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (cancelled) {
        // The partial file is removed before CANCELLED is sent.
        file.delete();
        send(answer("telvadex.app.FileDownloader.broadcast.CANCELLED", request));
      } else {
        send(answer("telvadex.app.FileDownloader.broadcast.DOWNLOADED", request));
      }
    } catch (IOException e) {
      // An IOException before writing began leaves the disk untouched; one raised while writing
      // removes the partial file.
      if (writing) {
        file.delete();
      }
      replyError(request, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void replyError(Intent request, String message) {
    send(answer("telvadex.app.FileDownloader.broadcast.ERROR", request)
        .putExtra("telvadex.app.extra.ERROR_MESSAGE", message));
  }

  private Intent answer(String action, Intent request) {
    Intent intent = new Intent(action);
    // A receiver's filter must list CATEGORY_DEFAULT, because a filter matches only if it holds
    // every category of the intent.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    return intent;
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
