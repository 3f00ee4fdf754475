package telvadex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * caught in onStartCommand on the main thread so it can reach a job already running. Each status
 * is stored in SharedPreferences so other components can poll it through the static readers.
 */
public class Audio62399_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives this service instance; it is replaced only after a successful load or
   * expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio62399_PlaylistManager()
  {
    super("Audio62399_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("telvadex.app.Audio62399.PlaylistManager.action.LOAD", null, paramContext, Audio62399_PlaylistManager.class);
    localIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 accepts a file of any age; an intent without this extra gets 86400000 ms (24
    // h) in onHandleIntent.
    localIntent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  public static String getActionPrefix()
  {
    return "telvadex.app.Audio62399.PlaylistManager.";
  }
  
  /**
   * Returns null on cancel, loader failure, stale file or I/O error. The cancel path leaves the
   * status unchanged, so the caller checks cancellation itself.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before reading, so read time does not count toward the age.
        long l1 = System.currentTimeMillis();
        loader.open(this, paramString);
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return localPlaylist;
        }
        // Reject playlists older than the allowed age (a non-positive age accepts any)
        long l2 = l1 - loader.timestamp;
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN until some status has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("telvadex.app.Audio62399.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers tell the kind of error apart by this status, so setStatus must run before this
    // call.
    localIntent.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcaster.sendBroadcast(localIntent);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
   * broadcast, as does an IOException while writing.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", paramString);
        broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("telvadex.app.Audio62399.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit() writes synchronously, so a readStatus right after this call sees the new value.
        localEditor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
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
    // A loader is not cancelled while the status is SAVING, so a write in progress is left to
    // complete.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("telvadex.app.Audio62399.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str6 = paramIntent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str6 == null) || ("".equals(str6)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str6, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str6, l);
      // Cancellation wins over any result, including a playlist that did load.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str6, null);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Set before the broadcast so receivers calling getCurrentPlaylist get the new playlist.
        currentPlaylist = localPlaylist;
        localIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", str6);
        localIntent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        broadcaster.sendBroadcast(localIntent);
        return;
      }
      Intent localIntent2 = new Intent();
      localIntent2.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent2.addCategory("android.intent.category.DEFAULT");
      // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
      localIntent2.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
      localIntent2.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", str6);
      broadcaster.sendBroadcast(localIntent2);
      return;
    }
    if ("telvadex.app.Audio62399.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Kept so error broadcasts name the playlist being expanded.
      String str2 = localPlaylist1.id;
      // All four resource ids must be given; the default 0 is not a valid id and getStringArray
      // would throw Resources.NotFoundException.
      int i = paramIntent.getIntExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str3 = paramIntent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
      boolean bool1 = false;
      // A null file name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
      if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        bool1 = true;
      }
      Playlist localPlaylist2 = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
          if (expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.PlaylistExpander localPlaylistExpander2 = expander;
            localPlaylistExpander2.description = localPlaylist1.description;
            localPlaylistExpander2.baseUrl = localPlaylist1.baseUrl;
            localPlaylistExpander2.author = localPlaylist1.author;
            String str4 = localPlaylist1.imageUrl;
            localPlaylistExpander2.imageUrl = str4;
            localPlaylist2 = localPlaylistExpander2.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // A cancel arriving during build discards the expanded playlist.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str2);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist1);
        Intent localIntent3 = new Intent();
        localIntent3.setAction("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // Replaced before the broadcast so receivers see the expanded playlist.
        currentPlaylist = localPlaylist2;
        localIntent3.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
        broadcaster.sendBroadcast(localIntent3);
        // The save runs after PLAYLIST_EXPANDED is sent, so receivers get the expand result first
        // and the save outcome second.
        if (bool1) {
          savePlaylist(localPlaylist2, str3);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str2);
      }
      return;
    }
    if ("telvadex.app.Audio62399.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      String str7 = paramIntent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
      // With no current playlist this ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, str7);
    }
    // The cancel action is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread, so the flags are set while a worker job may still be running.
    if ((paramIntent != null) && ("telvadex.app.Audio62399.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    // The CANCEL intent is still queued to onHandleIntent, which matches no branch for it and does
    // nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
