/*
 * Operations keyed by track URL that start, cancel and remove downloads, query records, and set a
 * record's state, cached flag and progress; the last two methods take cache file names instead of
 * keys.
 */
package telvadex.app;

/**
 * What a screen asks of the audio cache. A key is a track URL.
 */
public interface AudioCacheApi {
  boolean download(String key);

  void cancelDownload(String key);

  boolean deleteCachedFile(String key);

  CacheItem getCacheItem(String key);

  boolean isItemKnown(String key);

  boolean isItemCached(String key);

  String getItemPath(String key);

  void setItemStatus(String key, CacheItem.CacheState state);

  void setItemFlag(String key, boolean enabled);

  void setItemProgress(String key, int progress);

  void setCurrentFile(String fileName);

  void mergeAndDeleteFile(String fileName);
}
