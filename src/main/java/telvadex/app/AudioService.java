/*
 * Every player change runs on the main thread: start commands and binder calls arrive there, and
 * the handler on the main looper carries both the per-second position broadcasts and playlist
 * hand-overs from the managers' worker threads. A PLAY either plays from the held playlist or,
 * when it names another playlist, fires that playlist's load intent and waits in awaitedPlaylistId
 * until onPlaylistLoaded brings it. playTrack always replaces the MediaPlayer and prepares it
 * asynchronously, onPrepared starts it, completion advances through Playlist.next, and errors stop
 * playback and broadcast a message. State is mirrored into the held Playlist's playerState so
 * screens sharing that object can read it directly.
 */
package telvadex.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the held playlist with a MediaPlayer. Screens bind it (START or PLAY intent) to read its
 * state and hand it their playlist, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions. Bundled file tracks are read from the assets under playlist.folder; url and live tracks
 * from their URL, or from the shared audio cache's copy when it holds one. Every change is told
 * through local broadcasts under "telvadex.app.broadcast.".
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  /**
   * What the player is doing; copied into Playlist.playerState.
   */
  public enum PlaybackState
  {
    /**
     * Sent by name() in STATE_CHANGED, so receivers compare names; renaming a constant changes
     * what they get.
     */
    Stopped, Preparing, Playing, Paused
  }
  
  /**
   * Used only to permit binding; onStartCommand ignores it.
   */
  static final String ACTION_START = "telvadex.app.audio.action.START";
  static final String ACTION_PLAY = "telvadex.app.audio.action.PLAY";
  static final String ACTION_PAUSE = "telvadex.app.audio.action.PAUSE";
  static final String ACTION_STOP = "telvadex.app.audio.action.STOP";
  static final String ACTION_NEXT = "telvadex.app.audio.action.NEXT";
  static final String ACTION_PREVIOUS = "telvadex.app.audio.action.PREVIOUS";
  static final String EXTRA_TRACK_INDEX = "telvadex.app.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "telvadex.app.extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = "telvadex.app.extra.PLAYLIST_ID";
  static final String EXTRA_TITLE = "telvadex.app.extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "telvadex.app.extra.PLAYLIST_LOAD_INTENT";
  static final String BROADCAST_STATE_CHANGED = "telvadex.app.broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "telvadex.app.broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "telvadex.app.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "telvadex.app.broadcast.ERROR";
  static final String EXTRA_STATE = "telvadex.app.extra.STATE";
  static final String EXTRA_SEEK_POSITION = "telvadex.app.extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = "telvadex.app.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = "telvadex.app.extra.ERROR_MESSAGE";
  /**
   * The screens' shared cache file, whose map tells which remote tracks have a local copy.
   */
  static final String CACHE_FILENAME = "audio_cache.dat";
  private static final long POSITION_INTERVAL_MS = 1000;
  
  /**
   * The running instance, for the static callbacks of the playlist managers.
   */
  private static volatile AudioService instance;
  
  /**
   * Where the next prepared track starts, in ms; screens reset it to 0.
   */
  public int startPosition;
  /**
   * The main looper is named so posts from worker threads run on the same thread as the rest of
   * the player code.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  /**
   * True from onPrepared until releasePlayer; getDuration, getCurrentPosition and seekTo check it
   * because a MediaPlayer that is not prepared rejects those calls.
   */
  private boolean prepared;
  private Playlist playlist;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  private boolean streaming;
  /**
   * Set by a pause: a PLAY of the paused track resumes it instead of starting it again.
   */
  private boolean autoResume;
  private String nowPlayingText;
  /**
   * Kept from the last PLAY that carried the extra and echoed in every STATE_CHANGED.
   */
  private int playerType;
  /**
   * Used only while no playlist is held; otherwise the playlist's own repeatMode wins.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  /**
   * The id of the playlist a PLAY waits for (its load intent was sent), and the track to play then.
   */
  private String awaitedPlaylistId;
  private int awaitedIndex;
  
  private final Runnable positionUpdate = new Runnable()
  {
    public void run()
    {
      // The chain ends on its own: once state leaves Playing, the next run neither broadcasts nor
      // reposts.
      if (isPlaying())
      {
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        send(intent);
        handler.postDelayed(this, POSITION_INTERVAL_MS);
      }
    }
  };
  
  /**
   * Called by a playlist manager's worker thread with a playlist it has just read. A PLAY waiting
   * for that playlist takes it and plays its track.
   */
  public static void onPlaylistLoaded(final Playlist loaded)
  {
    // The volatile field is read once, so a concurrent onDestroy cannot turn it null between the
    // test and the post.
    final AudioService service = instance;
    // A load that finishes while no service exists is dropped.
    if ((service != null) && (loaded != null)) {
      service.handler.post(new Runnable()
      {
        public void run()
        {
          service.takeLoadedPlaylist(loaded);
        }
      });
    }
  }
  
  /**
   * Called by a playlist manager's worker thread with the playlist it has just expanded (the one
   * before expansion). The service plays on from what it holds; the screen hands the expanded
   * playlist over with setPlaylist.
   */
  public static void onPlaylistExpanded(Playlist base)
  {
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    nowPlayingText = getString(R.string.no_track);
    instance = this;
  }
  
  @Override
  public void onDestroy()
  {
    // Cleared only when it still points to this instance.
    if (instance == this) {
      instance = null;
    }
    // A null token removes every pending callback, including positionUpdate and playlist
    // hand-overs not yet run.
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    super.onDestroy();
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    String action = intent.getAction();
    // Any other action gets null, so a bind with it receives no binder.
    if ((ACTION_START.equals(action)) || (ACTION_PLAY.equals(action))) {
      return new ServiceBinder<AudioService>(this);
    }
    return null;
  }
  
  /**
   * Returning true makes the system call onRebind for later binds instead of onBind.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      handlePlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      if ((playlist != null) && (playlist.next(Playlist.AdvanceReason.MANUAL))) {
        playTrack(playlist.getCurrentIndex());
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      if ((playlist != null) && (playlist.previous())) {
        playTrack(playlist.getCurrentIndex());
      }
    }
    // START_NOT_STICKY: a killed service is not recreated unless start intents are still pending.
    return START_NOT_STICKY;
  }
  
  private void handlePlay(Intent intent)
  {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
    // An absent extra keeps the previous value.
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // Without a playlist id the held playlist is played as is.
    if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.id))))
    {
      // No longer holding that playlist: have its manager load it, and play once it is handed over.
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent != null)
      {
        try {
          // The hand-over is posted to the main thread, so it is compared with these fields only
          // after this method has returned.
          awaitedPlaylistId = playlistId;
          awaitedIndex = index;
          loadIntent.send();
          String title = intent.getStringExtra(EXTRA_TITLE);
          if (title != null) {
            // Shown at once, while the playlist is still loading.
            setNowPlayingText(title);
          }
          return;
        } catch (PendingIntent.CanceledException e) {
          // A cancelled intent clears the wait and falls through to the error.
          awaitedPlaylistId = null;
        }
      }
      sendError(getString(R.string.error_no_playlist));
      return;
    }
    play(index);
  }
  
  private void takeLoadedPlaylist(Playlist loaded)
  {
    // A loaded playlist with another id, or one arriving when no PLAY waits, is ignored and the
    // held playlist stays.
    if ((awaitedPlaylistId != null) && (awaitedPlaylistId.equals(loaded.id)))
    {
      awaitedPlaylistId = null;
      setPlaylist(loaded);
      play(awaitedIndex);
    }
  }
  
  /**
   * Plays the track at index; -1 (no current track) means the first. A paused track is resumed.
   */
  private void play(int index)
  {
    if ((playlist == null) || (playlist.size() == 0))
    {
      sendError(getString(R.string.error_no_playlist));
      return;
    }
    // So -1 from a playlist with no current track plays track 0.
    if (index < 0) {
      index = 0;
    }
    if (!playlist.isValidIndex(index))
    {
      sendError(getString(R.string.error_could_not_get_selected_item));
      return;
    }
    // Example: pausing track 3 and then sending PLAY for 3 resumes where it paused; PLAY for 4, or
    // for 3 after setAutoResume(false) or a stop, loads the track afresh through playTrack.
    if ((state == PlaybackState.Paused) && (autoResume) && (prepared) && (AudioItem.areSame(playlist.getItem(index), currentItem)))
    {
      playlist.setCurrentIndex(index);
      startPlayer();
      return;
    }
    playTrack(index);
  }
  
  /**
   * Loads the track at index into a new player and prepares it; onPrepared starts it.
   */
  private void playTrack(int index)
  {
    // The old player is released first, which also stops the position chain and clears prepared
    // and streaming.
    releasePlayer();
    autoResume = false;
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try
    {
      streaming = false;
      if (currentItem.isAsset())
      {
        String folder = playlist.folder;
        // For example folder "pl" and uri "a.mp3" give "pl/a.mp3"; a null or empty folder gives
        // "a.mp3".
        String path = (folder == null) || (folder.length() == 0) ? currentItem.uri : folder + "/" + currentItem.uri;
        // openFd throws an IOException for a missing asset or one stored compressed in the APK,
        // which the catch below turns into fail.
        AssetFileDescriptor fd = getAssets().openFd(path);
        try {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
          // setDataSource with a FileDescriptor leaves closing to the caller, and the descriptor
          // may be closed once it returns.
          fd.close();
        }
      }
      else
      {
        String cached = cachedPath(currentItem);
        // Only a track with no usable cached copy counts as streaming.
        streaming = cached == null;
        player.setDataSource(streaming ? currentItem.uri : cached);
      }
      // Listeners hear of the new track, its title and Preparing before preparation starts;
      // onPrepared follows later on the main looper.
      send(broadcastIntent(BROADCAST_TRACK_CHANGED));
      setNowPlayingText(titleOf(currentItem));
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      // RuntimeException covers the state and argument errors setDataSource can throw; fail stops
      // playback and broadcasts the message.
      fail(e.toString());
    }
  }
  
  /**
   * The local copy of a remote track in the shared audio cache, or null.
   */
  private static String cachedPath(AudioItem item)
  {
    AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
    if ((map == null) || (item.uri == null) || (!map.isCached(item.uri))) {
      return null;
    }
    String path = map.getPath(item.uri);
    // A record marked cached whose file was deleted from storage gives null, so the track streams
    // from its URL.
    return (path.length() > 0) && (new File(path).isFile()) ? path : null;
  }
  
  private String titleOf(AudioItem item)
  {
    // A null or empty title shows the uri instead.
    return (item.title != null) && (item.title.length() > 0) ? item.title : item.uri;
  }
  
  public void onPrepared(MediaPlayer mp)
  {
    // Ignores a callback from a player that has since been released and replaced.
    if (mp != player) {
      return;
    }
    prepared = true;
    // The seek comes before start so playback begins at that point.
    if (startPosition > 0) {
      player.seekTo(startPosition);
    }
    startPlayer();
  }
  
  private void startPlayer()
  {
    player.start();
    setState(PlaybackState.Playing);
    // Removing first keeps a single position chain; the post sends the first position at once.
    handler.removeCallbacks(positionUpdate);
    handler.post(positionUpdate);
  }
  
  public void onCompletion(MediaPlayer mp)
  {
    // When next declines to move, playback stops and the text returns to no_track.
    if ((playlist != null) && (playlist.next(Playlist.AdvanceReason.COMPLETED))) {
      playTrack(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }
  
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    // Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
    fail("MediaPlayer error " + what + " (" + extra + ")");
    return true;
  }
  
  private void fail(String detail)
  {
    // Taken before stop, which clears currentItem.
    String title = currentItem != null ? titleOf(currentItem) : "";
    stop();
    sendError(getString(R.string.error_cannot_play, title, detail));
  }
  
  private void pause()
  {
    // A track still preparing is not paused.
    if (isPlaying())
    {
      player.pause();
      autoResume = true;
      setState(PlaybackState.Paused);
    }
  }
  
  private void stop()
  {
    releasePlayer();
    autoResume = false;
    currentItem = null;
    setState(PlaybackState.Stopped);
    setNowPlayingText(getString(R.string.no_track));
  }
  
  private void releasePlayer()
  {
    handler.removeCallbacks(positionUpdate);
    if (player != null)
    {
      player.release();
      player = null;
    }
    prepared = false;
    streaming = false;
  }
  
  private void setState(PlaybackState newState)
  {
    state = newState;
    if (playlist != null) {
      // Mirrored so screens holding the same Playlist object read the state without waiting for a
      // broadcast.
      playlist.playerState = newState;
    }
    Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    send(intent);
  }
  
  private void setNowPlayingText(String text)
  {
    nowPlayingText = text;
    Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
    send(intent);
  }
  
  private void sendError(String message)
  {
    Intent intent = broadcastIntent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    send(intent);
  }
  
  private static Intent broadcastIntent(String action)
  {
    Intent intent = new Intent(action);
    // Every category of an intent must appear in a receiver's filter, so receivers must list
    // DEFAULT in theirs.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
  
  private void send(Intent intent)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
  
  public Playlist getPlaylist()
  {
    return playlist;
  }
  
  /**
   * Keeps the screen's playlist object itself, so both share its index and modes; null is allowed.
   */
  public void setPlaylist(Playlist newPlaylist)
  {
    playlist = newPlaylist;
    if (playlist != null) {
      // The new playlist takes the current state at once, before any further change.
      playlist.playerState = state;
    }
  }
  
  public AudioItem getCurrentItem()
  {
    return currentItem;
  }
  
  public PlaybackState getPlaybackState()
  {
    return state;
  }
  
  /**
   * The current track's title, or the no_track text when nothing is loaded.
   */
  public String getNowPlayingText()
  {
    return nowPlayingText;
  }
  
  /**
   * A track is loaded: playing or paused.
   */
  public boolean isPrepared()
  {
    return prepared;
  }
  
  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }
  
  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }
  
  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }
  
  /**
   * The current track is read from the network rather than from a bundled or cached file.
   */
  public boolean isStreaming()
  {
    return streaming;
  }
  
  /**
   * In ms; -1 when unknown.
   */
  public int getDuration()
  {
    return prepared ? player.getDuration() : -1;
  }
  
  /**
   * In ms; -1 when no track is loaded.
   */
  public int getCurrentPosition()
  {
    return prepared ? player.getCurrentPosition() : -1;
  }
  
  public void seekTo(int position)
  {
    // Ignored before preparation; startPosition sets where a track begins instead.
    if (prepared) {
      player.seekTo(position);
    }
  }
  
  /**
   * false makes the next PLAY of a paused track start it again instead of resuming it.
   */
  public void setAutoResume(boolean resume)
  {
    autoResume = resume;
  }
  
  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }
  
  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }
  
  public Playlist.ShuffleMode getShuffleMode()
  {
    // SEQUENTIAL is reported while no playlist is held.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }
  
  public String getPlayAction()
  {
    return ACTION_PLAY;
  }
  
  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }
  
  public String getStopAction()
  {
    return ACTION_STOP;
  }
  
  public String getNextAction()
  {
    return ACTION_NEXT;
  }
  
  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }
}
