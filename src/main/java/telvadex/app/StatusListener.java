/*
 * Callback that receives a cache record's key and its new CacheItem.CacheState.
 */
package telvadex.app;

/**
 * Hears every state change of a cache record.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheState status);
}
