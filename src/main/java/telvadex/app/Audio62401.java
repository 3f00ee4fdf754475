/*
 * Shows one fixed audio playlist with transport controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps the per-track download state. The playlist
 * is either built directly from resource arrays in onCreate or, when it is expandable, loaded,
 * expanded and saved by Audio62401_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers; onStop undoes
 * each of these steps. The playlist field, the audioService reference and the autoplay fields are
 * shared state: whichever of onServiceConnected or refreshAdapter first sees both a playlist and a
 * service consumes the autoplay request. Shuffle and repeat modes live in SharedPreferences and
 * are re-read there whenever a mode is needed.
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio62401 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity keyed by
     * "material" can be reached from this one.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the type label and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean defaultEnabled = true;

    /**
     * Created anew each time the cache service connects, and cancelled and cleared in onStop, so
     * at most one sync pass belongs to a started activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. serviceBindRequested stops onStart and playTrack from issuing a second bind while
     * one is still outstanding; onStop resets both flags.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * On connection this reconciles the activity and the service. It refreshes the controls,
     * resumes the pause blink, then gives the service this playlist if it has none, or adopts the
     * service's own instance if it holds an equivalent one, and finally consumes any pending
     * autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. audioService may still be null after this, which
            // is why each later use in this method checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateControls();

            // Restarts the blinking time display after reconnecting to a service that is paused on
            // this playlist, because the blink timer was stopped in onStop.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTask != null) {
                    titleBlinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this activity's one, and
                // playback will start at position 0 without auto-resume.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    // Adopting the service's instance means the activity, the adapter and the
                    // service all share one Playlist object, so index and state changes made by
                    // the service show up in the list rows.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // An explicit track from the launch intent wins over the generic pending flag.
                // Both are cleared so that a reconnection does not start playback again. When the
                // playlist is still null here, refreshAdapter consumes the request later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are driven from the saved preferences rather than from either playlist,
            // so both screens show the mode the user last chose.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * On connection this points the cache service at its shared data file and has it merge in and
     * delete the per-activity file, then starts a CacheSyncTask to reconcile item states with the
     * files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            String filename = "audio_cache.dat";
            cacheService.setCurrentFile(filename);
            cacheService.mergeAndDeleteFile("Audio62401_cache.dat");

            // The back-reference must be set before execute, because doInBackground reads the
            // activity's fields through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio62401.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheApi;

    /**
     * The list of tracks; it must exist before refreshAdapter, playTrack or the state receivers
     * run, since they read its adapter without a null check on the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the options menu should keep the refresh item, which holds for expandable
     * playlists; it is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set in onCreateOptionsMenu; stays null until the menu exists, or when the refresh item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu was built;
     * onCreateOptionsMenu applies it and showRefreshItem clears it.
     */
    private boolean startProgressWhenReady;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Keys in the named preference file, which holds the shuffle and repeat modes. The list index,
     * player state and current track are written by savePlaybackState to the activity-private
     * getPreferences file instead.
     */
    private static final String PREFS_NAME = "telvadex.app.AudioActivity";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYER_STATE = "playerState";

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVE_BAD7_HTML = "LastBad7Html";
    private static final String SAVE_ITEM_NEEDING_INFO = "GettingTrackInfo";
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static final String SAVE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch-intent extras; a non-negative AutoPlayTrack asks for that track to start once the
     * playlist and service are both ready.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * These codes serve as permission request codes, as pendingRequestCode values and as switch
     * keys in setAsSound and onRequestPermissionsResult, so each must stay distinct.
     */
    private static final int PERMISSION_WRITE_FOR_RINGTONE = 1;
    private static final int PERMISSION_WRITE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_WRITE_FOR_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only for this code.
     */
    private static final int SET_AS_PERMISSION_REQUEST_CODE = 50;

    /**
     * The playlist shown in the list. It may be null until building or loading finishes, and it
     * may be replaced by the service's instance on connection.
     */
    private Playlist playlist;

    /**
     * -1 means no sound request is pending. Both are set at the start of the permission flow and
     * reset on every way out of it.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle and is saved across recreation; comparisons
     * against the no_track string decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * A single Toast is created lazily and reused, with only its text replaced for each message.
     */
    private Toast toast = null;

    /**
     * -1 means unset; onCreate fills it from AppTitles, and sharing uses it to look up the title
     * text for the fallback message.
     */
    int accentColor = -1;
    /**
     * Tints for the controls, starting as mostly opaque white; applyThemeColors replaces both,
     * with secondaryColor used for inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Each flag gates both adding the matching context-menu entry and acting on its selection; all
     * are enabled here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareActionVisible = true;
    private boolean titleBlinkVisible = false;
    /**
     * True when the playlist is produced by the playlist-manager service. It decides whether
     * onCreate loads, onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread even when posted from a lookup callback.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips currentTimeView between visible and invisible, so successive runs
            // make it blink. The null check covers runs before the view has been looked up.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * -1 means no track was requested by the launch intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service for the position each second and reschedules itself only while playing, so
     * the loop ends on its own when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // -1 means the position is unknown; the seek bar then gets -1, which the progress bar
            // clamps to its minimum, and the label shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds share text from an item's metadata and wraps it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", album empty and year "1999" gives "Song (A,
                // 1999)"; with only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;
                // Remote items also carry their address after a space, so the shared text points
                // at the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, the item's uri alone is used; a null item leaves the text empty
                // before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Stores the request type and track before anything else, because the permission dialog and
     * system callback arrive later and only these fields tell them what to set. With storage
     * permission already granted it calls setRingtone straight away.
     */
    private void setAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user is asked first; only the
            // OK button leads to the system permission prompt, and any other way out clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Audio62401.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: asks directly, and onRequestPermissionsResult continues
                // with the stored track index.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps each request code to a RingtoneManager sound type; any other code sets nothing
            // but still clears the pending request below.
            switch (requestCode) {
                case PERMISSION_WRITE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_WRITE_FOR_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_WRITE_FOR_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system page where write-settings access is granted for this package,
     * after confirmation. onActivityResult checks the grant on return and resumes through
     * setAsSound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:telvadex.app"));
                        startActivityForResult(intent, SET_AS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing the maximum
     * acceptable age in milliseconds; callers pass one day, or 0 while a track-info dialog is
     * being restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("telvadex.app.Audio62401.PlaylistManager.action.LOAD", null, this, Audio62401_PlaylistManager.class);
        String filename = "Audio62401_playlist.json";
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Builds an OK/Cancel dialog. Both buttons share one click listener, so that listener tells
     * them apart through its which argument; the cancel listener covers back presses and outside
     * taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onConfirmListener).setNegativeButton(android.R.string.cancel, onConfirmListener).setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Track-info dialog state. showingTrackInfo is true from showTrackInfo until the dialog is
     * confirmed or cancelled; the text fields and scroll offset are saved across recreation so the
     * dialog can be refilled by onPrepareDialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running; it is saved across recreation, so a restored fetching
     * dialog starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; it is cancelled when the fetching dialog is cancelled and when the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Both dialog listeners only clear showingTrackInfo, so a later recreation does not reopen the
     * dialog.
     */
    private DialogInterface.OnCancelListener trackInfoCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    };

    private DialogInterface.OnClickListener trackInfoListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            showingTrackInfo = false;
        }
    };

    /**
     * Called when a lookup finishes. It clears the request at once, then posts the UI work to the
     * main thread: it removes the progress dialog, fills the info fields and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    {
                        String shoutcastInfo = "";
                        // TrackInfo2.empty() is compared by reference. Only that shared
                        // instance, or null, counts as having no server data.
                        if (result != null && result != TrackInfo2.empty()) {
                            String lineSeparator = System.getProperty("line.separator");
                            // Example: item title "Radio" with server song title "Tune" gives
                            // "Radio", two line separators, then "Tune"; an empty song title
                            // leaves just "Radio".
                            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                            // Five server lines: online when streamStatus is non-zero and offline
                            // otherwise, then current and unique listeners, peak, maximum and
                            // bitrate.
                            shoutcastInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Artist, album and year are cleared, so those dialog sections are hidden;
                        // only the title, the server lines and the item's own description are
                        // shown.
                        trackInfoShoutcast = shoutcastInfo;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' first step once a result is in: the request is over.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The track-info helpers' step after the fields are filled: the dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, refreshes the list and
     * indicator, persists the mode with a synchronous commit, and shows the message when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both lists already share an order, the service list is not shuffled again,
                // so the two stay in step after the local shuffle.
                boolean isSamePlaylist = playlist != null && svcPlaylist.hasSameOrder(playlist);
                if (!isSamePlaylist) {
                    svcPlaylist.shuffle();
                }
            }
        }

        refreshAdapter();

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle gets the primary tint; sequential resets the icon and gets the secondary tint; any
     * other mode takes the secondary look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the repeat indicator: all-tracks and one-track use the primary color, off uses the
     * secondary color, and one-track switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the local playlist, the indicator and the saved mode; a null
     * or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Last stream address whose page was fetched; volatile because lookups may touch it off the
     * main thread. hasNewHtml compares against it, and it survives recreation through the saved
     * state.
     */
    volatile String lastHtml;

    /**
     * Keeps exactly one of play and pause visible: pause only when the service is playing this
     * activity's playlist, play otherwise. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url that differs from lastHtml; while lastHtml is null, every non-null
     * url counts as new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * False when the cache service is not connected or the name is empty; otherwise checks the
     * disk path the service maps the name to.
     */
    private boolean cacheFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and the indexed item
     * exist, that the item is not a live stream, and that ringtones are set only on devices with
     * telephony, showing a toast for each failure. It then hands the item, folder and sound type
     * to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time label up once and caches it; a missing view makes this a no-op.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Picks the control colors and tints every control.
     */
    private void applyThemeColors(int textColor) {
        // -1 means no text color was supplied, so the foreground color of the toolbar overlay
        // theme is used; with no overlay theme, primaryColor keeps its previous value.
        if (textColor == -1) {
            int overlayTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (overlayTheme != 0) {
                Context rootColorRes = ThemeUtils.wrapTheme(this, overlayTheme);
                int rootColor = ThemeUtils.getForegroundColor(rootColorRes);
                textColor = rootColor;
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // The inactive color for shuffle and repeat is derived from the overlay theme when there
        // is one, and otherwise equals the primary color.
        int shuffleRepeatColor = primaryColor;

        int overlayTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (overlayTheme != 0) {
            Context rootColorRes = ThemeUtils.wrapTheme(this, overlayTheme);
            shuffleRepeatColor = ThemeUtils.getInactiveColor(rootColorRes, primaryColor);
        }

        secondaryColor = shuffleRepeatColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Looks the current-time label up once and caches it, so titleBlinkTask and stopTitleBlink can
     * reach it afterwards.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track through the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is moved first, so even when the item lookup or service check below stops
            // early, the list highlight already shows the chosen row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; an index it cannot resolve ends the call before
        // the service is touched.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play intent carries the track index. Nothing reaches the service while
            // audioService is null, as before the first connection.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("telvadex.app.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view forces the next updateControls to replace the title
            // with the service's now-playing text.
            titleView = null;
            // Binds only when not already bound; otherwise the controls are refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String getSoundTypeName(int type) {
        final String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * statusText is stored even when the view is missing, so the saved state still keeps the last
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist-manager service. It
     * hands over an empty Playlist carrying only the path, load mode, saved modes and owner, sends
     * the array resource ids, and asks for a save afterwards. Refresh progress is shown until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("telvadex.app.Audio62401.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62401_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String filePathPrefix = "Audio62401/playlist_467161_477809_62401";
        builder.path = filePathPrefix;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The shell playlist is published through the manager's static current-playlist slot
        // before the service is started.
        Audio62401_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62401_track_files);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62401_track_titles);
        intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62401_track_descriptions);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62401_track_types);
        String filename = "Audio62401_playlist.json";
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Publishes the current playlist in the manager's static slot, then asks the service to write
     * it to the JSON file; any reply arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("telvadex.app.Audio62401.PlaylistManager.action.SAVE", null, this, Audio62401_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio62401_playlist.json");
        Audio62401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles playlist-manager replies. Loaded and expanded results replace the playlist with the
     * saved modes applied, hand it to the service and refresh the screen; a failed load triggers a
     * full expansion; of the error statuses only an expansion error changes the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced: true when the service
                // has no playlist or is playing this activity's one, so only then is the new list
                // pushed to the service below.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes come from the preferences, since a freshly loaded playlist does not
                // reflect the user's current choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio62401_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles with the service before the adapter redraws, so the highlighted
                    // row already matches the service's current track.
                    setNewPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Saves straight after a successful load.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Resumes the blinking time display if the service turns out to be paused on
                    // the new list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                    }
                }

            } else if ("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is built from the resource arrays
                // instead.
                expandPlaylist();

            } else if ("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, minus the extra save (the expand request
                // already asked for one) and the control refresh; it also hides the refresh
                // progress.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio62401_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setNewPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();

            } else if ("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("telvadex.app.Audio62401.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name.
                final String status = intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // An expansion error falls through into the empty cases after hiding
                            // the progress item.
                            hideRefreshItem();

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the loaded playlist to the service, keeping the service's current track selected
        private void setNewPlaylist(Playlist loadedPlaylist) {
            // Does nothing without a service or a loaded list; a service that has no list simply
            // receives the loaded one.
            if (audioService == null || loadedPlaylist == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null) {
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
                return;
            } else if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already stored the loaded list in playlist, so this compares the
                // service's list with it. When they are identical the index search is skipped;
                // when the service holds an unrelated list, the service is left alone.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it points at the item the service
                    // reports as current in the loaded list too. Otherwise the item is looked up
                    // in the loaded list, first as an item and then by URL.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex != -1 && loadedPlaylist.isValidIndex(servicePlaylistIndex) && AudioItem.areSame(loadedPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {

                    } else {
                        servicePlaylistIndex = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            int loadedPlaylistIndex = loadedPlaylist.indexOf(serviceItem);
                            if (loadedPlaylistIndex != -1) {
                                servicePlaylistIndex = loadedPlaylistIndex;
                            } else {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list on its own current
                    // index.
                    boolean isAllowed = loadedPlaylist.isValidIndex(servicePlaylistIndex);
                    if (isAllowed) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // Copies the service's playback state into the loaded list before the handover, so
                // rows render the right play state at once.
                loadedPlaylist.playerState = audioService.getPlaybackState();
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * The named preference file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, with OFF when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_name = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf either returns a constant or throws for an unknown stored name, so the
            // fallback below runs only when no preferences object is available.
            mode = Playlist.RepeatMode.valueOf(mode_name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns the saved shuffle mode, SEQUENTIAL when nothing is stored; the same valueOf rule
     * makes the fallback branch apply only without preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_name = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(mode_name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position and consumes any pending
     * autoplay once both a playlist and a service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        // The adapter is created only once, with this activity as click and context-menu listener;
        // later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio62401);

            recyclerView.setAdapter(adapter);

        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list index comes from the activity-private preference file written by
        // savePlaybackState, not from the named file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay never interrupts the service while it plays, or while it is paused on this same
        // playlist; only a stopped service or one paused on another list is started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is dropped after one attempt, whether or not it
                // started playback.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whenever both a playlist and a service exist, so the generic request is
            // tried at most once.
            autoPlayPending = false;
        }
    }

    /**
     * True whenever the service holds a playlist equivalent to this one, whatever its playback
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime write-settings grant exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of none hides the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the list scroll position plus the playlist's player state and current track to the
     * activity-private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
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
     * For expandable playlists, returning to the activity re-expands when the manager's status is
     * EXPANDED and reloads with a one-day age limit when it is SAVED; any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio62401_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress display when the menu exists; otherwise
     * the request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress display if the menu exists and always drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;

    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service.
     */
    private void updateControls() {
        // The seek bar is re-found on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // When the service holds this playlist, the bar is enabled and, once prepared, filled
            // from the service; otherwise everything is reset to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when the cached view was cleared (as playTrack
                    // does) or when no real title is shown, so a message set by another path is
                    // not overwritten by a routine refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String timeString = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeString);

                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it is playing this list, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                // Reset path for no service or a service playing another list: the bar is
                // disabled, times read 0:00, the title shows no_track and the blink is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);

                stopTitleBlink();

                // Redraws the rows so no track stays highlighted as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dispatches taps on the transport and mode controls by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the whole playlist to the service and starts the list's current index, or
            // 0 without a playlist, with player type 0. Without a service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("telvadex.app.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                return;
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

        } else if (id == R.id.prev) {
            // Previous and next go through the service when it holds this playlist; otherwise only
            // the local cursor moves and the list redraws.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle based on the saved mode, not the playlist's
            // own field.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }

            return;

        }
        return;
    }

    /**
     * Negative indices are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Mirrors service broadcasts on the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service holds some other playlist, so another
            // screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("telvadex.app.extra.STATE");
                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf accepts nothing
                // else.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the title is updated, the pause button shown and the
                    // progress reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Preparing counts as playing for the buttons, so pause is offered during
                        // buffering.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // On stop the title is blanked, unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // On pause the play button returns and the current time starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change, since their look depends on the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once a seek bar is cached; a missing position
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track; a real text that arrives while the
                // service is stopped blanks the title, unless it already shows no_track.
                String title = intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("telvadex.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("telvadex.app.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference set by cacheConnection before execute; the activity's fields are read
         * through it on a background thread.
         */
        Audio62401 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            // Without a playlist or a cache service there is nothing to reconcile, and false makes
            // onPostExecute skip the redraw.
            if (audio.playlist == null) {
                return Boolean.valueOf(false);
            }

            if (audio.cacheService == null) {
                return Boolean.valueOf(false);
            }

            // isCachingAllowed gates whether a downloaded file may count as present. isAutoDownloadEnabled
            // gates only the resuming of queued downloads.
            boolean hasCacheWifi = CacheSettings.isCachingAllowed();
            boolean hasWifi = CacheSettings.isAutoDownloadEnabled();

            // Becomes true once any item's flag or state has been changed, so the list is redrawn
            // only when needed.
            boolean changed = false;

            // With a service the loop also reconciles play states; without one, the loop further
            // down fixes only the cached flags.
            if (audio.audioService != null) {
                boolean isPlayingList = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                // isCurrent only matters when isPlayingList is true, as each later test checks
                // isPlayingList first, so the placeholder item used otherwise never affects a
                // result.
                final AudioItem currentItem = isPlayingList ? audio.audioService.getCurrentItem() : AudioItem.empty();

                int count = audio.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    final AudioItem item = audio.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.uri;
                    final boolean isCurrent = item.isSameAs(currentItem);

                    if (audio.cacheService.isItemKnown(url)) {
                        CacheItem cacheItem = audio.cacheService.getCacheItem(url);
                        // Example: with caching disallowed, every item flagged as cached loses the
                        // flag even if its file exists; with caching allowed, only items whose
                        // file is missing lose it.
                        if (cacheItem.cached) {
                            boolean hasAllowedCache =
                                    hasCacheWifi && audio.cacheFileExists(cacheItem.fileName);

                            if (!hasAllowedCache) {
                                audio.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasAllowedCache =
                                    hasCacheWifi && audio.cacheFileExists(cacheItem.fileName);

                            if (hasAllowedCache) {
                                audio.cacheService.setItemFlag(url, true);
                            } else {
                                audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        // savedState is read from the CacheItem fetched before the setItemStatus calls
                        // above, so those updates do not affect the checks below.
                        final CacheItem.CacheState savedState = cacheItem.state;
                        // Queued downloads resume only when auto-download is enabled, and only for
                        // cacheable items that are not live streams.
                        if (hasWifi && savedState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                audio.cacheService.download(item.uri);
                            }
                        } else if (savedState == CacheItem.CacheState.PLAYING || savedState == CacheItem.CacheState.STREAMING) {
                            if (!isPlayingList || !isCurrent) {
                                audio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item's state is copied from the service: streaming or playing
                    // while it plays, PAUSED while paused.
                    if (isPlayingList && isCurrent) {
                        CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                        if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (audio.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Neither playing nor paused, as while stopped or preparing: the
                                // item's stored state is left as it is.
                                continue;
                            }
                        }

                        audio.cacheService.setItemStatus(url, newState);
                        changed = true;
                    }
                }
            } else {
                // Service-less pass: the same cached-flag and downloaded-file checks, without
                // queue or play-state handling.
                int count = audio.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    final AudioItem item = audio.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.uri;

                    if (audio.cacheService.isItemKnown(url)) {
                        CacheItem cacheItem = audio.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            boolean hasAllowedCache =
                                    hasCacheWifi && audio.cacheFileExists(cacheItem.fileName);

                            if (!hasAllowedCache) {
                                audio.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasAllowedCache =
                                    hasCacheWifi && audio.cacheFileExists(cacheItem.fileName);

                            if (hasAllowedCache) {
                                audio.cacheService.setItemFlag(url, true);
                            } else {
                                audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread and redraws the list once when the pass changed anything, unless
         * the task was cancelled or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (audio.recyclerView == null) {
                    return;
                }
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the time label visible, so it cannot stay hidden mid-blink;
     * nothing happens before the label is looked up.
     */
    void stopTitleBlink() {
        if (titleBlinkTask != null && currentTimeView != null) {
            titleBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("telvadex.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The group id encodes the action and the item id is the row position; onContextItemSelected
     * decodes both. An invalid position adds no entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info and is offered only for rows with a real item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, which matches the check setRingtone makes.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Wires the controls, restores the saved state, and then obtains the playlist in one of three
     * ways: wait for a manager that is already busy, ask it to load an expandable list, or build
     * the list directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio62401_activity_title);

        // Inflates the music controls into the stub; setInflatedId(-1), the value of View.NO_ID,
        // lets the inflated root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is assumed to be present in the layout; later code uses it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the title id only when it is still unset.
        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultTitleId(this);
        }

        boolean isShowingDialog = false;

        // Restores the track-info dialog fields, the status text and the menu flags after
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(SAVE_BAD7_HTML);

            // A pending lookup item means the fetching dialog was open, which changes the load age
            // chosen below.
            pendingItem = savedInstanceState.getParcelable(SAVE_ITEM_NEEDING_INFO);
            if (pendingItem != null) {
                isShowingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS);

            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }

        // The autoplay track comes from the launch intent; -1 when absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the list. The expandable flag is computed only on first creation;
        // after recreation the restored value stands.
        if (Audio62401_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio62401_track_types, R.array.Audio62401_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio62401_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio62401_track_types, R.array.Audio62401_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally accepts a saved list up to a day old; when a track-info dialog is being
                // restored, passes 0 instead.
                loadPlaylist(!showingTrackInfo && !isShowingDialog ? DateUtils.DAY_IN_MILLIS : 0);

            } else {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                String filePathPrefix = "Audio62401/playlist_467161_477809_62401";
                builder.path = filePathPrefix;
                builder = builder.addTracks(this, R.array.Audio62401_track_files, R.array.Audio62401_track_titles,
                        R.array.Audio62401_track_descriptions,
                        R.array.Audio62401_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and then reused; onPrepareDialog fills them each
     * time they are shown. The info view is kept in trackInfoView so it can be refilled and its
     * scroll position saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, trackInfoListener).setOnCancelListener(trackInfoCancelListener).create();

            case DIALOG_FETCHING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and drops the pending
                // item, so the info dialog does not appear afterwards.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the stored fields, or, for the progress dialog, starts the lookup
     * that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, server info, description) shows its heading,
                // divider and text only when its field is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied in a posted runnable, after the dialog has
                        // laid out its content.
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // A null pending item means nothing to fetch, and the progress dialog is removed
            // further down on a later main-thread turn.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For live streams, server info is fetched only for an address different from
                    // lastHtml; otherwise the dialog opens with the empty result and shows only
                    // the item's own data.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        DialogHost.DialogListener listener = new Audio62401$16(this, item);
                        DialogHost task = new DialogHost(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Non-stream items go through an asset task for bundled files and a stream task
                // for everything else; both report through the same listener.
                pendingItem = item;
                TrackInfoListener listener = new Audio62401$17(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // When the asset cannot be opened, the info dialog still appears. It gets
                        // no lookup result and therefore shows only the item's own title and
                        // description.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio62401$18(this, item));
                        }
                        return;
                    }
                }

                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Saves everything onCreate needs to rebuild the track-info dialogs and the menu state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVE_ITEM_NEEDING_INFO, pendingItem);
        }

        // The last fetched stream address is kept, so hasNewHtml still skips a repeat lookup after
        // recreation.
        outState.putString(SAVE_BAD7_HTML, lastHtml);

        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Handles the options menu. Whenever retValue ends false, the item is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items are handled here and still forwarded to the superclass.
                retValue = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retValue = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise the item falls through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retValue = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retValue = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retValue = false;
                }
                break;

            // Refresh saves the scroll position and player state first, then rebuilds the playlist
            // from the resource arrays.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String shareText = "";
                // With a prepared service, shares its now-playing text plus the current item's
                // address for remote items; otherwise shares the playlist's current item through
                // buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Empty share text falls back to listening_to with the title found from
                // accentColor.
                shareText = shareText.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, accentColor)) : shareText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            default:
                retValue = false;
                break;
        }

        return retValue ? retValue : super.onOptionsItemSelected(item);
    }

    /**
     * Builds the options menu: the share item is pinned with its icon or removed, and the refresh
     * item is kept only when needRefreshAction is set, applying any deferred progress request at
     * once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareActionVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                MenuItem subMenuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Repeat OFF, or any mode not listed, checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad again when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any running info lookup and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Decodes the context-menu group as the action and the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, and onPrepareDialog starts the lookup for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_FETCHING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Sound actions check write-settings access first; without it the system settings page
            // is shown, and onActivityResult resumes the request through setAsSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_WRITE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_FOR_RINGTONE, itemId);
                    }
                    return true;
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_WRITE_FOR_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_FOR_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_WRITE_FOR_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_FOR_ALARM_SOUND, itemId);
                    }
                    return true;
                }

                break;

            // Sharing a row uses buildNowPlayingText for that item and falls back to the app title
            // when the text is empty.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;

            // Download-then-play: builds a pending play intent and a pending playlist-load intent
            // and gives them to the cache service, which runs them once the download finishes.
            // Only cacheable, non-live items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents stay distinct instead of matching one another.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("telvadex.app.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("telvadex.app.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("telvadex.app.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX", Audio62401_PlaylistManager.getBroadcastNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("telvadex.app.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio62401_PlaylistManager.createLoadIntent(this, "Audio62401_playlist.json");
                        playIntent.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        // A null PendingIntent aborts the download request with an error toast.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise the
                        // same request goes out as a DOWNLOAD intent carrying the autoplay intent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;

            // Plain download: directly through the bound cache service, or as a DOWNLOAD intent
            // without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("telvadex.app.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without it the action does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;

            // Both groups start playback of the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row the service is currently playing from this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                    return true;
                }

                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                    return true;
                }

                break;

            // Restart seeks the service to 0 for the current row and resets the saved progress;
            // for any other row it only resets the saved progress, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Deletes the cached file directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("telvadex.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group that breaks out of the switch ends here, so the event counts as handled even
        // when nothing was done.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: continues the stored request when access is now granted
     * (setAsSound may still ask for storage permission), or drops it otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_AS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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

    /**
     * Finishes a storage-permission request for the track stored in pendingTrackIndex, since the
     * callback carries no track. Empty grant results, as when the request was interrupted, count
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_WRITE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_WRITE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, so a later callback
        // cannot reuse it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START action and player type 0, unless a bind is
        // already in place or outstanding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("telvadex.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they see only broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.broadcast.STATE_CHANGED");
            filter.addAction("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
            filter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
            filter.addAction("telvadex.app.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("telvadex.app.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("telvadex.app.Audio62401.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before either service connects, so it usually shows the no-service state until
        // onServiceConnected refreshes again.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * sync pass, unbinds, unregisters and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio62401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared, so later calls look them up again.
        titleView = null;
        seekBar = null;

        if (titleBlinkTask != null) {
            titleBlinkTask.stop();
        }

        // Also drops any deferred progress request.
        hideRefreshItem();
    }

    /**
     * Colors the controls bar with the toolbar swatch and re-tints the controls with the supplied
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int colorSecondary, int textColor) {
        // A local that shadows the field: it holds colorSecondary, and -1 means no background
        // color was supplied.
        int primaryColor = colorSecondary;
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground,
     * then clears the configuration-change mark.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedForConfigChange = false;
    }
}
