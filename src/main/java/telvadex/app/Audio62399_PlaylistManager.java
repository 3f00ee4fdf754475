/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intents, while a CANCEL intent is caught earlier in onStartCommand on the main thread.
 * Each step records its progress through setStatus, which also writes it to private
 * SharedPreferences so that the static helpers (readStatus, isExpanding and the rest) can query it
 * from any Context. A loaded or expanded playlist is kept in the static currentPlaylist, and
 * EXPAND and SAVE work on that value, so a LOAD or setCurrentPlaylist must come first. Outcomes go
 * out as local broadcasts through the broadcaster that onCreate sets up.
 */
package telvadex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio62399_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is visible to the static getter and
   * setter; it is assigned after a successful load or expand, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Set to true by onStartCommand on the main thread and read by onHandleIntent on the worker
   * thread, so volatile gives visibility; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status passed to setStatus; the STATUS extra of the error and
   * not-loaded broadcasts is read from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio62399_PlaylistManager()
  {
    super("Audio62399_PlaylistManager");
  }
  
  /**
   * The max age of 0 makes loadPlaylist skip its age check, so a load started through this factory
   * accepts a file of any age; an intent without the extra falls back to one day in
   * onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("telvadex.app.Audio62399.PlaylistManager.action.LOAD", null, context, Audio62399_PlaylistManager.class);
    intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "telvadex.app.Audio62399.PlaylistManager.";
  }
  
  /**
   * Returns null on cancel, loader failure, stale file or I/O error. The cancel path leaves the
   * status unchanged, so the caller checks cancellation itself.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        loader.open(this, fileName);
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Reject playlists older than the allowed age (a non-positive age accepts any)
        long age = now - loader.timestamp;
        // Example: with the default of 86,400,000 ms, a file written 90,000,000 ms before now is
        // STALE; a timestamp later than now gives a negative age and is also STALE.
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored enum name
   * back into a value with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("telvadex.app.Audio62399.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * The current status is attached so that receivers can tell which failure happened; the file
   * name and playlist id extras are left out when they are null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
   * error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit() writes synchronously, so once this returns, readStatus in another component already
   * sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("telvadex.app.Audio62399.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    if ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    if ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is cancelled only while it is running or pending, and never while the status is
    // SAVING, so a save in progress is left to finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("telvadex.app.Audio62399.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored first; if loadPlaylist returns null because of a cancel, it leaves this
      // status in place until the cancellation check below replaces it.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
      long maxAgeMillisecs = intent.getLongExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
      // Any of the three cancel signals wins over the load result and stores CANCELLED_LOADING,
      // even when loadPlaylist returned a playlist.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The static field is set before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets the new playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
      broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("telvadex.app.Audio62399.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs a playlist already held from a load or from setCurrentPlaylist; without
      // one it reports ERROR_EXPANDING.
      Playlist playlistToExpand = currentPlaylist;
      if (playlistToExpand == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlistToExpand.id;
      int filesResId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // "".equals(null) is false, so a missing file name still turns this flag on; savePlaylist
      // then rejects the null name and reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.description = playlistToExpand.description;
            expander.baseUrl = playlistToExpand.baseUrl;
            expander.author = playlistToExpand.author;
            expander.imageUrl = playlistToExpand.imageUrl;
            // The four string arrays come from the resource ids in the intent and are handed to
            // the expander together with metadata copied from the current playlist.
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told with the playlist as it was before expansion, because
        // currentPlaylist is replaced only a few lines below.
        AudioService.onPlaylistExpanded(playlistToExpand);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcaster.sendBroadcast(expandedIntent);
        // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers first see EXPANDED and
        // then SAVING followed by SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("telvadex.app.Audio62399.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again only when its inputs are valid; this line makes sure SAVING
      // is stored even when they are not.
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, fileName);
    }
    // The cancel action is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here because onStartCommand runs on the main thread, and the work queue
    // could otherwise keep it waiting behind the intent it is meant to cancel; it raises the flag,
    // cancels the active loader and expander, and asks the service to stop.
    if ((intent != null) && ("telvadex.app.Audio62399.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // Every intent, CANCEL included, is still passed to the superclass, which queues it for
    // onHandleIntent; no branch there matches CANCEL, so it is ignored at that point.
    return super.onStartCommand(intent, flags, startId);
  }
}
