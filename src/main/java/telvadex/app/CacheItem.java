/*
 * Holds one cache record as public fields that callers read and set directly. A new item starts in
 * state NONE, not cached, with progress 0.
 */
package telvadex.app;

/**
 * One cache record: its state, whether its file is cached, the file's full path and the saved
 * playback position.
 */
public class CacheItem {
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  public CacheState state = CacheState.NONE;
  public boolean cached;
  public String fileName = "";
  public int progress;

  /**
   * Returns a new instance on every call, so changing one item never changes another.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
