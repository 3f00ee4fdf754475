/*
 * Works on the first descriptor passed to the task: the retriever reads the asset's byte range,
 * StreamTrackInfoTask parses the tags and frees the retriever, and the listener is not called here
 * but wrapped in the Runnable that doInBackground hands back to TrackInfoTask.
 */
package telvadex.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as its AssetFileDescriptor (closed once read), and
 * reports them to a TrackInfoListener.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
  private final TrackInfoListener listener;

  public AssetTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override protected Runnable doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    TrackInfo info;
    try {
      // Offset and length are needed because an asset descriptor points into the APK file that
      // every asset shares.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      info = StreamTrackInfoTask.readTags(retriever);
    } catch (RuntimeException e) {
      info = null;
    } finally {
      // Runs on success and failure alike, so both the retriever and the descriptor are always
      // released.
      StreamTrackInfoTask.release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        // Nothing more to release.
      }
    }
    return StreamTrackInfoTask.delivery(listener, info);
  }
}
