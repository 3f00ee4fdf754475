/*
 * Reads the artist, album and year tags of a remote audio file on AsyncTask's background thread
 * and hands the result to a TrackInfoListener on the main thread. doInBackground opens the URL
 * with MediaMetadataRetriever, reads the tags with readTags and always releases the retriever. It
 * then returns the Runnable built by delivery, which TrackInfoTask.onPostExecute runs. Any failure
 * while opening or reading the URL leads to the listener receiving null.
 */
package telvadex.app;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given as its URL, and reports them to a
 * TrackInfoListener.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
  private final TrackInfoListener listener;

  public StreamTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  /**
   * Only urls[0] is used. It is read inside the try, so an empty array throws
   * ArrayIndexOutOfBoundsException, is caught as a RuntimeException and leads to a null delivery.
   */
  @Override protected Runnable doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    TrackInfo info;
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      info = readTags(retriever);
    } catch (RuntimeException e) {
      // A URL that cannot be opened or read gives null, the same value as a source with no tags,
      // so the listener cannot tell the two apart.
      info = null;
    } finally {
      // The finally block releases the retriever on both success and failure.
      release(retriever);
    }
    return delivery(listener, info);
  }

  /** The artist, album and year tags; null when the source has none of them. */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // Null comes back only when all three tags are missing. With one tag present, the TrackInfo
    // constructor turns the other two into "".
    if (artist == null && album == null && year == null) {
      return null;
    }
    return new TrackInfo(artist, album, year);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // released or not, the task is done with it
    }
  }

  /**
   * The listener and info are captured now, and the call happens later when onPostExecute runs the
   * Runnable on the main thread.
   */
  static Runnable delivery(final TrackInfoListener listener, final TrackInfo info) {
    return new Runnable() {
      public void run() {
        listener.onTrackInfoLoaded(info);
      }
    };
  }
}
