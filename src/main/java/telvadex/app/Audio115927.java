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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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
 * Acts as the click listener for every control button and as both PlaylistAdapter callbacks;
 * refreshPlaylistAdapter passes this activity to the adapter in all three roles.
 */
public class Audio115927 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Intent extra read in onCreate; a value of 0 or more is the track to start once both the
     * player service and the playlist are ready, and -1 means no autoplay request.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and retries
     * the pending sound request when permission has been granted meanwhile.
     */
    private static final int SETTINGS_REQUEST = 50;
    /**
     * Name of the SharedPreferences file for the shuffle and repeat modes, kept apart from the
     * activity's own getPreferences store that holds the list position.
     */
    private static final String ACTION_PLAYER_PREFS = "telvadex.app.AudioActivity";
    /**
     * Path given to every PlaylistExpander built here, both in onCreate and in
     * requestPlaylistExpand, so lists built either way carry the same path.
     */
    private static final String PLAYLIST_ID = "Audio115927/playlist_467161_477809_115927";
    /**
     * File the playlist manager loads from and saves to; it goes into the load, save and expand
     * intents and into createLoadIntent for cache-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio115927_playlist.json";
    /**
     * On each cache service connection CACHE_FILENAME becomes its current file first, and only
     * then is LOCAL_CACHE_FILENAME merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LOCAL_CACHE_FILENAME = "Audio115927_cache.dat";
    /**
     * Keys in the player prefs file; the values are enum names that getShuffleMode and
     * getRepeatMode turn back into modes with valueOf.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Keys written by savePlaybackState into the activity preferences; only LIST_INDEX_PREF is
     * read back here, by refreshPlaylistAdapter to restore the scroll position.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; GETTING_TRACK_INFO holds
     * the pending AudioItem as a Parcelable and is present only while a fetch was under way.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids: 2 is the track info dialog and 3 the progress dialog whose
     * onPrepareDialog starts the info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // context menu groups
    private static final int RINGTONE_REQUEST = 1;
    /**
     * The first three group ids also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type the answer belongs to.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int SHARE_REQUEST = 4;
    private static final int TRACK_INFO_REQUEST = 6;
    /**
     * The groups from 11 on are handled in onContextItemSelected; onCreateTrackMenu here adds only
     * the info, ringtone, notification, alarm and share groups.
     */
    private static final int CACHE_AND_PLAY_REQUEST = 11;
    private static final int CACHE_DOWNLOAD_REQUEST = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_REQUEST = 13;
    private static final int PLAY_REQUEST = 14;
    private static final int PLAY_FROM_CACHE_REQUEST = 15;
    private static final int PAUSE_REQUEST = 16;
    private static final int STOP_REQUEST = 17;
    private static final int RESET_POSITION_REQUEST = 18;
    private static final int DELETE_FILE_REQUEST = 19;
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Non-null only between onStart and onStop; null means unregistered, which is how onStart
     * knows to register each receiver exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate before onStart can run; all three receivers go through this
     * LocalBroadcastManager, so they only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is created on every cache service connection, because an AsyncTask instance can
     * be executed only once; onStop cancels it.
     */
    private CacheSyncTask infoTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the current scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Text shown by the info dialog, filled by showTrackInfoDialog and saved across recreation; a
     * null or empty field hides that section's heading, divider and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before dialog 3 is shown, cleared when a result is
     * shown or the fetch is cancelled, and saved in the Bundle so onCreate can tell a fetch was
     * interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy,
     * and cleared once its result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewBadHtml against a live stream's URI to decide whether to fetch; saved and
     * restored across recreation, and volatile so reads see the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays must go through the playlist manager;
     * then the list comes from the manager's file or expansion, onRestart resyncs with it and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration-change instance is retained and reset in each onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, found only when needRefresh is set; while it is null,
     * startRefreshSpinner can only record the request in refreshInProgress.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner and the flag is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfoDialog until the info dialog's OK or cancel; it gates filling the
     * dialog in onPrepareDialog and makes onCreate ask for a fresh playlist file.
     */
    boolean showingTrackInfo;
    /**
     * Every track position used here indexes into this list; it may be replaced by the service's
     * instance on connect and by the manager's list after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * -1 until onCreate fills it from AppTitles.getDefaultTitleId; passed to AppTitles.getTitle to
     * build the fallback share text.
     */
    int accentColor = -1;
    /**
     * The sound request and track waiting for a permission answer, with -1 meaning none; each
     * outcome (denial, cancel, completion or permission result) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so each showToast changes the text of the same Toast
     * instead of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Control colours computed by applyThemeColors: primary for play, pause, skip, title and
     * times, secondary for inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is raised when a bind is started; onStart only binds the two services when
     * neither flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Lets onStop unbind the cache connection only when it actually connected.
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the ServiceBinder on connect; audioService is cleared in onDestroy rather than
     * onStop, so checks against null alone do not prove the service is still bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Views found lazily by their setters; titleView and seekBar are reset to null in onStop (and
     * titleView also in playTrack) so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Gate both which context menu entries are added and whether onContextItemSelected acts on
     * them; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * A Handler built without a Looper attaches to the constructing thread, here the activity's
     * main thread, so dialog work posted to it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Autoplay requests are consumed by whichever of onServiceConnected and refreshPlaylistAdapter
     * first sees both a service and a playlist.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Reconciles playlists on connect: the activity adopts a service list that isSameAs its own,
     * or hands its list to a service that has none, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Updates seek bar, buttons and title before the playlist is reconciled below, using
            // whatever list the service held at bind time.
            refreshPlaybackUi();
            // Restarts the blinking time display when the service was left paused on this
            // playlist, so a returning user sees the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is not isSameAs this one is left alone; only a
                // missing or empty one is replaced below.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a playlist that isSameAs this one, this
                    // activity adopts the service's instance, so both share one current index and
                    // player state, and the adapter is pointed at that instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this playlist from position 0
                    // without resuming an old position.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay waits until here because playTrack needs audioService; an explicit
                // track from the intent takes priority over autoPlayPending, and both are cleared
                // so refreshPlaylistAdapter does not start playback a second time.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Reads the modes from prefs, so the icons match the stored settings whichever list
            // was kept.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName service) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, points the cache service at its files and starts a CacheSyncTask to bring each
     * track's cache record in line with disk, settings and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // setCurrentFile runs before mergeAndDeleteFile so the merged data lands in
            // CACHE_FILENAME.
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDeleteFile(LOCAL_CACHE_FILENAME);
            // The task reads the activity through its activity field, which must be set before
            // execute.
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio115927.this;
            infoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName service) {
            // Nothing here cancels infoTask; onStop does that.
            cacheServiceBound = false;
            // cacheApi is dropped together with the connection.
            cacheApi = null;
        }
    };
    /**
     * Each tick flips the current-time view's visibility, so the time blinks while playback is
     * paused; startTitleBlink and stopTitleBlink drive it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible)
                        ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar and current time; when
     * isPlaying turns false it stops rescheduling, and refreshPlaybackUi posts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known; the bar still gets the value, which
                // ProgressBar clamps to its minimum, and the time reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling only while playing means a pause or stop ends the loop after at
                // most one more tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text: the title with whichever of artist, album and year are non-empty in
     * parentheses, then the URI for remote items, all formatted into listening_to. Example: title
     * "Song", empty artist, album "LP", year "1999" gives "Song (LP, 1999)". With no title the URI
     * alone is used, and a null item or one with neither yields listening_to formatted with an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if ((artist != null) && (artist.length() > 0)) hasArtist = true;
                else hasArtist = false;
                if ((album != null) && (album.length() > 0)) hasAlbum = true;
                else hasAlbum = false;
                if ((year != null) && (year.length() > 0)) hasYear = true;
                else hasYear = false;
                // Details are joined with ", " in the fixed order artist, album, year, so a
                // missing part leaves no empty slot; with artist "A" and year "1999" only, the
                // result is "Song (A, 1999)".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so the ternary always adds a space between
                // it and the URI.
                if (item.isRemote()) {
                    shareText = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    shareText = title;
                }
            } else {
                // Without a title only the URI can describe the item; an empty URI leaves
                // shareText empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        // Wraps the text in the listening_to string resource in every case, including the empty
        // one.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Background pass over the playlist that corrects the cache service's per-track records:
     * clears cached flags whose file is gone or whose caching is disallowed, starts queued
     * downloads, and sets playing states to match the player. It returns whether any record
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reaches the playlist and both
         * services only through it.
         */
        Audio115927 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] pp) {
            // Raised whenever a record is rewritten; becomes the task's Boolean result.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The first value decides whether cached and downloaded records stay valid, the
                // second whether queued items are downloaded now.
                boolean networkAvailable = CacheSettings.isCachingAllowed();
                boolean wifiAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no track here matches the playing item.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isPlayingThisPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every track so cancel(true) from onStop ends the loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem a = activity.playlist.getItem(i);
                        if (a != null) {
                            String path = a.uri;
                            boolean matches = a.isSameAs(playingItem);
                            // Records are adjusted only for tracks the cache service already
                            // knows; unknown tracks still reach the playing-state step below.
                            if (activity.cacheService.isItemKnown(path)) {
                                boolean needUpdate = false;
                                CacheItem c = activity.cacheService.getCacheItem(path);
                                // A record flagged cached loses the flag when caching is
                                // disallowed or its file no longer exists on disk.
                                if (c.cached) {
                                    if ((!networkAvailable) || (!activity.isCachedFileAvailable(c.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        needUpdate = true;
                                    }
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!networkAvailable) || (!activity.isCachedFileAvailable(c.fileName))) {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = c.state;
                                // Queued items start downloading only when auto download is on,
                                // and never for non-cacheable items or live streams.
                                if (wifiAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (a.isCacheable() && (!a.type.isLiveStream())) {
                                        activity.cacheService.download(a.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlayingThisPlaylist) || (!matches)) {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                                if (needUpdate) {
                                    changed = true;
                                }
                            }
                            // For the track the service is on, the record becomes STREAMING or
                            // PLAYING while playing, depending on isStreaming, or PAUSED when
                            // paused; any other player state leaves the record as it is.
                            if (isPlayingThisPlaylist) {
                                if (matches) {
                                    CacheItem.CacheState newState = null;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    }
                                    if (newState != null) {
                                        activity.cacheService.setItemStatus(path, newState);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the disk and settings checks run; no playing
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem a = activity.playlist.getItem(i);
                        if (a != null) {
                            String path = a.uri;
                            if (activity.cacheService.isItemKnown(path)) {
                                boolean needUpdate = false;
                                CacheItem c = activity.cacheService.getCacheItem(path);
                                if (c.cached) {
                                    if ((!networkAvailable) || (!activity.isCachedFileAvailable(c.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        needUpdate = true;
                                    }
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!networkAvailable) || (!activity.isCachedFileAvailable(c.fileName))) {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    needUpdate = true;
                                }
                                if (needUpdate) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                boolean refresh = false;
                if (changed) {
                    RecyclerView list = activity.recycler;
                    if (list != null) {
                        refresh = true;
                    }
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Second step of setting a sound, reached once write-settings is allowed: ensures
     * WRITE_EXTERNAL_STORAGE, then calls setAsSound. The request and track are stored first
     * because the answer may arrive later, through the rationale dialog or
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean needRequestPermission = false;
        boolean showPermissionRationale = false;
        // The rationale is asked for only when permission is missing, so a granted permission
        // skips both the dialog and the request.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            needRequestPermission = true;
            showPermissionRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // The rationale dialog comes first; requestPermissions runs only if the user taps OK.
        if (showPermissionRationale) {
            String msg = getString(R.string.file_save_permission_request);
            showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingRequestCode, so onRequestPermissionsResult
                            // can map the answer back to the sound type.
                            ActivityCompat.requestPermissions(Audio115927.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Any other button clears the pending request, so a later permission
                            // result cannot act on it.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else if (needRequestPermission) {
            // Requests directly, with the sound type as request code; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
        } else {
            // Permission is already held, so the sound is set at once; any code other than the
            // three sound codes does nothing.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no asynchronous answer is expected on this path.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxFileAge as the
     * maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, the latter falling back to a full expand.
     */
    private void loadPlaylistFile(long maxFileAge) {
        Intent svc = new Intent("telvadex.app.Audio115927.PlaylistManager.action.LOAD", null, this,
                Audio115927_PlaylistManager.class);
        svc.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svc.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(svc);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Last step of an info fetch: clears the request, then on the main thread replaces the
     * progress dialog with the info dialog. The UI work is posted to mainHandler, so the fields
     * and dialog are touched only on the main thread.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 result) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing discards the managed progress dialog, so the
                    // next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Server details (status, listeners, bitrate) are shown only for a non-null
                    // result other than TrackInfo2.empty().
                    boolean live = (result != null) && (result != TrackInfo2.empty());
                    // Empty string used for every section that gets no text, which hides that
                    // section in onPrepareDialog.
                    String s = "";
                    String nl = System.getProperty("line.separator");
                    if (live) {
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song title; an empty song title leaves just the
                        // item title.
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                                ? item.title + nl + nl + result.getSongTitle()
                                : item.title;

                        // A non-zero streamStatus reads as online, zero as offline; the listener
                        // counts and bitrate follow on separate lines.
                        trackInfoShoutcast = getString((result.streamStatus != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Each further line is appended after a line separator, so the server
                        // section is a multi-line block under one heading.
                        trackInfoShoutcast += (nl +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners));
                        trackInfoShoutcast += (nl +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners));
                        trackInfoShoutcast += (nl +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners));
                        trackInfoShoutcast += (nl +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = s;
                    }
                    // Artist, album and year are always blank on this path, so those sections stay
                    // hidden.
                    trackInfoArtist = s;
                    trackInfoAlbum = s;
                    trackInfoYear = s;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' first step once a result is in: the request is over.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The track-info helpers' step after the fields are filled: the dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers' step before dialog 2 is shown; the inline path does nothing there.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's list, redraws the list and
     * icon, stores the mode name in the player prefs and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list may be this same instance or a different one; both get the mode.
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from this playlist's,
            // or when there is no playlist here; switching to SEQUENTIAL only sets the mode on
            // both.
            boolean force = ((mode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist != null) ?
                    !servicePlaylist.hasSameOrder(playlist)
                    : true));
            if (force) {
                servicePlaylist.shuffle();
            }
        }

        // recycler is set in onCreate, so this assumes onCreate has run.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIcon(mode);

        // Stored by name so getShuffleMode can read it back with valueOf on the next launch.
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Colours the shuffle button by mode: SEQUENTIAL shows the shuffle icon in the secondary
     * colour, SHUFFLE keeps the current drawable in the primary colour, and any other mode falls
     * back to the secondary look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int drawableId = R.drawable.ic_shuffle_black_24dp;
            int filterColor = 0;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(drawableId));
                    filterColor = secondaryColor;
                    break;
                // SHUFFLE does not replace the drawable; only the filter colour changes.
                case SHUFFLE:
                    filterColor = primaryColor;
                    break;
                // Returns early because the filter is already applied here.
                default: {
                    button.setImageDrawable(getResources().getDrawable(drawableId));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

            }
            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colours the repeat button by mode: OFF uses the repeat icon in the secondary colour,
     * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS uses the repeat icon; both active
     * modes end in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView image =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int drawableId = R.drawable.ic_repeat_black_24dp;
            int filterColor = 0;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(drawableId));
                    filterColor = secondaryColor;
                    break;
                // Only this mode changes the drawable to the single-track icon.
                case ONE_TRACK:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;
                // The colorPrimary filter set here is replaced after the switch by the SRC_IN
                // primaryColor filter.
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(drawableId));
                    image.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;
                default: {
                    image.setImageDrawable(getResources().getDrawable(drawableId));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

            }
            image.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the icon, stores the mode
     * name in the player prefs and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                String message) {
        // Repeat goes through the service's setter, while shuffle in setShuffleMode is written
        // straight to the service's list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing from this playlist, play
     * otherwise, including while another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = (showPauseButton) ?
                    View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = (showPauseButton) ?
                    View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null every non-null
     * URI counts as new, and a null URI is never new.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = ((html != null) && (!html.equals(lastBadHtml)));
        return isNew;
    }

    /**
     * False without a bound cache service or for a null or empty path; otherwise checks on disk
     * the path resolved by getItemPath.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * First step of setting a sound when the app may not write system settings: explains why, and
     * on OK opens the system screen for this package; the result returns to onActivityResult under
     * SETTINGS_REQUEST.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this package so the settings screen opens on its own
                        // entry.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:telvadex.app"));
                        startActivityForResult(intent, SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            final Context context = this;
            // Created once with empty text; later calls only change the text, so a new message
            // replaces the showing one.
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up only once and then reuses it; without the view the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the control colours: with -1 the primary colour comes from the toolbar theme's
     * foreground, otherwise the given colour is used; the secondary colour is the theme's inactive
     * variant of the primary, or equal to it without a toolbar theme. Called from onCreate with -1
     * and from onToolbarSwatchReady.
     */
    private void applyThemeColors(int color) {
        // When there is no toolbar theme, primaryColor keeps whatever value it had before this
        // call.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getForegroundColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // Default before the inactive variant is computed, so without a toolbar theme inactive
        // icons share the primary colour.
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrapTheme(this, toolbarThemeId),
                    primaryColor);
        }

        final ImageView playImage =
                (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage =
                (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

	@Override
	public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_REQUEST, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone hardware.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_REQUEST, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track once every check passes: external storage mounted, a
     * playlist, a valid index, not a live stream, and phone hardware when a ringtone is asked for.
     * Each failed check shows its own long toast instead.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Any storage state other than mounted stops here with a message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                boolean isValidIndex = playlist.isValidIndex(trackIndex);
                AudioItem item = (isValidIndex) ? playlist
                        .getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneHardware())
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // A live stream was ruled out above; this branch covers ringtones on
                        // devices without phone hardware.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent svc = new Intent(this,
                                SetRingtoneService.class);
                        svc.putExtra(
                                "telvadex.app.SetRingtoneService.AUDIO_ITEM",
                                (Parcelable) item);
                        svc.putExtra(
                                "telvadex.app.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        svc.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only once; without it the text is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes a track current and tells the service to play it: sets the index, fetches the item
     * from the adapter, hands over the playlist with start position 0 and sends the play action
     * with the track index.
     */
    private void playTrack(int trackIndex) {
        // The index moves even if nothing plays below, for example when no service is connected
        // yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so this relies on the adapter being set and showing the
        // same list.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter
                .getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService
                        .getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("telvadex.app.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi set the title again.
                titleView = null;
                // If the connection is not up, binding with the same intent lets
                // onServiceConnected refresh the UI later.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Lower-cases the type name and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEvent() {
        String s = "Audio";
        s = s.toLowerCase() + "_event";
        return s;
    }

    /**
     * Maps a RingtoneManager type to its display name; every caller here passes one of the three
     * supported types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type is a programming error and throws rather than showing a wrong
                // name.
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
        }
        return getString(resId);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
        // The localized activity title; also used as a value when playback or refresh starts.
        String title = getString(R.string.Audio115927_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Class names of possible parent screens, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" key, whether a parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values must be set, since the index alone cannot say which sound type was
                // asked for.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission still missing, so the request is dropped and a later result cannot
                // act on it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent svc = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before play so the index sent below
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    svc = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // Plays the playlist's current track, or track 0 without a playlist.
                    svc.putExtra("telvadex.app.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    svc = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    svc = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, previous only moves this list's selection
                // and redraws; nothing plays.
                if (!this.isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The service is on this list, so it moves the track itself and reports back
                    // through broadcasts.
                    svc = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.next) {
                if (!this.isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    svc = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the stored mode, so the toggle flips what was last saved rather than a
                // list's own field.
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step along the cycle and shows a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        return;
                }
            }
        }
    }

	/**
	 * Below Android M there is no runtime write-settings permission, so the result is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		// From M on, Settings.System.canWrite tells whether the user has allowed this app to
		// change system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System
					.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; otherwise only a phone type other
	 * than NONE counts as phone hardware.
	 */
	private boolean hasPhoneHardware() {
		boolean hasPhone = true;

		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null service keeps the default, so ringtone entries stay offered in that case.
		if (telephonyService != null) {
			hasPhone = (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasPhone;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 carries no track, so it goes straight to super.
		if (itemId != -1) {
            int groupId = item.getGroupId();
            // Track info is the only group handled outside the switch: it records the track and
            // shows the progress dialog, whose onPrepareDialog starts the fetch.
            if (groupId != TRACK_INFO_REQUEST) {
                switch (groupId) {
                    case RINGTONE_REQUEST:
                        if (ringtoneEnabled) {
                            // With write-settings allowed the flow moves on to storage permission;
                            // otherwise the user is first sent to the settings screen.
                            if (canWriteSettings()) {
                                setSoundWithPermission(RINGTONE_REQUEST, itemId);
                            } else {
                                requestWriteSettings(RINGTONE_REQUEST, itemId);
                            }
                            return true;
                        }
                        break;
                    case NOTIFICATION_REQUEST:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(NOTIFICATION_REQUEST, itemId);
                            } else {
                                requestWriteSettings(NOTIFICATION_REQUEST, itemId);
                            }
                            return true;
                        }
                        break;
                    case ALARM_REQUEST:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(ALARM_REQUEST, itemId);
                            } else {
                                requestWriteSettings(ALARM_REQUEST, itemId);
                            }
                            return true;
                        }
                        break;
                    case SHARE_REQUEST:
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                // A null playlist or item shows a toast and sends nothing.
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = describeTrack(audioItem);
                                    String shareText = text;
                                    // Fallback share text built from the app title for when
                                    // describeTrack returns an empty string.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        // Only cache-and-play and play set this; it triggers the title and event
                        // calls after the switch.
                        boolean logEvent = false;
                        switch (groupId) {
                            case CACHE_AND_PLAY_REQUEST: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        // A fresh id per request keeps each PendingIntent from
                                        // replacing an earlier one with the same request code.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentList = this.playlist;
                                        String title = audioItem.title;
                                        Intent svc = new Intent("telvadex.app.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        svc.putExtra("telvadex.app.extra.TRACK_INDEX", itemId);
                                        svc.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                                        if (currentList != null) {
                                            svc.putExtra("telvadex.app.extra.PLAYLIST_ID", currentList.id);
                                        }
                                        svc.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio115927_PlaylistManager.getActionPrefix());
                                        if ((title != null) && (!title.isEmpty())) {
                                            svc.putExtra("telvadex.app.extra.TITLE", title);
                                        }
                                        // The manager's load intent travels with the play intent
                                        // as its own PendingIntent, so the service receives both
                                        // the playlist id and a way to load the playlist file.
                                        final Intent loadIntent = Audio115927_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        svc.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                        IdGenerator.nextId(), loadIntent, 0));

                                        // The whole play request is wrapped in a PendingIntent and
                                        // handed over with the download rather than started now.
                                        final PendingIntent pi = PendingIntent.getService(this, requestCode,
                                                svc, 0);
                                        if (pi != null) {
                                            // With a bound cache service the download starts
                                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY
                                            // set carries the same PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.startDownload(audioItem.uri, false, true, pi);
                                            } else {
                                                // Uses the application context so the started
                                                // service does not hold on to this activity.
                                                final Intent download = new Intent(
                                                        "telvadex.app.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                                download.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                                download.putExtra("telvadex.app.extra.AUTOPLAY", true);
                                                download.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", pi);
                                                startService(download);
                                            }
                                            logEvent = true;
                                            break;
                                        }
                                        // Reached only when no PendingIntent was returned; the
                                        // request is dropped with a message.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                            }
                            break;
                            case CACHE_DOWNLOAD_REQUEST: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        // A bound service downloads directly; otherwise a DOWNLOAD
                                        // intent with AUTOPLAY false asks the cache service to
                                        // fetch it.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent svc = new Intent(
                                                "telvadex.app.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        svc.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                        svc.putExtra("telvadex.app.extra.AUTOPLAY", false);
                                        startService(svc);
                                        return true;
                                    }
                                }
                            }
                            break;
                            case CACHE_CANCEL_DOWNLOAD_REQUEST: {
                                // Cancelling needs the bound service; without it nothing happens
                                // and the menu choice still counts as handled.
                                if (this.playlist != null && cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                            }
                            break;
                            // Both groups go through playTrack; picking a cached copy over the
                            // stream is left to the service.
                            case PLAY_REQUEST:
                            case PLAY_FROM_CACHE_REQUEST:
                                playTrack(itemId);
                                logEvent = true;
                                break;
                            case PAUSE_REQUEST: {
                                // Pause and stop act only when this track is the current one on
                                // the service's list; otherwise nothing is sent.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    final Intent svc = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(svc);
                                    return true;
                                }
                            }
                            break;
                            case STOP_REQUEST: {
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    final Intent svc = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(svc);
                                    return true;
                                }
                            }
                            break;
                            case RESET_POSITION_REQUEST: {
                                if (audioService != null && playlist != null) {
                                    boolean needUpdate = false;
                                    // For the playing track the service seeks to 0 and the stored
                                    // progress is zeroed; for any other track only the stored
                                    // progress is zeroed, which needs the cache service.
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        }
                                        needUpdate = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        needUpdate = true;
                                    }
                                    // The redraw shows the reset progress in the row.
                                    if (needUpdate) {
                                        RecyclerView.Adapter adapter = recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                            }
                            break;
                            case DELETE_FILE_REQUEST: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        final Intent svc = new Intent(
                                                "telvadex.app.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        svc.putExtra("telvadex.app.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(svc);
                                        return true;
                                    }
                                }
                            }
                            break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        if (logEvent) {
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Recorded before showDialog because onPrepareDialog for dialog 3 reads
                    // pendingItem to choose and start the fetch.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Every group that did not return earlier ends here, so the menu is closed as handled.
            return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio115927_activity_title);
        // The music controls live in a ViewStub that is inflated with the music_controls layout
        // here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(-1);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Filled here so updatePlayPauseButtons can reuse the same views without another lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain a RecyclerView with this id; the calls below assume it is there.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes need no relayout of
        // the list view itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		// Filled only once; a non-default value set elsewhere is kept.
		if (accentColor == -1) {
			accentColor = AppTitles.getDefaultTitleId(this);
		}

        // True when a saved Bundle shows an info fetch was under way, which sets the maximum file
        // age to 0 below.
        boolean gettingTrackTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem =
                savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackTrackInfoTask = (pendingItem != null);
            trackInfoTitle = savedInstanceState
                .getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                .getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the last title at once so it survives rotation even before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before recreation is started again once the options menu exists.
            refreshInProgress = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable =
                    savedInstanceState.getBoolean(EXPANDABLE);
		}

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            pendingAutoPlayTrack = intent
                    .getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only the explicit track extra starts autoplay here.
        autoPlayPending = false;
        // When the manager is idle this instance decides how to get the playlist; when it is busy,
        // its broadcast will deliver the list instead.
        if (!Audio115927_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Audio115927_track_types,
                        R.array.Audio115927_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day normally, but 0 while an info dialog is shown or being fetched. Example:
                // a restored fetch gives loadPlaylistFile(0), while a plain launch gives the
                // one-day value.
                long maxAge =
                        (((!showingTrackInfo) && (!gettingTrackTrackInfoTask)) ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays, with
                // modes from prefs and this class as owner, then bound to the adapter at once.
                final Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio115927_track_files,
                        R.array.Audio115927_track_titles,
                        R.array.Audio115927_track_descriptions,
                        R.array.Audio115927_track_types);
                // Modes come from the player prefs, so a rebuilt list keeps the user's last
                // shuffle and repeat choices.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start expandability is recomputed; after recreation the saved values of
            // both flags are kept.
            if (savedInstanceState == null) {
                needRefresh =
                    (playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio115927_track_types,
                                    R.array.Audio115927_track_files));
            }
            // If the manager is expanding, the spinner is requested now and shown once the options
            // menu exists.
            if (Audio115927_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is captured so later code can compare it; it is only recorded here.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's foreground colour until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach into this
                // view after creation.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from refilling the
                                // dialog and lets onCreate use the one-day file age again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Shown while a fetch runs; the fetch itself starts in onPrepareDialog, which runs
            // each time the dialog is shown.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(
                    R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a fetch is recorded; removeDialog then makes
                        // the next request build a new progress dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            }
	        default:
	            return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The same show-as-action setting is applied twice before the icon is set.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			menu.removeItem(R.id.share);
		}
        // A refresh requested before the menu existed starts its spinner here, now that the item
        // can be found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Cleared so a cancelled fetch leaves no track behind.
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stores the scroll position and track before the playlist is rebuilt from its
            // resources.
            case R.id.refresh: {
                savePlaybackState();
                requestPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                // The submenu item chosen maps straight to a mode, and no toast is shown for it.
                Playlist.ShuffleMode mode =
                        (item.getItemId() == R.id.shuffle_mode_on) ?
                                Playlist.ShuffleMode.SHUFFLE :
                                Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (item.getItemId() == R.id.repeat_mode_single) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                } else if (item.getItemId() == R.id.repeat_mode_all) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                }
                // Repeat counts as handled only when a playlist exists to carry the mode.
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            // Builds share text from the service when it is prepared, otherwise from this list's
            // current track, and falls back to the app title. Example: now-playing "Song" on a
            // remote item gives listening_to("Song") followed by a space and the item's URI.
            case R.id.share: {
                String text = "";
                // The service's now-playing text wins because it may carry stream titles that the
                // playlist does not hold.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null)
                            && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // Ensures the share sheet never gets empty text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            // Stop is marked handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
            break;
            default:
                break;
        }
        // Items this switch does not handle are offered to super.
        if (!handled) {
            boolean rc = super.onOptionsItemSelected(item);
            if (rc) {
                return true;
            }
            return false;
        }
		return true;
	}

    @Override
    protected void onPause() {
        super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view exists, so a stale dialog
            // keeps its old contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView
                    .findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(
                            getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView
                    .findViewById(R.id.artist_heading);
                View horizontalLine = trackInfoView
                    .findViewById(R.id.artist_line);
                TextView text = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, server and description each follow the same rule: heading,
                // divider and text visible with text, all gone without.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                    .findViewById(R.id.album_heading);
                horizontalLine = trackInfoView
                    .findViewById(R.id.album_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                    .findViewById(R.id.year_heading);
                horizontalLine = trackInfoView
                    .findViewById(R.id.year_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                    .findViewById(R.id.description_heading);
                horizontalLine = trackInfoView
                    .findViewById(R.id.description_line);
                text = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only for the description section.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's views are laid out,
                            // when the offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied to a final local for use in the callbacks and fetch tasks below.
            final AudioItem a = pendingItem;
            if (a != null) {
                // Live streams run a fetch only when the URI differs from lastBadHtml. Otherwise
                // the dialog shows at once with TrackInfo2.empty().
                if (a.type.isLiveStream()) {
                    // A live stream is fetched only when its URI is new; otherwise the dialog
                    // shows at once without server details.
                    if (isNewBadHtml(a.uri)) {
                        pendingItem = a;
                        DialogHost.DialogListener listener = new TrackInfoDialogListener(this, a);
                        DialogHost task = new DialogHost(listener);
                        metadataTask = task;
                        task.execute(new String[]{a.uri});
                        return;
                    }
                    showTrackInfoDialog(a, TrackInfo2.empty());
                    return;
                }
                pendingItem = a;
                TrackInfoListener listener = new TrackInfoLoadedListener(this, a);
                // Bundled tracks are read from their asset file descriptor; any other non-live
                // track is fetched from its URI.
                if (a.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    metadataTask = task;
                    try {
                        String fileName = a.uri;
                        // The playlist folder prefixes the asset name: folder "music" with URI
                        // "a.mp3" opens "music/a.mp3"; a null or empty folder leaves the URI as it
                        // is.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder))) {
                            fileName = folder + "/" + a.uri;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened the request is cleared and
                        // ShowTrackInfoTask is posted in place of a fetch.
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new ShowTrackInfoTask(this, a));
                        }
                        return;
                    }
                }
                // Plain tracks are read from their URI in the background; the listener receives
                // the result.
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{a.uri});
                return;
            }
            // Without a pending item nothing is fetched, so the progress dialog is removed instead
            // of waiting.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu subMenu = shuffleSubmenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu subMenu = repeatSubmenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unexpected mode check the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_REQUEST: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_REQUEST: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        // Cleared on every answer, including codes passed to super, so an old request never fires
        // later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
		super.onRestart();
        // Only expandable playlists depend on the manager; fixed lists were built in onCreate and
        // need nothing here.
        if (playlistExpandable) {
            AdHelper.reset();
            // Any status other than EXPANDED or SAVED leaves the list as it is.
            PlaylistStatus mgrStatus = Audio115927_PlaylistManager.readStatus(this);
            if (mgrStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (mgrStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache service is bound in the same step, so it is bound only when the player service
        // is neither bound nor binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svc = new Intent("telvadex.app.audio.action.START", null, this,
                    AudioService.class);
            svc.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            // A plain intent suffices for the cache service; its connection callback does the
            // setup work.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "telvadex.app.broadcast.STATE_CHANGED");
            filter.addAction("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
            filter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
            filter.addAction("telvadex.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("telvadex.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
		if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("telvadex.app.Audio115927.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection completes, so it may first show the no-track state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
	}

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager reports a save already in progress.
        if (playlistExpandable && !Audio115927_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        // Cancelled before unbinding, since the task reads the cache service through this
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // serviceBinding is cleared together with serviceBound, so the next onStart can bind
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next refresh finds the views again.
        titleView = null;
        seekBar = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        stopRefreshSpinner();
    }

    @Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 leaves the control bar background unchanged.
		if ((bgColor != -1)) {
            toolbarColor = bgColor;
            LinearLayout controlBarFG = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBarFG != null) {
                controlBarFG.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	public class AudioCacheServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        }
	}

	/**
	 * Reacts to player broadcasts only while the service plays this playlist: state changes update
	 * buttons, seek bar, blink and title; position changes move the seek bar; now-playing text and
	 * errors set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            boolean isPlayingThisPlaylist =
                    Audio115927.this.isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                    intent.getStringExtra("telvadex.app.extra.STATE");
                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and resets the time at once, before the
                    // track has actually started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player blanks a real title but leaves the no_track text as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Also leaves a null status untouched.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns the full refresh so duration, title and the once-a-second
                    // progress loop start.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position on screen and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");
                // Empty text from the service shows no_track instead of a blank title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // When the player has stopped and a real title is already showing, the new
                    // text is replaced by an empty one. Example: status "Song", stopped, new text
                    // "Other" gives an empty title.
                    boolean stopped =
                            (audioService != null)
                            && (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped);
                    if (stopped) {
                        boolean stillHasValidTitle =
                            ((statusText != null)
                            && (!statusText.equals(
                                getString(R.string.no_track))));
                        if (stillHasValidTitle) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
			} else if ("telvadex.app.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("telvadex.app.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line; a missing message leaves the title as it is.
                String errorMessage =
                        intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!"telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "telvadex.app.SetRingtoneService.ERROR".equals(action);
            }
		}
	}

	/**
	 * Receives the playlist manager's broadcasts: a loaded or expanded list replaces this one and
	 * is passed to the service, a failed load triggers an expand, and an expand error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, using the old list: no service, or a
                // service holding a different non-null list, means the service is not updated
                // below.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                // Modes come from prefs because the manager's list does not carry the user's
                // choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static holder; with null nothing
                // changes.
                Playlist newPlaylist = Audio115927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // A loaded list is written straight back out through the manager.
                    savePlaylistFile();
                    // Only a service that had no list or the old list of this screen gets the new
                    // one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
			} else if ("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                requestPlaylistExpand();
			} else if ("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the file is not saved from here and the
                // spinner stops.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio115927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when the manager returned no list.
                stopRefreshSpinner();
			} else if ("telvadex.app.Audio115927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("telvadex.app.Audio115927.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand error needs an action here; save and load errors change nothing
                // on screen.
                String statusName = intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}

	/**
	 * Private prefs file shared by all instances of this screen for the shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPrefs() {
		SharedPreferences settings = getSharedPreferences(ACTION_PLAYER_PREFS, MODE_PRIVATE);
		return settings;
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored; the playlist or service value is
     * used only when no prefs file is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            // An unknown stored name makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        // Checked only when prefs were unavailable.
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                (audioService != null) ? audioService.getRepeatMode() :
                Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored; the playlist or service
     * value is used only when no prefs file is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                (audioService != null) ? audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the first fully visible list row plus the playlist's player state and current index
     * into the activity preferences; nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0 so the list reopens at the
			// top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
			// getPreferences is private to this activity, separate from the player prefs file.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(LIST_INDEX_PREF, index);
                    if (playlist != null) {
                        // Player state and index are written only when a playlist exists; the list
                        // position is always written.
                        prefsEditor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
					prefsEditor.commit();
				}
			}
		}
	}

    /**
     * True only when the service's playlist isSameAs this one. A true result also guarantees
     * audioService is non-null.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the service, keeping the track it is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds exactly this list nothing is realigned; a list
                // that is not isSameAs the new one leaves the service untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it points at the item being played
                    // in the new list too. Otherwise the playing item is looked up there, first as an
                    // item and then by URI. If it is not found, the new list's index stays as it
                    // was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state, so rows and saved state agree
                // with the player.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached for a service with no list too, so it always ends up holding the new
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the controls in line with the service: enabled with live position and duration when
     * it plays this list, or reset to no track, 0:00 and a disabled seek bar otherwise.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh every time because onStop drops the reference; without a seek bar
        // nothing below runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingThisPlaylist already requires a service, so this branch covers only this
            // list being played.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                // Until prepared the duration is unknown, so the bar just resets to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is showing, so a newer
                    // title from a broadcast is not overwritten.
                    if ((titleView == null) || (null == this.statusText) ||
                            (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time = null;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    // An unknown duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormatter
                            .format(duration) : "0:00";
                    setTotalTimeText(time);

                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code must not loop back
                        // into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(
                        audioService.isPlaying());
            } else {
                // The seek bar is disabled so it cannot be dragged while another list or nothing
                // is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows drop any playing marks once this list is not playing.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes the bar and time while keeping the title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager service to save the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylistFile() {
        final Intent svc = new Intent("telvadex.app.Audio115927.PlaylistManager.action.SAVE", null, this,
                Audio115927_PlaylistManager.class);
        svc.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is placed in the manager's static holder before the service starts, so the save
        // picks up this instance.
        Audio115927_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Stores the text even when the view is missing, so statusText always reflects the last title.
     */
    private void setTrackTitle(String statusText) {
        // The parameter shadows the field, hence the explicit this.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Starts the blinking of the current-time view.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the time visible so a blink cannot leave it hidden; without a known
     * time view the blinker keeps running.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons reflect the stored modes rather than a particular list.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it when
     * done; the result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void requestPlaylistExpand() {
        final Intent svc = new Intent("telvadex.app.Audio115927.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio115927_PlaylistManager.class);
        // An empty list with this screen's path, modes and owner is placed in the manager before
        // the service starts, so the expansion fills in this shell.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Must happen before startService so the manager finds the shell when it handles EXPAND.
        Audio115927_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio115927_track_files);
        svc.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio115927_track_titles);
        svc.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio115927_track_descriptions);
        svc.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio115927_track_types);
        svc.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expanded list is saved right away, so the next launch can load the file instead of
        // expanding again.
        svc.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        // Shown now, or recorded until the options menu exists.
        startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use, restores the
     * saved scroll position, and runs any pending autoplay if the service is ready.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }
        // The first call creates the adapter with this activity as listener; later calls only swap
        // its playlist.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this,
                            this, playlist,
                            R.layout.audio_list_row_audio115927);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the index savePlaybackState stored, or 0 on first launch.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a list and a service; otherwise it waits for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts only when the player is stopped, or paused on another list, so an active
                // session on this list is not interrupted.
                if ((audioService.isStopped())
                        || ((audioService.isPaused())
                        && (!isPlayingThisPlaylist))) {
                    playTrack(pendingAutoPlayTrack);
                }
                // The request is consumed even when the check above declined to play.
                pendingAutoPlayTrack = -1;
            } else {
                // Without an explicit track, nothing happens unless autoPlayPending is set.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped())
                            || ((audioService.isPaused())
                            && (!isPlayingThisPlaylist))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view; before the menu
     * exists it only records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // Remembered so onCreateOptionsMenu starts the spinner once the item exists.
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

}
