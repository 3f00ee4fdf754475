/*
 * Runs a playlist screen that lists tracks in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for downloaded copies, and mirrors the playback service's local
 * broadcasts in the title, seek bar, time labels and play/pause buttons. The list is either built
 * in onCreate from four parallel resource arrays or, when those arrays make it expandable,
 * obtained from Audio62399_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the
 * playlist field and pass it to the service through syncServicePlaylist. Shuffle and repeat
 * choices live in a named SharedPreferences file and are written onto both the local and the
 * service playlist, while the list scroll position goes into the activity's own preferences.
 * Services are bound and receivers registered in onStart and released in onStop, and the row
 * context menu leads to a track info dialog, sharing, ringtone setting behind permission prompts,
 * and cache download, play, pause, stop, reset and delete actions.
 */
package telvadex.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, track click listener and context menu listener:
 * refreshPlaylistView hands this activity to the PlaylistAdapter for those roles, so row taps
 * arrive in onTrackSelected and row menus are built in onCreateTrackMenu.
 */
public class Audio62399 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Last text passed to setTitle, kept even when the title view cannot be found. Several
     * branches compare it with the R.string.no_track text to tell a real track title from the idle
     * message; it is saved under "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and are unregistered and set back to null in onStop, so each one is registered at most once
     * per start.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers receivers with it and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created each time the cache service connects; onStop cancels it, and its
     * background thread reads this activity's playlist and both service references.
     */
    private CacheSyncTask infoTask;

    /**
     * The list shown by the adapter. It is replaced by the manager's LOADED and EXPANDED
     * broadcasts, by onServiceConnected when the service already holds a matching list, or built
     * directly in onCreate for non-expandable playlists; it stays null until one of these happens.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set when the playback connection reports in; bindRequested is set before
     * bindService so that onStart does not bind a second time while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the cache connection reports in and cleared by onServiceDisconnected or by onStop
     * after unbindService.
     */
    private boolean cacheBound;

    /**
     * Assigned in onCreate; many methods call recyclerView.getAdapter() without a null check, so
     * they must only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Flipped on each titleBlinker tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; dialog changes from task callbacks are routed through it.
     */
    private final Handler handler = new Handler();

    /**
     * Colour filter for active controls and text; applyColorTheme replaces it from the toolbar
     * theme or from the swatch text colour.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Colour for shuffle and repeat indicators when their mode is off; applyColorTheme derives it
     * from tintColor through the toolbar theme.
     */
    private int inactiveTint = 0xdfffffff;
    /**
     * Pending ringtone request: the code is one of the REQUEST_SET_* constants and the target is a
     * playlist position. -1 in either means nothing pending, and every prompt outcome other than a
     * grant resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTarget = -1;
    private Toast toast = null;
    /**
     * Whether the resource arrays describe a playlist the manager must expand; it decides between
     * loading a saved file and building the list in place, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh entry and leaves refreshItem null.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean progressStarted;
    private boolean showShareAction = true;
    private MenuItem refreshItem;

    /**
     * Requests playing track 0 once the service and playlist are both available; onCreate sets it
     * false and the service connection and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Gates both the context menu entries added in onCreateTrackMenu and the matching branches of
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Display rotation recorded in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * File name the playlist manager uses when loading, saving and expanding this activity's
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio62399_playlist.json";

    /**
     * Cache record file that the cache service is pointed at as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Leading segment of the expander path built in queuePlaylistExpand.
     */
    private static final String MANAGER_PREFIX = "Audio62399";
    /**
     * Four parallel resource arrays, indexed by track, that describe the playlist; they are read
     * directly in onCreate for a plain list and sent as ids to the manager for expansion.
     */
    private static final int TRACK_FILES_RESOURCE_ID =
            R.array.Audio62399_track_files;
    private static final int TRACK_TYPES_RESOURCE_ID =
            R.array.Audio62399_track_types;
    private static final int TRACK_TITLES_RESOURCE_ID =
            R.array.Audio62399_track_titles;
    private static final int TRACK_DESCRIPTIONS_RESOURCE_ID =
            R.array.Audio62399_track_descriptions;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker helper =
            new AndromoActivity.ParentChecker();

    /**
     * Runs after the superclass's delayed ad hook and loads the ad into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the playback service's broadcasts to this screen; every action is ignored while the
     * service holds a playlist that isSameAs does not match with this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Without this guard, broadcasts about another screen's playlist would overwrite this
            // screen's title, seek bar and buttons.
            if (!isPlayingCurrent())
                return;

            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("telvadex.app.extra.STATE");

                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a string that names no constant
                // and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting, so the position display is reset to 0 and 0:00 and
                    // the pause button is shown before any position updates arrive.
                    case Preparing: {
                        if (audioService != null)
                            setTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // updateControls re-reads duration and position from the service and restarts
                    // the one-second progress updates while playing.
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    // Pausing makes the current time label blink; Preparing, Playing and Stopped
                    // each call stopTitleBlink so the label ends up visible again.
                    case Paused: {
                        updatePlayButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    }

                    // onStop clears seekBar, so a Stopped broadcast arriving before updateControls
                    // runs again looks the view up here.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // Only a real track title is cleared: if the idle no_track text is showing
                        // it stays, so a stop without a title does not blank the idle message.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Redraws every row so the row for the current track reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String text = intent.getStringExtra(
                        "telvadex.app.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the idle no_track message. A non-empty text is
                // replaced by an empty title while the service is stopped and a real title is
                // showing, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitle(text);
            } else if ("telvadex.app.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitle(message);
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("telvadex.app.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }


    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load falls back to expansion, and errors end the refresh animation when they
     * come from expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if it isn't playing another playlist.
                boolean updateService = true;
                // Evaluated before the playlist field is replaced below, so it compares the
                // service's list with the previous local list: the service is updated only when it
                // is bound and either has no playlist or has one matching the old local list.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                // The modes are read from preferences before the new list is adopted so the user's
                // saved choices override whatever the loaded list carries.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getShuffleMode();

                // The manager publishes its result through this static holder; if it is null the
                // broadcast changes nothing.
                Playlist p = Audio62399_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;

                    // Carries the service's current index and player state into the new list
                    // before it is shown, so the highlighted row stays on the playing track.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted list, including the modes just applied, back through the
                    // manager.
                    savePlaylist();

                    // updateService being true implies audioService is non-null, given the test
                    // above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Repaints the controls against the new list, then resumes the paused-state
                    // blink if the service is paused on this list.
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrent() && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
                return;
            }

            // A failed load falls back to expanding the playlist from the resource arrays, which
            // also starts the refresh animation.
            if ("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                queuePlaylistExpand();
                return;
            }

            // Mirrors the loaded case but skips savePlaylist, since queuePlaylistExpand already
            // asked the manager to save after expanding.
            if ("telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getShuffleMode();

                Playlist p = Audio62399_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // Runs whether or not the manager published a playlist, so the refresh animation
                // ends on every expansion result.
                stopRefreshAnimation();
                return;
            }

            // The status extra names a PlaylistStatus constant; a missing extra is ignored, and
            // valueOf throws for a name that is not a constant.
            if ("telvadex.app.Audio62399.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString =
                        intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING has a visible effect, ending the refresh animation that
                    // queuePlaylistExpand started; load and save errors are absorbed.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Passes newPlaylist to the bound service after copying the service's current track index and
     * playback state into it, so the switch does not lose the playing position. If the service's
     * list is neither identical to the playlist field nor the same as newPlaylist, the method
     * returns without touching the service. Callers assign the playlist field to newPlaylist
     * before calling, so the identity test is usually made against the new list itself. A service
     * with no playlist simply receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact list, the index search is skipped and
                // only the player state is copied.
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                        return;

                    // If the service playlist's current index points at the playing item in the
                    // new playlist too, that same index is reused there; otherwise the item is
                    // searched for by identity, then by URL, and -1 means it was not found.
                    int plTrack = audioPlaylist.getCurrentIndex();
                    // Example: the service is on index 3 and newPlaylist's item 3 is the same
                    // track, so 3 is kept; had the list been reordered, indexOf and then
                    // indexOfUri would look for the track, and a result of -1 leaves newPlaylist's
                    // own index unchanged.
                    if (plTrack == -1 || !newPlaylist.isValidIndex(plTrack) || !AudioItem.areSame(newPlaylist.getItem(plTrack),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            // If there is a track playing or paused,
                            // select it before syncing the playlists.
                            plTrack = newPlaylist.indexOf(nowPlayingItem);

                            // If the current track wasn't found, try its URL.
                            if (plTrack == -1)
                                plTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                        } else {
                            plTrack = -1;
                        }
                    }

                    // An index that is invalid for the new list, including -1, is not applied.
                    if (newPlaylist.isValidIndex(plTrack))
                        newPlaylist.setCurrentIndex(plTrack);
                }
                // Copies Playing, Paused or Stopped from the service so the rows draw the right
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startPosition is reset after every playlist handover, as in the other places that
            // call setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with
     * files on disk and with what the player is doing, returning a Boolean that says whether any
     * record changed; onPostExecute redraws the list in that case. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio62399 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist p = activity.playlist;
            boolean modified = false;

            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false.
            if (p != null && activity.cacheService != null) {

                // Both settings are read once per run rather than per item.
                boolean useStorage = CacheSettings.isCachingAllowed();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing another list, an empty item stands in for the
                    // current track so no item in this list matches it.
                    boolean playerSynced =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = playerSynced ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fileUrl = item.uri;
                        boolean currentTrack = item.isSameAs(currentTrackItem);

                        if (activity.cacheService.isItemKnown(fileUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileUrl);

                            // Remove bad cache status info.
                            if (cacheItem.cached) {
                                // A cached flag survives only when caching is allowed and the file
                                // is on disk; otherwise it is cleared. Example: caching is
                                // switched off, so every flagged item is unflagged even though its
                                // file still exists.
                                if (!(useStorage &&
                                        activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(fileUrl, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useStorage &&
                                        activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(fileUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume when auto download is on, but only for
                            // cacheable items that are not live streams.
                            if (resumeDownloads &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playerSynced ||
                                            !currentTrack)) {
                                activity.cacheService.setItemStatus(
                                        fileUrl, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current track's record follows the live player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change when stopped.
                        if (playerSynced && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(
                                            fileUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(
                                            fileUrl, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(
                                        fileUrl, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run; items unknown to the
                    // cache, or not cached and not DOWNLOADED, are skipped.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fileUrl = item.uri;

                        if (!activity.cacheService.isItemKnown(fileUrl))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getCacheItem(fileUrl);

                        // Remove bad cache status info.
                        if (cacheItem.cached) {
                            if (useStorage &&
                                    activity.isCachedFileAvailable(cacheItem.fileName))
                                continue;

                            activity.cacheService.setItemFlag(fileUrl, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (useStorage &&
                                    activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(fileUrl, true);
                            } else {
                                activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // doInBackground always returns this Boolean, which onPostExecute unboxes.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = ((Boolean) result).booleanValue();

            // Redrawing only on change avoids rebinding every row after each connection.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * turns the name into a path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String localName) {
        return cacheService != null && localName != null && localName.length() > 0 &&
                new File(cacheService.getItemPath(localName)).exists();
    }

    /**
     * Each tick alternates the current time label's visibility; stopTitleBlink halts it and forces
     * the label visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Returning from the system write settings screen: if permission is now granted, the stored
     * ringtone request is replayed; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; a request already cleared by another path is not
                // replayed.
                if (permissionRequestCode != -1 && permissionTarget != -1) {
                    // Retry the ringtone setting
                    // after the user grants the new permission.
                    checkPermissionAndSet(permissionRequestCode, permissionTarget);
                }
            } else {
                permissionRequestCode = -1;
                permissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The request code is the REQUEST_SET_* value passed by checkPermissionAndSet, and it selects
     * the ringtone type; permissionTarget still holds the playlist position. A denial does
     * nothing, and the pending request is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTarget,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTarget,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTarget,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTarget = -1;
    }

    /**
     * Routes the control bar buttons and the two mode indicators by view id; prev and next act on
     * the service only while it holds this list, otherwise they just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    Intent i;
                    // The service gets this list before the play request so that TRACK_INDEX
                    // refers to an index of this list; with no playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("telvadex.app.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    i.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (vId == R.id.prev) {
                // When the service holds this list it moves to the previous track itself;
                // otherwise only the local current index changes and rows are redrawn.
                if (isPlayingCurrent()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.next) {
                // Same as prev, with the local move marked as a manual advance.
                if (isPlayingCurrent()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode also goes to
                // SEQUENTIAL.
                Playlist.ShuffleMode tempShuffleMode = getShuffleMode();
                if (tempShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode tempRepeatMode = getRepeatMode();
                switch (tempRepeatMode) {
                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {

                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Records the text in statusText first, even if the view is missing, then finds the title view
     * lazily since onStop and playTrack drop the cached reference.
     */
    private void setTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Nothing happens until the current time view has been found, because the blinker only toggles
     * that view; setting VISIBLE afterwards ensures a stop mid-blink cannot leave the label
     * hidden.
     */
    void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view is looked up once and reused; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(time);

    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(time);

    }

    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none,
     * and it is reset to -1 once played.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback service connection: stores the service, adopts the service's list when it matches,
     * and plays a pending auto-play track.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is a ServiceBinder whose reference can yield null, which the checks below
            // allow for.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null) {
                if (isPlayingCurrent()) {
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An idle service with no or an empty playlist receives this list, with auto
                // resume switched off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);
                } else {
                    // A matching list on the service replaces the local instance, so both sides
                    // share the same current index and state, and the adapter is pointed at it.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter) adapter).
                                    setPlaylist(audioPlaylist);
                    }
                }

                // An explicit track from the intent wins over the pending default of track 0; each
                // request is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed even when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: points the service at the shared cache file, merges the older
     * per-activity cache file into it, then starts the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile(CACHE_FILENAME);

            cacheService.mergeAndDeleteFile("Audio62399_cache.dat");

            // The sync starts only after the file setup calls return, and the task gets its
            // activity before execute.
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio62399.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Named preferences shared by every screen that opens this name; they hold the repeat and
     * shuffle modes, unlike getPreferences(0) used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("telvadex.app.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when the key is missing. Enum.valueOf
     * never returns null, so the fallback chain below runs only when settings is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.
                    getString(PLAYER_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to the service, the local list, the indicator and stored preferences, then
     * toasts any non-empty message; menu selections pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYER_REPEAT_MODE, mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the final
     * colour filter is inactiveTint for OFF and tintColor for both other modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            if (mode == Playlist.RepeatMode.OFF) {
                v.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
            } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                v.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));

                v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            } else {
                v.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
            }
            if (mode == Playlist.RepeatMode.OFF)
                v.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
            else
                v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; the fallback runs only when
     * settings is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.
                    getString(PLAYER_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * SHUFFLE only recolours the button and keeps its current icon; SEQUENTIAL and any other mode
     * restore the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    b.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    b.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    b.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the local and the service playlist, shuffling each when turning shuffle on,
     * then redraws, updates the indicator, stores the mode and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only if its order differs from the local list.
                // Example: after onServiceConnected both fields point to one object, so it is
                // shuffled once above and hasSameOrder skips a second shuffle.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYER_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * Returns "audio_event": "Audio" lowercased to "audio", then "_event" appended.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";

        eventName = eventName.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with document type "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean ret = false;

        String docType = "material";

        ret = helper.isReachable(this, docType);

        return ret;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * -1 means not yet set; onCreate fills it from AppTitles.getDefaultTitleId. It is passed to
     * AppTitles.getTitle for the share text fallback.
     */
    int themeColor = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62399_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Saves the track info dialog state, its scroll offset and texts, the refresh flags and the
     * status title; onCreate reads these keys back, since onRestoreInstanceState only calls super.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastUrl is written even when null, so a restore reproduces it exactly.
        state.putString("LastBad7Html", lastUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);


        // Keeps a refresh animation requested before the menu existed, so onCreateOptionsMenu can
        // start it after recreation.
        state.putBoolean("StartProgressWhenActionReady", progressStarted);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Scroll offset applied to the info dialog's scroll view in onPrepareDialog; showTrackInfo
     * resets it to 0 for a new track.
     */
    int infoScrollY;

    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info is being fetched; non-null means a request is running or about to start. It
     * is saved as a Parcelable and its presence makes onCreate treat the start as a track info
     * restore.
     */
    AudioItem pendingItem;

    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Read by isNewUrl on the main thread; restored from the saved state in onCreate.
     */
    volatile String lastUrl;

    /**
     * True while the info dialog should be shown; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;


    /**
     * Inflates the options menu, pins share as an always-visible action or removes it, and keeps
     * refresh only when a reload is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If an animation was requested before this item existed, progressStarted is still true
        // and the animation starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the superclass's three-argument overload with the inflater already used.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries always match
     * the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            // A submenu item was found.
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // Check the entry of the current shuffle mode.
                int checkedId = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                subMenuItem = subMenu.findItem(checkedId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            // A submenu item was found.
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // Check the entry of the current repeat mode.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                subMenuItem = subMenu.findItem(checkedId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles share, mode, stop, current-track and refresh items; the return value is true when
     * handled here and otherwise comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean callOnOptionsItemSelected = false;

        int id = item.getItemId();
        if (id == R.id.share) {
            String title = "";
            // A prepared service gives the now-playing text; without one, the local current item
            // is described. Example: now playing "Song" from a remote item gives the listening_to
            // text for "Song", a space, then the item's URI.
            if (audioService != null && audioService.isPrepared()) {

                title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    title = getString(R.string.listening_to, title);
                else
                    title = "";

                AudioItem audioItem =
                        audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                title = describeTrack(playlist.getCurrentItem());
            }
            // When nothing was found, the share text names the app title instead.
            if (title.length() == 0)
                title = getString(R.string.listening_to,
                        AppTitles.getTitle(this, themeColor));

            // Plain text ACTION_SEND, letting the user choose the receiving app.
            Intent emailIntent =
                    new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(emailIntent);


        } else

        // Repeat menu.
        if (id == R.id.repeat_mode_off) {
            // Repeat entries are applied only with a playlist; without one the superclass gets the
            // item.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                callOnOptionsItemSelected = true;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                callOnOptionsItemSelected = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                callOnOptionsItemSelected = true;
        }

        // Shuffle menu.
        else if (id == R.id.shuffle_mode_off) {
            // Shuffle entries change the mode and still pass the item on to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            callOnOptionsItemSelected = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            callOnOptionsItemSelected = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.refresh) {

            // Stores the list position before re-expanding so refreshPlaylistView can scroll back
            // to it.
            savePlaybackState();
            queuePlaylistExpand();


            getAnalyticsEventName();
            getActivityTitleForAnalytics();

        } else {
            callOnOptionsItemSelected = true;
        }


        // Short-circuits: the superclass is consulted only when the item was not handled here.
        return !callOnOptionsItemSelected ||
                super.onOptionsItemSelected(item);

    }

    /**
     * Inflates the control bar, wires buttons, sets up the list, restores saved state, then
     * obtains the playlist by loading, building or waiting on the manager, and finally applies the
     * theme colours.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio62399_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the id from the inflated layout on the new view.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;
        b = (ImageButton) findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);

        b=  (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        // Later code assumes this view exists and dereferences it without checks.
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppTitles.getDefaultTitleId(this);

        boolean restoringTrackInfo;

        if (savedState != null) {

            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // Whether the info dialog was open or a fetch was running when state was saved; either
            // makes the load below pass 0 instead of a day as the maximum age.
            restoringTrackInfo = showingTrackInfo;

            lastUrl = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            infoTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");
            infoScrollY = savedState.getInt("TrackInfoScrollY", 0);


            progressStarted = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTitle(statusText);

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track to play once service and list are ready; -1 when absent.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle: an expandable list is loaded from its saved file, and a fixed
        // list is built here from the resource arrays and shown at once.
        if (!Audio62399_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    TRACK_TYPES_RESOURCE_ID,
                    TRACK_FILES_RESOURCE_ID);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Example: a fresh start without the dialog passes DateUtils.DAY_IN_MILLIS; a
                // restore with the dialog open passes 0L.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // Concatenates to "Audio62399/playlist_467161_477809_62399", the same path
                // queuePlaylistExpand builds, so both routes describe one playlist.
                expander.path =
                        "Audio62399/playlist" + "_" + 467161 + "_" + 477809 + "_" + 62399;
                expander = expander.addTracks(this, TRACK_FILES_RESOURCE_ID,
                        TRACK_TITLES_RESOURCE_ID,
                        TRACK_DESCRIPTIONS_RESOURCE_ID,
                        TRACK_TYPES_RESOURCE_ID);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // The built list gets the stored modes and this class as owner before the adapter
                // is created for it.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy: a fresh start recomputes the flags, while a restore keeps those
            // read from the bundle; the manager's broadcast will deliver the list.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        TRACK_TYPES_RESOURCE_ID,
                        TRACK_FILES_RESOURCE_ID);
                refreshNeeded = playlistExpandable;
            }

            // Shows the refresh animation for an expansion already in progress, deferred if the
            // menu item is not yet created.
            if (Audio62399_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColorTheme to derive colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int PROGRESS_DIALOG = 3;
    private View infoView;

    /**
     * Builds the managed dialogs: the info dialog clears showingTrackInfo on OK or cancel, and the
     * progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {

                final LayoutInflater factory = LayoutInflater.from(this);
                // infoView is replaced on each creation; onPrepareDialog and onSaveInstanceState
                // use the latest one.
                infoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.
                                OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.
                                OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case PROGRESS_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(
                        getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.
                        OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the dialog in place; with a task,
                        // it is cancelled, forgotten and the dialog removed so the next showDialog
                        // creates a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the info fields, or starts the fetch for pendingItem when the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && infoView != null) {
                TextView textView;
                String text;
                View headView, lineView;

                textView = (TextView) infoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title text.
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0)
                        text = infoTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                TextView artistTextView, albumTextView;
                TextView yearTextView, shoutcastTextView;
                TextView descriptionTextView;

                headView = infoView.findViewById(R.id.artist_heading);
                lineView = infoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are hidden. The same pattern repeats for album,
                // year, stream details and description.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headView != null)
                        headView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null)
                        headView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                headView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headView != null)
                        headView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null)
                        headView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }


                headView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headView != null)
                        headView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null)
                        headView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                headView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headView != null)
                        headView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(infoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headView != null)
                        headView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }


                headView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headView != null)
                        headView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(infoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // restoring only happens when there is a description.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (headView != null)
                        headView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == PROGRESS_DIALOG) {
            // Starts the fetch for pendingItem: live streams go through DialogHost only for a URL
            // different from lastUrl, assets through AssetTrackInfoTask on an opened descriptor,
            // and other items through StreamTrackInfoTask by URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                final String origUrl = item.uri;
                // A live stream whose URL equals lastUrl shows the dialog with empty info instead
                // of fetching.
                if (item.type.isLiveStream()) {
                    boolean newUrl = isNewUrl(origUrl);
                    if (newUrl) {
                        pendingItem = item;
                        DialogHost.DialogListener listener =
                                new Audio62399$16(this, item);
                        DialogHost task = new DialogHost(listener);
                        currentTask = task;
                        task.execute(new String[]{origUrl});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener =
                            new Audio62399$17(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task =
                                new AssetTrackInfoTask(listener);
                        currentTask = task;
                        try {
                            String assetFileUrl = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            String folder = playlist.folder;
                            if (folder != null &&
                                    !"".equals(folder))
                                assetFileUrl = folder +
                                        "/" + assetFileUrl;

                            AssetFileDescriptor afd =
                                    getAssets().openFd(assetFileUrl);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {

                            ioe.printStackTrace();
                            // If the asset cannot be opened, the request is cleared before a
                            // runnable is posted to the handler.
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio62399$19(this));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task =
                                new StreamTrackInfoTask(listener);
                        currentTask = task;

                        task.execute(new String[]{origUrl});
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed after the current prepare
                // call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for null; otherwise true when the URL differs from lastUrl. Example: with lastUrl
     * null, any non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean newUrl = url != null && !url.equals(lastUrl);
        return newUrl;
    }

    /**
     * Clears the request at once, then on the main thread removes the progress dialog, fills the
     * info fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The helpers' step where the inline path restarts the dialog's scroll offset.
     */
    void updateTrackInfoViews() {
        infoScrollY = 0;
    }

    /**
     * The helpers' step where the inline path ends the request: the task and item are done with.
     */
    void prepareTrackInfoDialog() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Info counts as absent when null or the same object as TrackInfo2.empty(). With a song title
     * the title becomes "<item title>", a blank line, then "<song title>". The stream block has
     * five lines: status, current and unique listeners, peak, maximum, bitrate. Artist, album and
     * year are always empty here, so those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Identity comparison with the shared empty instance, so only that exact object counts as
        // no info.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0 ?
                    item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description comes from the item whether or not stream info arrived.
        infoDescription = item.description;
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * These codes serve both as permission request codes and as selectors of the ringtone type in
     * onRequestPermissionsResult and checkPermissionAndSet.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Records the pending request, then asks for the external storage write permission if missing,
     * with a rationale dialog when the platform suggests one. If already granted, it sets the
     * sound at once and clears the pending request. displayType doubles as the permission request
     * code so onRequestPermissionsResult knows which type to set.
     */
    private void checkPermissionAndSet(int displayType, int option) {
        permissionRequestCode = displayType;
        permissionTarget = option;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // After a positive answer the request code is read from permissionRequestCode, which
            // still holds displayType; negative or cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.
                                                requestPermissions(Audio62399.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTarget = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTarget = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTarget = -1;
                            }
                        });
            } else {

                // No rationale needed: ask directly; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.
                        requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                displayType);
            }
        } else {

            // An unknown displayType sets nothing but still clears the pending request.
            switch (displayType) {
                case REQUEST_SET_RINGTONE: {
                    setAsRingtone(option,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsRingtone(option,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM_SOUND: {
                    setAsRingtone(option,
                            RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // Clear temporary request codes.
            permissionRequestCode = -1;
            permissionTarget = -1;
        }
    }

    /**
     * One listener serves both buttons; the which argument tells them apart.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then explains and opens the system write settings screen for this
     * package; onActivityResult retries the request under WRITE_SETTINGS.
     */
    private void promptWriteSettings(int displayType, int option) {
        permissionRequestCode = displayType;
        permissionTarget = option;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen where the user
                                // can grant the write settings permission.
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:telvadex.app"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTarget = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTarget = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTarget = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no separate write settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and, for the ringtone type, that the device has telephony;
     * then SetRingtoneService receives the item, the playlist folder and the type. Each failed
     * check shows its own toast. Example: an alarm sound on a device without telephony still goes
     * ahead.
     */
    private void setAsRingtone(int position, int ringType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item;
                item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean telephonyAvailable =
                                    hasTelephony();

                        if (telephonyAvailable ||
                                ringType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE", ringType);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringType)),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringType) {
        int resId = -1;
        switch (ringType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " +
                        ringType);
            }
        }
        return getString(resId);
    }

    /**
     * -1 derives the active colour from the toolbar theme's foreground colour, keeping the
     * previous tintColor when no toolbar theme is set; any other value is used directly.
     * inactiveTint starts equal to tintColor and is replaced by the theme's inactive variant when
     * a theme exists.
     */
    private void applyColorTheme(int color) {

        if (color == -1) {

            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                tintColor = color;
            }

        } else {
            tintColor = color;
        }
        inactiveTint = tintColor;

        int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.
                    getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), tintColor);
        }

        ImageView v;
        TextView tv;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }


        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(tintColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(tintColor);

        v=  (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v=  (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator repaint them for the current modes.
        v=  (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v=  (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(tintColor);
    }

    /**
     * A swatch colour other than -1 is stored and painted behind the control bar; the text colour,
     * including -1, goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(textColor);
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace the shown text instead of
     * queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the list position and current track, and clears the retained flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in this activity's own preferences; refreshPlaylistView scrolls back to the
     * stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PROP_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PROP_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PROP_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }

                    editor.commit();

                }
            }
        }
    }

    /**
     * When returning to an expandable playlist, an EXPANDED status triggers a new expansion and a
     * SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio62399_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                queuePlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services once, registers the three receivers if absent, and repaints the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both binds share this guard; bindRequested stays true until onStop unbinds, so a pending
        // connection is not doubled.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            // The START intent with player type 0 serves as the bind intent, with BIND_AUTO_CREATE
            // creating the service if needed.
            Intent intent = new Intent("telvadex.app.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);

            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // TRACK_CHANGED is in the filter, but the receiver acts only on STATE_CHANGED,
        // POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
        if (serviceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("telvadex.app.broadcast.STATE_CHANGED");
            filter.addAction(
                    "telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
            filter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
            filter.addAction("telvadex.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver =
                    new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "telvadex.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("telvadex.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "telvadex.app.Audio62399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("telvadex.app.Audio62399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        updateControls();
    }

    /**
     * Looks the seek bar up afresh, then either resets every control to the idle state when the
     * service is missing or holds another list, or fills them from the service and installs a user
     * seek listener.
     */
    private void updateControls() {
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The idle branch also sets the no_track title and redraws the rows so no row appears
            // active.
            if (audioService == null ||
                    !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String msg = getString(R.string.no_track);
                setTitle(msg);
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);
            String text;
            // Duration and position are read only once the service reports prepared; otherwise the
            // bar is just reset to 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is used only when no real title is showing, so a more
                // specific title set by broadcasts is not overwritten.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTitle(title);
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    text = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);

                pos = audioService.getDuration();
                if (pos != -1)
                    text = TimeFormatter.format(pos);
                else
                    text = "0:00";
                setTotalTime(text);


                // Starts the once-per-second position updates; progressRunnable reposts itself
                // while the service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this list; the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayButtons(audioService.isPlaying());

        }
    }

    /**
     * If the refresh menu item does not exist yet, progressStarted remembers the request so
     * onCreateOptionsMenu can start it.
     */
    void startRefreshAnimation() {
        // Remember to start once the menu item exists.
        progressStarted = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressStarted = false;
    }


    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        boolean ret = true;

        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillisecs is sent as
     * the max age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent i = new Intent(
                "telvadex.app.Audio62399.PlaylistManager.action.LOAD",
                null, this, Audio62399_PlaylistManager.class);
        i.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        i.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Publishes the current list through the manager's static holder before starting the SAVE
     * request, so the service has it available to save.
     */
    private void savePlaylist() {

        Intent intent = new Intent("telvadex.app.Audio62399.PlaylistManager.action.SAVE",
                null, this, Audio62399_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio62399_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Copies the service position into the seek bar and label once a second, reposting itself
     * while the service is playing; an unknown position of -1 shows 0:00.
     */
    private Runnable progressRunnable =
            new Runnable() {
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int pos = audioService.getCurrentPosition();
                        String currentPositionDisplay;
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            currentPositionDisplay =
                                    TimeFormatter.format(pos);
                        } else {
                            // The bar receives -1 here; ProgressBar clamps progress to its range,
                            // so it shows 0.
                            seekBar.setProgress(pos);
                            currentPositionDisplay = "0:00";
                        }
                        setCurrentTime(currentPositionDisplay);

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            };

    /**
     * Shows exactly one of play and pause: pause only when the caller reports activity and the
     * service holds this list. Example: a Playing broadcast while the service holds another list
     * still shows play.
     */
    private void updatePlayButtons(boolean playerActive) {
        boolean active = (playerActive && isPlayingCurrent());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds a playlist matching this one, whatever its play state, so a
     * paused or stopped service on this list still counts.
     */
    private boolean isPlayingCurrent() {
        boolean playing = audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached views and stops blinking and the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio62399_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);

            infoTask = null;
        }

        // Clearing bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Dropped so the views are looked up again after the activity returns.
        titleView = null;

        seekBar = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        stopRefreshAnimation();
    }

    private AudioCacheApi cacheApi;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Row taps with a negative position are ignored; otherwise the track plays.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Preference keys in the getPrefs file for the repeat and shuffle mode names.
     */
    private static final String PLAYER_REPEAT_MODE =
            "REPEAT_MODE";
    private static final String PLAYER_SHUFFLE_MODE =
            "PLAYLIST_MODE";


    /**
     * Selects the position in the local list, then, if the adapter has an item there and the
     * service reference exists, hands this list to the service and starts it playing that index.
     * If the connection has dropped it binds again with the play intent; otherwise it repaints the
     * controls.
     */
    private void playTrack(int position) {
        Intent i;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is taken from the adapter; with no adapter or no item at that position, nothing
        // is played.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                audioService.setAutoResume(false);

                i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("telvadex.app.extra.TRACK_INDEX", position);
                startService(i);
                // Forces setTitle to look up the title view again.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, playlistConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }


    /**
     * Builds a row's context menu only for a valid position; each entry's id is the position and
     * its group id selects the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem aitem = playlist.getItem(position);

            if (aitem != null) {
                menu.setHeaderTitle(aitem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Add entry for setting as notification sound.
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            // Add entry for setting as alarm sound.
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }


            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Formats a track for sharing: the title with non-empty artist, album and year in parentheses,
     * then the URI for remote items; with no title the URI alone is used. Example: title "Song",
     * artist "Band", album "Live", no year gives "Song (Band, Live)", which is then wrapped in the
     * listening_to text.
     */
    private String describeTrack(AudioItem aitem) {
        String title = "";
        if (aitem != null) {
            String name = aitem.title;
            if (name != null && name.length() > 0) {
                String artist = aitem.artist;
                String album = aitem.album;
                String year = aitem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum)
                            name += ", " + album;
                        if (hasYear)
                            name += ", " + year;
                    } else {
                        if (hasAlbum) {
                            name += album;
                            if (hasYear)
                                name += ", " + year;
                        } else {
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }

                title = name;
                if (aitem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += aitem.uri;
                }
            } else if (aitem.uri != null && aitem.uri.length() > 0) {
                title = aitem.uri;
            }
        }
        String nowListeningToText =
                getString(R.string.listening_to, title);
        return nowListeningToText;
    }


    /**
     * Dispatches a context menu choice by group id, with the item id holding the playlist
     * position; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean callSuper = false;

        String error = null;
        Intent intent = null;

        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();

            // The ringtone, notification and alarm groups first need the write settings grant,
            // then the storage permission, before the sound is set.
            if (groupId == 1) {

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_SET_RINGTONE, id);
                    } else {
                        promptWriteSettings(REQUEST_SET_RINGTONE, id);
                    }
                }
            } else

            if (groupId == 2) {

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, id);
                    } else {
                        promptWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
            } else

            if (groupId == 3) {

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_SET_ALARM_SOUND, id);
                    } else {

                        promptWriteSettings(REQUEST_SET_ALARM_SOUND, id);
                    }
                }
            } else

            if (groupId == 4) {
                // Share audio track with link.

                if (shareEnabled) {
                    // Shares the chosen row's description as plain text; a missing playlist or
                    // item shows an error toast instead.
                    String nowListeningToText = null;
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(id);
                        if (aitem != null) {
                            nowListeningToText = describeTrack(aitem);

                            if (nowListeningToText.length() == 0)
                                nowListeningToText = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, themeColor));

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningToText);
                            intent = sendIntent;
                        } else {
                            error = getString(R.string.error_could_not_get_selected_item);

                        }
                    } else {
                        error = getString(R.string.error_no_playlist);

                    }
                    if (error != null)
                        Toast.makeText(this, error,
                                Toast.LENGTH_LONG).show();
                    else if (intent != null)
                        startActivity(intent);
                }
            } else
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
            } else

                    if (groupId >= 11 &&
                            groupId <= 19) {
                        // Download-and-play: for a cacheable non-live item, a PLAY intent for the
                        // service carries the index, playlist id, manager prefix, title and a
                        // PendingIntent that reloads the playlist file; the cache service receives
                        // this as an autoplay PendingIntent with the download request.
                        if (groupId == 11) {
                            if (playlist != null) {
                                AudioItem audioItem =
                                        playlist.getItem(id);
                                if (audioItem != null && audioItem.isCacheable() &&
                                        !audioItem.type.isLiveStream()) {

                                    // Set up a play intent to start once the download is ready.

                                    int playIntentCode = IdGenerator.nextId();
                                    String itemTitle = audioItem.title;
                                    Intent intent1 = new Intent(
                                            "telvadex.app.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    intent1.putExtra("telvadex.app.extra.TRACK_INDEX", id);
                                    intent1.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                                    if (playlist != null)
                                        intent1.putExtra("telvadex.app.extra.PLAYLIST_ID",
                                                playlist.id);
                                    intent1.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio62399_PlaylistManager.getActionPrefix());

                                    if (itemTitle != null && !itemTitle.isEmpty()) {
                                        intent1.putExtra("telvadex.app.extra.TITLE", itemTitle);
                                    }

                                    // Get a playlist load intent to set up the continuation of
                                    // the automatically generated playlist.

                                    Intent playlistLoadIntent =
                                            Audio62399_PlaylistManager.createLoadIntent(this,
                                                    PLAYLIST_FILENAME);
                                    // A fresh request code from IdGenerator keeps PendingIntents
                                    // for different requests from matching one another, since
                                    // otherwise equal intents with the same code would share one
                                    // PendingIntent.
                                    PendingIntent piPlaylistLoad = PendingIntent.getService(this,
                                            IdGenerator.nextId(), playlistLoadIntent, 0);

                                    intent1.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT",
                                            piPlaylistLoad);
                                    PendingIntent autoplayPi =
                                            PendingIntent.getService(
                                                    this,
                                                    playIntentCode,
                                                    intent1,
                                                    0);

                                    if (autoplayPi != null) {

                                        // A bound cache service gets the request directly;
                                        // otherwise a DOWNLOAD intent with the same URI and
                                        // autoplay PendingIntent starts the service.
                                        if (cacheService != null) {
                                            cacheService.startDownload(
                                                    audioItem.uri,
                                                    false, true,
                                                    autoplayPi);
                                        } else {
                                            intent = new Intent(
                                                    "telvadex.app.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("telvadex.app.extra.FROM_URI",
                                                    audioItem.uri);
                                            intent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                                            intent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT",
                                                    autoplayPi);
                                            startService(intent);

                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        // Without an autoplay PendingIntent a toast reports the
                                        // failure and the choice counts as handled.
                                        return true;
                                    }
                                }
                            }
                        } else if (groupId == 12) {
                            // Plain download of a cacheable non-live item, directly through the
                            // bound service or by a DOWNLOAD intent with autoplay off.
                            if (playlist != null) {
                                AudioItem audioItem =
                                        playlist.getItem(id);
                                if (audioItem != null && audioItem.isCacheable() &&
                                        !audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(
                                                audioItem.uri);
                                    } else {

                                        intent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("telvadex.app.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("telvadex.app.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        } else if (groupId == 13) {
                            // Cancelling a download needs the bound cache service; otherwise
                            // nothing happens.
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem =
                                        playlist.getItem(id);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(
                                            audioItem.uri);
                                }
                            }
                        } else
                            if (groupId == 14 ||
                                    groupId == 15) {
                                // Both play groups start the chosen row through playTrack.
                                playTrack(id);

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else
                                if (groupId == 16) {
                                    // Pauses only when the service holds this list and the chosen
                                    // row is its current track; other rows are ignored.
                                    boolean pause = false;
                                    if (playlist != null && audioService != null) {
                                        if (isPlayingCurrent() &&
                                                playlist.isCurrentIndex(id)) {
                                            pause = true;
                                        }
                                        if (pause) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoResume(false);

                                            intent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                            startService(intent);
                                        }
                                    }
                                } else
                                    if (groupId == 17) {
                                        // Same condition as pause, sending the stop action
                                        // instead.
                                        boolean stop = false;
                                        if (playlist != null && audioService != null) {
                                            if (isPlayingCurrent() &&
                                                    playlist.isCurrentIndex(id)) {
                                                stop = true;
                                            }
                                        }
                                        if (stop) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoResume(false);

                                            intent = new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                            startService(intent);
                                        }

                                    } else
                                        if (groupId == 18) {
                                            // On the current track the service seeks to 0 and the
                                            // stored progress is cleared; on any other row only
                                            // the stored progress is cleared, and only when the
                                            // cache service is bound. The rows are redrawn when
                                            // something was reset.
                                            boolean reset = false;
                                            if (playlist != null && audioService != null) {
                                                if (isPlayingCurrent() &&
                                                        playlist.isCurrentIndex(id)) {
                                                    audioService.startPosition = 0;
                                                    audioService.setAutoResume(false);

                                                    audioService.seekTo(0);

                                                    if (cacheService != null) {
                                                        String fileUrl = playlist.getUri(id);
                                                        cacheService.setItemProgress(
                                                                fileUrl,
                                                                0);
                                                    }
                                                    reset = true;
                                                } else if (cacheService != null) {
                                                    String fileUrl = playlist.getUri(id);
                                                    cacheService.setItemProgress(
                                                            fileUrl,
                                                            0);
                                                    reset = true;
                                                }
                                                if (reset) {
                                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                    if (adapter != null)
                                                        adapter.notifyDataSetChanged();
                                                }
                                            }
                                        } else
                                            if (groupId == 19) {
                                                // Deletes the cached copy through the bound service,
                                                // or by a DELETE intent when it is not bound.
                                                if (playlist != null) {
                                                    AudioItem audioItem =
                                                            playlist.getItem(id);
                                                    if (audioItem != null) {
                                                        if (cacheService != null) {
                                                            cacheService.deleteCachedFile(
                                                                    audioItem.uri);
                                                        } else {
                                                            intent = new Intent("telvadex.app.AudioCache.action.DELETE",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                                            intent.putExtra("telvadex.app.extra.FROM_URI",
                                                                    audioItem.uri);
                                                            startService(intent);
                                                        }
                                                    }
                                                }
                                            }

                    } else {
                        callSuper = true;
                    }
        } else {
            callSuper = true;
        }

        if (callSuper)
            return super.onContextItemSelected(item);
        else
            return true;
    }

    /**
     * Publishes an empty expander-built list with the stored modes as the manager's current
     * playlist, then asks the manager to expand the resource arrays into it and save the result,
     * starting the refresh animation. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void queuePlaylistExpand() {
        // The split literal concatenates to the EXPAND action under the same prefix as the
        // broadcasts registered in onStart.
        Intent intent =
                new Intent("telvadex.app.Audio" +
                        "62399.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio62399_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // Evaluates to "Audio62399/playlist_467161_477809_62399", identical to the path onCreate
        // uses for the fixed list.
        expander.path =
                MANAGER_PREFIX + "/" +
                        "playlist" + "_" + 467161 + "_" + 477809 + "_" +
                        62399;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio62399_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID",
                TRACK_FILES_RESOURCE_ID);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID",
                TRACK_TITLES_RESOURCE_ID);
        intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_RESOURCE_ID);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TRACK_TYPES_RESOURCE_ID);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The manager is asked to save right after expanding, which is why the EXPANDED branch
        // does not call savePlaylist.
        intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the stored row, then,
     * when the service is bound, plays a requested track if the service is stopped or paused on a
     * different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio62399));
        } else {
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).
                        setPlaylist(playlist);
            }
        }

        // The row index comes from savePlaybackState in this activity's own preferences,
        // defaulting to 0.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt(PROP_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }


        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Example: service paused on another list, so the auto-play track starts; paused
                // on this same list, so it stays paused; stopped, so it plays either way.
                boolean shouldPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);

                if (shouldPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending default there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                boolean shouldPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);

                if (shouldPlay)
                    playTrack(0);
            }
            // Reached whenever a request was considered, so it is cleared whether or not playback
            // began.
            autoPlayPending = false;
        }
    }

    /**
     * Keys in the getPreferences(0) store written by savePlaybackState.
     */
    private static final String PROP_LIST_INDEX = "listIndex";
    private static final String PROP_CURRENT_TRACK = "currentTrack";
    private static final String PROP_PLAYER_STATE = "playerState";


    /**
     * Request code for the system write settings screen, distinct from the REQUEST_SET_*
     * permission codes so onActivityResult can recognise the return.
     */
    private static final int WRITE_SETTINGS = 50;

}
