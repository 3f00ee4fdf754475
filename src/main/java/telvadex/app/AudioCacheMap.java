/*
 * Keeps records in one HashMap guarded by the map's own monitor: getters return copies, setters
 * create a record on first use through itemFor, and save and load turn the whole map into a single
 * JSON object and back. Download file names come from createPath, and mergeFrom lets one map take
 * in another's records. setState is the only setter that tells a listener.
 */
package telvadex.app;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one cache file, by key (the track URL). Every method locks the map, since
 * the screens' sync tasks call the cache service from background threads.
 */
public class AudioCacheMap {
  /**
   * A shared placeholder that nothing writes into.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  public MapListener mapListener;
  public StatusListener statusListener;
  /**
   * Always accessed under this object's lock; itemFor relies on its callers holding it.
   */
  private final Map<String, CacheItem> items = new HashMap<>();

  /**
   * Hears of a record's file being deleted.
   */
  public interface MapListener {
    void onDeleted(String key, String path, boolean success);
  }

  public AudioCacheMap(MapListener listener) {
    mapListener = listener;
  }

  public synchronized boolean isKnown(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  /**
   * A copy, so later changes to the map do not show through it.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? copy(item) : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getState(String key) {
    CacheItem item = items.get(key);
    // An unknown key reads as NONE without creating a record.
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  /**
   * Creates the record if it is absent. The status listener hears of every call, outside the lock.
   */
  public void setState(String key, CacheItem.CacheState state) {
    // The listener is called after the lock is released, so a listener that calls back into the
    // map or waits on another lock does not run while holding this one.
    synchronized (this) {
      itemFor(key).state = state;
    }
    // Read once into a local so a concurrent change of the field between the test and the call
    // cannot lead to a call on null.
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  public synchronized void setFlag(String key, boolean cached) {
    itemFor(key).cached = cached;
  }

  public synchronized void setProgress(String key, int progress) {
    itemFor(key).progress = progress;
  }

  public synchronized void setPath(String key, String path) {
    itemFor(key).fileName = path;
  }

  /**
   * The path of a known key; otherwise the name itself when it is already a full path (screens pass
   * a record's fileName); otherwise "".
   */
  public synchronized String getPath(String name) {
    CacheItem item = items.get(name);
    if (item != null) {
      return item.fileName;
    }
    if (name != null && new File(name).isAbsolute()) {
      return name;
    }
    return "";
  }

  /**
   * The destination of a key's download: its URL's last path segment, made safe for a file name
   * and prefixed with the key's hash, so two URLs ending alike do not share a file.
   */
  public String createPath(String key) {
    String name = key;
    int pos = name.indexOf('?');
    if (pos >= 0) {
      name = name.substring(0, pos);
    }
    // For a key ending "/dir/my song.mp3?id=7" the query is cut, the last segment "my song.mp3" is
    // kept and the space becomes "_", giving "my_song.mp3". A key with no '/' keeps its whole
    // text, since lastIndexOf returns -1.
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    // Integer.toHexString treats a negative hash as unsigned, so the prefix never carries a minus
    // sign.
    return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name)
        .getAbsolutePath();
  }

  /**
   * The app's cache directory on external storage.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/telvadex.app/cache")
        .getAbsolutePath();
  }

  /**
   * Copies other's records into this map. Where both hold a key, other's record wins.
   */
  public void mergeFrom(AudioCacheMap other) {
    // Copies are taken under other's lock and then added under this one, so the two locks are
    // never held together and two maps merging into each other cannot deadlock; keys present only
    // here are kept.
    Map<String, CacheItem> newer = new HashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        newer.put(entry.getKey(), copy(entry.getValue()));
      }
    }
    synchronized (this) {
      items.putAll(newer);
    }
  }

  /**
   * Writes every record as JSON: key to fileName, cached, state and progress. The lock is held
   * throughout, so the saver and the updater never write one map's file at once.
   */
  synchronized void save(File file) throws IOException, JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      json.put(entry.getKey(), new JSONObject()
          .put("fileName", item.fileName)
          .put("cached", item.cached)
          .put("state", item.state.name())
          .put("progress", item.progress));
    }
    // FileOutputStream truncates an existing file, so the file holds exactly the current records.
    Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try {
      out.write(json.toString());
    } finally {
      out.close();
    }
  }

  /**
   * Reads a file written by save into a new map with no listeners.
   */
  static AudioCacheMap load(File file) throws IOException, JSONException {
    // The whole file is read at once; readFully throws EOFException if the file shrinks between
    // length() and the read.
    byte[] data = new byte[(int) file.length()];
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    try {
      in.readFully(data);
    } finally {
      in.close();
    }
    JSONObject json = new JSONObject(new String(data, "UTF-8"));
    AudioCacheMap map = new AudioCacheMap(null);
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // A missing or mistyped field throws JSONException and fails the whole load instead of
      // skipping the record.
      JSONObject record = json.getJSONObject(key);
      CacheItem item = new CacheItem();
      item.fileName = record.getString("fileName");
      item.cached = record.getBoolean("cached");
      item.state = CacheItem.CacheState.valueOf(record.getString("state"));
      item.progress = record.getInt("progress");
      // Put directly rather than through the setters, so no listener is told.
      map.items.put(key, item);
    }
    return map;
  }

  private CacheItem itemFor(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Field-by-field copy used by getItem and mergeFrom, so callers never share a record object with
   * the map.
   */
  private static CacheItem copy(CacheItem item) {
    CacheItem result = new CacheItem();
    result.state = item.state;
    result.cached = item.cached;
    result.fileName = item.fileName;
    result.progress = item.progress;
    return result;
  }
}
