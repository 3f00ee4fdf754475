package telvadex.app;

/** Receives the tags that an AssetTrackInfoTask or StreamTrackInfoTask read. */
public interface TrackInfoListener {
  /** @param info the tags, or null when the file has none or could not be read */
  void onTrackInfoLoaded(TrackInfo info);
}
