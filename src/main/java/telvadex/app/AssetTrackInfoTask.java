package telvadex.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, given as its AssetFileDescriptor, and reports them to a
 * TrackInfoListener.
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
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      info = StreamTrackInfoTask.readTags(retriever);
    } catch (RuntimeException e) {
      info = null;
    } finally {
      StreamTrackInfoTask.release(retriever);
    }
    return StreamTrackInfoTask.delivery(listener, info);
  }
}
