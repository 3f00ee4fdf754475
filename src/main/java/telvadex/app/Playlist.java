/*
 * Holds a playlist's tracks and header, and moves a current index through them under the repeat
 * and shuffle modes. A PlaylistExpander copies its header fields into a new Playlist by
 * reflection. It then turns each track entry into an AudioItem and reads the RSS feed of each
 * podcast entry on the calling thread. A PlaylistLoader writes the same header, modes, current
 * index and items to JSON and reads them back. Both helpers keep a volatile LoaderState that
 * another thread may set to CANCELLED; after that no later state replaces it and their results
 * come back null. Every name in HEADER_FIELDS must be a public String field of both Playlist and
 * PlaylistExpander, or getField and setField throw.
 */
package telvadex.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, the play modes and a header (title,
 * description, author and so on). Playlists are made by a PlaylistExpander or read back from a
 * JSON file by a PlaylistLoader.
 */
public class Playlist
{
  /**
   * OFF stops at either end, ALL_TRACKS wraps around in moveTo, and ONE_TRACK only matters to
   * next(COMPLETED).
   */
  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }
  
  /**
   * SHUFFLE makes build() shuffle the items once, after all of them are added; a saved file keeps
   * that shuffled order.
   */
  public enum ShuffleMode
  {
    SEQUENTIAL, SHUFFLE
  }
  
  /**
   * Stored on the expander, but build() does not read it.
   */
  public enum LoadMode
  {
    AUTOMATIC
  }
  
  /**
   * Why next() is called: MANUAL is the user's next button, COMPLETED the end of a track (which
   * ONE_TRACK repeats).
   */
  public enum AdvanceReason
  {
    MANUAL, COMPLETED
  }
  
  /**
   * The String header fields, which PlaylistExpander has under the same names; they are copied and
   * saved by name.
   */
  static final String[] HEADER_FIELDS = { "title", "description", "author", "category", "language", "imageUrl", "location", "version", "dateCreated", "notes", "baseUrl", "path", "encryptionModulus" };
  
  /**
   * Taken from the expander's path; isSameAs compares by it, so a playlist with a null id is the
   * same only as itself.
   */
  public String id;
  public String title;
  public String description;
  public String author;
  public String category;
  public String language;
  public String imageUrl;
  public String location;
  public String version;
  public String dateCreated;
  public String notes;
  public String baseUrl;
  public String path;
  public String encryptionModulus;
  /**
   * The entries the playlist was built from, before podcast feeds were expanded.
   */
  public String[] trackFiles;
  /**
   * These arrays stay parallel to trackFiles, and items may outnumber them, since one podcast
   * entry yields one item per feed item. toJson does not write them, so a playlist read back by
   * the loader has all four null.
   */
  public String[] trackTitles;
  public String[] trackDescriptions;
  public String[] trackTypes;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * Not written to JSON; PlaylistAdapter reads it to draw the play or pause mark on the current
   * row.
   */
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  /**
   * Asset sub-folder of the file tracks; null or "" means the assets root.
   */
  public String folder;
  /**
   * Only this class adds to the list: build(), readFeed() and fromJson() append, and shuffle()
   * reorders.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * setCurrentIndex stores any value as given, so readers test it with isValidIndex before using
   * it.
   */
  private int currentIndex = -1;
  
  /**
   * Package-private: playlists come from the expander or the loader.
   */
  Playlist()
  {
  }
  
  public int size()
  {
    return items.size();
  }
  
  public AudioItem getItem(int index)
  {
    // Throws IndexOutOfBoundsException outside 0..size()-1; PlaylistAdapter checks isValidIndex
    // first.
    return items.get(index);
  }
  
  /**
   * -1 when no item is current.
   */
  public int getCurrentIndex()
  {
    return currentIndex;
  }
  
  public void setCurrentIndex(int index)
  {
    currentIndex = index;
  }
  
  public AudioItem getCurrentItem()
  {
    return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
  }
  
  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }
  
  public boolean isCurrentIndex(int index)
  {
    return index == currentIndex;
  }
  
  /**
   * The index of the first item that is the same track, or -1.
   */
  public int indexOf(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Items without a uri are skipped, so a null uri never matches.
   */
  public int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }
  
  public String getUri(int index)
  {
    return items.get(index).uri;
  }
  
  /**
   * Moves the current index to the next item; it only moves the index and plays nothing. A
   * COMPLETED track under ONE_TRACK stays current, and past the last item the index wraps to the
   * first under ALL_TRACKS. Returns false, with the index unchanged, when there is no next item.
   */
  public boolean next(AdvanceReason reason)
  {
    // The track repeats only while an item is current; at index -1 this falls through and
    // moveTo(0) starts at the first item.
    if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
      return true;
    }
    // Example with 3 items at index 2: moveTo(3) is out of range, so under OFF next returns false,
    // and under ALL_TRACKS (3+3)%3 = 0 makes the first item current.
    return moveTo(currentIndex + 1);
  }
  
  /**
   * Moves the current index to the previous item, wrapping to the last under ALL_TRACKS. Returns
   * false, with the index unchanged, when there is no previous item.
   */
  public boolean previous()
  {
    // From index -1 the move starts at the last item; from index 0 under ALL_TRACKS on 3 items,
    // (-1+3)%3 = 2.
    return moveTo(currentIndex == -1 ? items.size() - 1 : currentIndex - 1);
  }
  
  private boolean moveTo(int index)
  {
    // An empty list has nothing to wrap to, and the modulo below would divide by zero.
    if (items.isEmpty()) {
      return false;
    }
    if (!isValidIndex(index))
    {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      // Adding size first keeps the remainder non-negative for one step past either end: -1
      // becomes size-1 and size becomes 0.
      index = (index + items.size()) % items.size();
    }
    currentIndex = index;
    return true;
  }
  
  /**
   * Puts the items in a random order; the current item stays current.
   */
  public void shuffle()
  {
    // Taken before the shuffle and looked up again after it with List.indexOf, so the index
    // follows the item to its new place.
    AudioItem current = getCurrentItem();
    Collections.shuffle(items);
    if (current != null) {
      currentIndex = items.indexOf(current);
    }
  }
  
  /**
   * The same playlist, possibly another copy of it: same id. Null is never the same.
   */
  public boolean isSameAs(Playlist other)
  {
    // With a null id, a playlist matches only the very same object.
    return other != null && (other == this || (id != null && id.equals(other.id)));
  }
  
  /**
   * The very same object.
   */
  public boolean isIdenticalTo(Object other)
  {
    return this == other;
  }
  
  /**
   * The same object, or the same tracks in the same order.
   */
  public boolean hasSameOrder(Playlist other)
  {
    if (this == other) {
      return true;
    }
    if (other == null || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameAs(other.getItem(i))) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Called before a screen merges its playlist with the service's; there is nothing to prepare.
   */
  public static void prepare()
  {
  }
  
  /**
   * True when the track arrays hold a podcast feed, which the playlist manager must fetch and
   * expand; otherwise the playlist can be built at once from the arrays.
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId)
  {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesResId);
    // Only entries that have both a type and a file are checked; extra types past the last file
    // are ignored.
    int count = Math.min(types.length, resources.getStringArray(filesResId).length);
    for (int i = 0; i < count; i++) {
      if (TrackType.parse(types[i]) == TrackType.PODCAST) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Reads a public field by reflection. A name that is not a public field becomes
   * IllegalStateException, and a non-String value fails the cast with ClassCastException.
   */
  static String getField(Object object, String name)
  {
    try {
      return (String) object.getClass().getField(name).get(object);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Same lookup as getField; it is used for Playlist and AudioItem fields, so every name in
   * HEADER_FIELDS and ITEM_FIELDS must be a public field of the object it is set on.
   */
  static void setField(Object object, String name, String value)
  {
    try {
      object.getClass().getField(name).set(object, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Builds a playlist: from the four parallel string arrays of a screen (addTracks, resource ids)
   * or of a manager (expand). build() turns each entry into an AudioItem and fetches each podcast
   * entry's RSS feed, whose items' enclosures become url tracks and whose channel fills the header.
   * path is the playlist identifier and becomes Playlist.id.
   */
  public static class PlaylistExpander
  {
    /**
     * Copied to both Playlist.path, through HEADER_FIELDS, and Playlist.id.
     */
    public String path;
    /**
     * build() reads neither ownerClassName nor loadMode.
     */
    public String ownerClassName;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String imageUrl;
    public String location;
    public String version;
    public String dateCreated;
    public String notes;
    public String baseUrl;
    public String encryptionModulus;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] types;
    /**
     * Set by cancel() on the main thread while build() runs on a worker thread.
     */
    private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
    
    /**
     * The context is not kept, and every field starts empty, so path must be set before build() or
     * the playlist's id is null.
     */
    public PlaylistExpander(Context context)
    {
    }
    
    public PlaylistExpander(String id, String title)
    {
      path = id;
      this.title = title;
    }
    
    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
    {
      Resources resources = context.getResources();
      // The four resource arrays must have the same length, because build() reads titles,
      // descriptions and types at each file's index.
      return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }
    
    /**
     * Takes the track entries: index i of each array is one track.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // The arrays are stored as given, not copied, and build() also hands them to the playlist as
      // its track arrays.
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.types = types;
      return this;
    }
    
    /**
     * Returns null when cancelled or when a feed cannot be read.
     */
    public Playlist build()
    {
      // A cancel that comes before the build starts returns at once, leaving the state CANCELLED.
      if (isCancelled()) {
        return null;
      }
      state = PlaylistLoader.LoaderState.RUNNING;
      Playlist playlist = new Playlist();
      // Copies every HEADER_FIELDS value, path included, from this expander to the playlist by
      // reflection.
      for (String name : HEADER_FIELDS) {
        setField(playlist, name, getField(this, name));
      }
      playlist.id = path;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.trackFiles = files;
      playlist.trackTitles = titles;
      playlist.trackDescriptions = descriptions;
      playlist.trackTypes = types;
      try {
        // Stops between entries once cancelled; a null files array builds an empty playlist.
        for (int i = 0; (files != null) && (i < files.length) && (!isCancelled()); i++)
        {
          TrackType type = TrackType.parse(types[i]);
          if (type == TrackType.PODCAST) {
            // The podcast entry's own title and description are not used: the feed supplies the
            // items and overwrites header fields such as title, description and author.
            readFeed(playlist, files[i]);
          } else {
            playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
          }
        }
      } catch (IOException | XmlPullParserException e) {
        // A read or parse error in any feed discards the whole playlist, including the items
        // already added.
        e.printStackTrace();
        finish(PlaylistLoader.LoaderState.FAILED);
        return null;
      }
      // This runs before any index is made current, so shuffle() only reorders the items.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      finish(PlaylistLoader.LoaderState.DONE);
      // A cancel that arrives after finish() still drops the built playlist.
      return isCancelled() ? null : playlist;
    }
    
    private void readFeed(Playlist playlist, String feedUrl) throws IOException, XmlPullParserException
    {
      // Blocks on the network on the calling thread; Android refuses network access on the main
      // thread, so build() belongs on a worker thread.
      HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
      try {
        // Any status other than 200 aborts the whole build through the IOException.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
        }
        // Namespaces are processed, so itunes:author is named "author".
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding makes the parser detect the encoding from the stream itself.
        parser.setInput(connection.getInputStream(), null);
        AudioItem item = null;
        // Reads until the end of the document or a cancel; if the loop stops early, an item still
        // being built is never added.
        for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && (!isCancelled()); event = parser.next())
        {
          String name = parser.getName();
          // An item is completed on its end tag, which is checked before the start-tag filter
          // below; an item without an enclosure url is dropped.
          if ((event == XmlPullParser.END_TAG) && ("item".equals(name)))
          {
            if (item.uri != null) {
              playlist.items.add(item);
            }
            item = null;
          }
          if (event != XmlPullParser.START_TAG) {
            continue;
          }
          if ("item".equals(name)) {
            // A url track whose title, description and uri are filled from its child elements.
            item = new AudioItem(null, null, null, TrackType.URL);
          } else if ((item != null) && (parser.getDepth() == 4))
          {
            // rss > channel > item > field
            if ("enclosure".equals(name)) {
              // If an item has several enclosures, the last one read wins.
              item.uri = parser.getAttributeValue(null, "url");
            } else if (("title".equals(name)) || ("description".equals(name))) {
              // setField writes the AudioItem field with the tag's name, so a title or description
              // tag maps straight onto that field; nextText leaves the parser on the end tag.
              setField(item, name, parser.nextText().trim());
            }
          }
          else if ((item == null) && (parser.getDepth() == 3))
          {
            // rss > channel > field
            if (("category".equals(name)) && (parser.getAttributeValue(null, "text") != null)) {
              // An itunes:category carries its name in the text attribute; a plain category has no
              // such attribute, falls to the next branch and takes its text content.
              playlist.category = parser.getAttributeValue(null, "text");
            } else if (("title".equals(name)) || ("description".equals(name)) || ("language".equals(name)) || ("category".equals(name))) {
              setField(playlist, name, parser.nextText().trim());
            } else if ("author".equals(name)) {
              playlist.author = parser.nextText().trim();
            } else if (("image".equals(name)) && (parser.getAttributeValue(null, "href") != null)) {
              // An itunes:image gives its link in href; a plain RSS image has none and is read
              // from its url child in the branch below, and whichever comes later sets imageUrl.
              playlist.imageUrl = parser.getAttributeValue(null, "href");
            }
          }
          else if ((item == null) && (parser.getDepth() == 4) && ("url".equals(name))) {
            // rss > channel > image > url
            playlist.imageUrl = parser.nextText().trim();
          }
        }
      } finally {
        // Runs on every exit, including a parse error, an HTTP failure or a cancel.
        connection.disconnect();
      }
    }
    
    /**
     * A cancel always wins: once CANCELLED is set, DONE or FAILED is not written.
     */
    private void finish(PlaylistLoader.LoaderState end)
    {
      if (!isCancelled()) {
        state = end;
      }
    }
    
    /**
     * May be called from any thread; build() notices it between entries and between feed events,
     * and then returns null.
     */
    public void cancel()
    {
      state = PlaylistLoader.LoaderState.CANCELLED;
    }
    
    public boolean isCancelled()
    {
      return state == PlaylistLoader.LoaderState.CANCELLED;
    }
    
    public boolean isRunning()
    {
      return state == PlaylistLoader.LoaderState.RUNNING;
    }
    
    public boolean isPending()
    {
      return state == PlaylistLoader.LoaderState.PENDING;
    }
  }
  
  /**
   * Writes a playlist to an app-private JSON file and reads one back: open() reads the file and
   * its timestamp (the time it was saved), getPlaylist() hands over what was read.
   */
  public static class PlaylistLoader
  {
    /**
     * PENDING until a job starts, RUNNING during it, then DONE or FAILED; once CANCELLED is
     * written, finish() never replaces it.
     */
    public enum LoaderState
    {
      PENDING, RUNNING, DONE, FAILED, CANCELLED
    }
    
    /**
     * Written as CANCELLED from the main thread while open or save runs on a worker thread.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /**
     * When the file read by open() was saved, in ms since the epoch.
     */
    public long timestamp;
    /**
     * Set by the constructor for save(), or by open(); open() leaves it null when the file does
     * not hold a playlist.
     */
    private Playlist playlist;
    
    public PlaylistLoader()
    {
    }
    
    /**
     * Used for saving; a later open() on this loader replaces the playlist.
     */
    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }
    
    /**
     * Throws FileNotFoundException when there is no such file and IOException when it cannot be
     * read; a file that is no playlist leaves hasFailed() true.
     */
    public void open(Context context, String filename) throws IOException
    {
      // A loader cancelled beforehand returns without reading and without throwing.
      if (isCancelled()) {
        return;
      }
      state = LoaderState.RUNNING;
      try {
        // Opens the app's private file of that name, as written by save().
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[8192];
          // Reads in 8 KB chunks and checks for a cancel between them; a cancelled read closes the
          // stream, returns below and parses nothing.
          for (int n = in.read(buffer); (n != -1) && (!isCancelled()); n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
          }
        } finally {
          in.close();
        }
        if (isCancelled()) {
          return;
        }
        // Decoded as UTF-8, the same encoding save() writes.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        playlist = fromJson(json);
        // A file without a timestamp throws JSONException even after fromJson succeeded, so it
        // fails like a file that is no playlist and its playlist is dropped.
        timestamp = json.getLong("timestamp");
        finish(LoaderState.DONE);
      } catch (JSONException | IllegalArgumentException e) {
        playlist = null;
        finish(LoaderState.FAILED);
      } catch (IOException e) {
        finish(LoaderState.FAILED);
        throw e;
      }
    }
    
    /**
     * The playlist read by open(), or null when nothing was read.
     */
    public Playlist getPlaylist(Context context)
    {
      // The context is not used; a cancelled or failed load gives null even when a playlist was
      // parsed.
      return state == LoaderState.DONE ? playlist : null;
    }
    
    /**
     * Writes the playlist given to the constructor, stamped with the current time.
     */
    public void save(Context context, String filename) throws IOException
    {
      if (isCancelled()) {
        return;
      }
      state = LoaderState.RUNNING;
      try {
        // The JSON is built before the file is opened, so a JSONException leaves any existing file
        // as it was.
        byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(bytes);
        } finally {
          out.close();
        }
        finish(LoaderState.DONE);
      } catch (JSONException e) {
        finish(LoaderState.FAILED);
        // Wrapped so that callers handle only IOException.
        throw new IOException(e);
      } catch (IOException e) {
        finish(LoaderState.FAILED);
        throw e;
      }
    }
    
    private void finish(LoaderState end)
    {
      if (!isCancelled()) {
        state = end;
      }
    }
    
    public boolean hasFailed()
    {
      return state == LoaderState.FAILED;
    }
    
    public boolean isCancelled()
    {
      return state == LoaderState.CANCELLED;
    }
    
    public boolean isRunning()
    {
      return state == LoaderState.RUNNING;
    }
    
    public boolean isPending()
    {
      return state == LoaderState.PENDING;
    }
    
    /**
     * The AudioItem String fields saved per item; type is saved on its own by enum name because it
     * is not a String.
     */
    private static final String[] ITEM_FIELDS = { "title", "description", "uri", "artist", "album", "year" };
    
    private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
    {
      JSONObject json = new JSONObject();
      // open() requires this key and exposes its value as timestamp.
      json.put("timestamp", timestamp);
      json.put("id", playlist.id);
      json.put("folder", playlist.folder);
      // Modes and types are stored by enum name, so a renamed constant makes an existing file fail
      // in fromJson with IllegalArgumentException.
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("repeatMode", playlist.repeatMode.name());
      // Saved as is, even -1; fromJson falls back to -1 when the key is absent.
      json.put("currentIndex", playlist.currentIndex);
      for (String name : HEADER_FIELDS) {
        // JSONObject.put with a null value removes the key, so null fields are simply absent, and
        // string() reads them back as null.
        json.put(name, getField(playlist, name));
      }
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items)
      {
        JSONObject itemJson = new JSONObject();
        for (String name : ITEM_FIELDS) {
          itemJson.put(name, getField(item, name));
        }
        itemJson.put("type", item.type.name());
        items.put(itemJson);
      }
      json.put("items", items);
      return json;
    }
    
    private static Playlist fromJson(JSONObject json) throws JSONException
    {
      Playlist playlist = new Playlist();
      // id and folder are not in HEADER_FIELDS, so they are read on their own.
      playlist.id = string(json, "id");
      playlist.folder = string(json, "folder");
      // getString throws when a mode is missing, which fails the whole load.
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      for (String name : HEADER_FIELDS) {
        setField(playlist, name, string(json, name));
      }
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++)
      {
        JSONObject itemJson = items.getJSONObject(i);
        // The item starts empty apart from its type, and each saved String field is then written
        // by name.
        AudioItem item = new AudioItem(null, null, null, TrackType.valueOf(itemJson.getString("type")));
        for (String name : ITEM_FIELDS) {
          setField(item, name, string(itemJson, name));
        }
        playlist.items.add(item);
      }
      // Not checked against the item count, which is why readers go through isValidIndex; an
      // absent key means no current item.
      playlist.currentIndex = json.optInt("currentIndex", -1);
      return playlist;
    }
    
    private static String string(JSONObject json, String name)
    {
      // A missing key and an explicit JSON null both give null, because isNull is true for both;
      // other values come back in their string form.
      return json.isNull(name) ? null : json.optString(name);
    }
  }
}
