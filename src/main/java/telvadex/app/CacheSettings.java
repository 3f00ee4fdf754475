/*
 * Both gates test the same thing: whether external storage is mounted with write access. A
 * read-only or absent medium closes both gates, and the two can never differ.
 */
package telvadex.app;

import android.os.Environment;

/**
 * The gates of the audio cache. Cached files live on external storage (AudioCacheMap), so both
 * gates need it mounted.
 */
public final class CacheSettings {
  /**
   * Whether a download may be queued, a cached file deleted, and a cached file count as present.
   */
  public static boolean isCachingAllowed() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Whether queued downloads may be started again now.
   */
  public static boolean isAutoDownloadEnabled() {
    return isCachingAllowed();
  }
}
