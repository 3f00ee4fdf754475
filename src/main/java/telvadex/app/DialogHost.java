/*
 * Turns a stream URL into one listener call. doInBackground fetches and parses the status page,
 * then returns a Runnable that makes the call instead of calling the listener itself. Each outcome
 * yields exactly one Runnable.
 */
package telvadex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status: executed with the stream's URL, it fetches
 * scheme://host:port/7.html of the stream's server and reports a TrackInfo2. On failure it reports
 * the stream URL with ERROR_NOT_LOADED or ERROR_BAD_PAGE, then TrackInfo2.empty(), so the caller
 * still shows its dialog.
 */
public class DialogHost extends TrackInfoTask<String> {
  /** The status page could not be fetched. */
  public static final int ERROR_NOT_LOADED = -1;
  /** The status page holds no status line. */
  public static final int ERROR_BAD_PAGE = -3;

  public interface DialogListener {
    void onLoadError(String url, int code);

    void onTrackInfo(TrackInfo2 info);
  }

  private final DialogListener listener;

  public DialogHost(DialogListener listener) {
    this.listener = listener;
  }

  @Override protected Runnable doInBackground(String... urls) {
    final String url = urls[0];
    String html;
    try {
      html = read(url);
    } catch (IOException e) {
      // A malformed URL, a timeout and a non-200 reply all end here, because each is an
      // IOException.
      return failure(url, ERROR_NOT_LOADED);
    }
    final TrackInfo2 info = TrackInfo2.parse(html);
    if (info == null) {
      // A null from TrackInfo2.parse is reported as ERROR_BAD_PAGE, which keeps it apart from
      // failed fetches.
      return failure(url, ERROR_BAD_PAGE);
    }
    return new Runnable() {
      public void run() {
        listener.onTrackInfo(info);
      }
    };
  }

  private Runnable failure(final String url, final int code) {
    return new Runnable() {
      public void run() {
        listener.onLoadError(url, code);
        listener.onTrackInfo(TrackInfo2.empty());
      }
    };
  }

  private static String read(String streamUrl) throws IOException {
    URL stream = new URL(streamUrl);
    URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    HttpURLConnection connection = (HttpURLConnection) page.openConnection();
    // Connecting, and waiting on each read, both give up after 10 seconds without progress.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(page + ": HTTP " + connection.getResponseCode());
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) != -1; ) {
        body.write(buffer, 0, n);
      }
      in.close();
      // The whole body is buffered in memory and always decoded as UTF-8, whatever charset the
      // page declares.
      return body.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }
}
