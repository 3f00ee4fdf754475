/*
 * Shows one playlist of audio tracks in a list with playback controls, and acts as the client of
 * the separately running playback, cache, playlist-manager and ringtone services. On start it
 * binds AudioService and AudioCacheService and registers local broadcast receivers. The playback
 * and playlist-manager receivers keep the controls, the title line and the list rows in step with
 * what the services report. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved through Audio74356_PlaylistManager, whose outcome comes back as PLAYLIST_*
 * broadcasts. The activity's playlist and the service's playlist are reconciled whenever either
 * side changes, and shuffle and repeat modes are kept in SharedPreferences so every rebuilt
 * playlist gets them back. Track info dialogs, ringtone setting behind two permission steps,
 * sharing and offline caching are driven from the per-track context menu and the options menu.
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
 * The three listener interfaces route input into this activity: onClick handles the transport
 * buttons and the shuffle and repeat indicators, onTrackSelected handles a tap on a list row, and
 * onCreateTrackMenu builds the long-press menu whose choices arrive in onContextItemSelected.
 */
public class Audio74356 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * Set only by audioCacheServiceConnection and read by the context menu actions and
     * CacheSyncTask; while it is null those actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds again only
     * when this is false.
     */
    private boolean cacheServiceBound;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker appChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last non -1 swatch from onToolbarSwatchReady, which is also painted as the
     * background of the controls bar.
     */
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and filled again in each
     * onPrepareDialog; onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it survives recreation through the instance
     * state and is applied after layout by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block built by UiRunner; an empty string hides the whole section in
     * the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose details are being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown, read by onPrepareDialog to start the fetch, and saved as a parcelable so a rotation
     * during the fetch shows the dialog again.
     */
    AudioItem infoItem;
    /**
     * The running metadata request. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference, so it must be set before the task starts.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewMetadata against a stream's uri; it is volatile so writes from a
     * background thread are seen by the UI thread without locking.
     */
    volatile String lastMetadataHtml;

    /**
     * True when the track list has to be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it survives recreation in
     * the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshPlaylistAdapter or the service connection to start track 0 once both the
     * playlist and the service are ready; each of them clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // The RecyclerView and its layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // State of the refresh action and the progress indicator
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is available.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh item at all; it is set only for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only then, and OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It is replaced by loads, expansions and, when the service
     * holds an equal list, by the service's own instance so both sides share one current index.
     */
    private Playlist playlist;


    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppTitles.getDefaultTitleId, and the
     * value is handed to AppTitles.getTitle when a share text falls back to the app title.
     */
    int accentColor = -1;

    /**
     * Mirror of the text last put in the title line, kept even while the view is missing. Several
     * places compare it with the no_track string to decide whether a newer title may overwrite it,
     * and it is restored on recreation.
     */
    private String statusText;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private final int DIALOG_TRACK_INFO = 2;
    private final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission request. setRingtoneWithPermission and
     * onRequestPermissionsResult also use them to choose the RingtoneManager type.
     */
    private final static int PERMISSION_SET_RINGTONE = 1;
    private final static int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Request code of the system write-settings screen, matched in onActivityResult.
     */
    private final static int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Both pending values are -1 when no ringtone request is outstanding. pendingRingtoneType
     * actually holds the playlist position of the chosen track, which startSetRingtoneService
     * receives as audioItemPos.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so rapid mode changes replace its text instead of queueing a new toast
     * for each change.
     */
    private Toast toast = null;
    /**
     * Starting colors; applyThemeColors overwrites both, with the tint becoming the theme's
     * inactive variant of the highlight.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy; nearly every
     * control path checks it for null before use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop, so onStart and playTrack do not bind a
     * second time before onServiceConnected runs.
     */
    private boolean serviceStarting = false;

    /**
     * Feature switches: each one controls whether its entry is added to the track context menu and
     * whether a selection of that entry is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar; when false it is removed from the options
     * menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase of the pause blink; true means the next tick makes the current time view visible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on the main thread, so every runnable posted to it runs on the UI
     * thread, which the dialog calls need.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent under "AutoPlayTrack"; -1 means none. It is
     * consumed once by refreshPlaylistAdapter or the service connection.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time view while playback is paused
    private BlinkTimer blinkRunnerHolder = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view when the flag is on and hides it when it is off, then flips
            // the flag, so ticks alternate; stopTitleBlink stops the timer and forces the view
            // back to VISIBLE.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Fills in the track info fields and shows the track info dialog; must run on the UI thread
    private class UiRunner implements Runnable {
        private AudioItem item;
        TrackInfo2 result;

        UiRunner(AudioItem item, TrackInfo2 result) {
            this.item = item;
            this.result = result;
        }

        @Override
        public void run() {
            // Always closes the progress dialog first. When the result is missing or is the
            // TrackInfo2.empty() instance, only the item's own title and description are shown.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String shoutcastInfo;
            if (result == null || result == TrackInfo2.empty()) {
                trackInfoTitle = item.title;
                shoutcastInfo = "";
            } else {
                // For example, item title "Radio One" with song title "Live Set" gives "Radio
                // One", a blank line, then "Live Set".
                String newline = System.getProperty("line.separator");
                if (result.getSongTitle().length() > 0) {
                    trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                } else {
                    trackInfoTitle = item.title;
                }
                // Any nonzero streamStatus counts as online; zero shows the offline string.
                String online = getString(result.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
                // Five lines in this order: online status, current and unique listeners, peak
                // listeners, max listeners and bitrate, each formatted from a string resource with
                // the result's numbers.
                shoutcastInfo = online + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
            }
            trackInfoShoutcast = shoutcastInfo;
            // Artist, album and year are blanked so onPrepareDialog hides those three sections for
            // stream info.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            // The dialog opens scrolled to the top for each new result; only the restored scroll
            // offset after a rotation differs.
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // showDialog builds the dialog through onCreateDialog on first use and runs
            // onPrepareDialog every time, which copies the fields set above into the views.
            showDialog(DIALOG_TRACK_INFO);
            hasNewMetadata(item.uri);
        }
    }

    /**
     * Clears the pending request first, so a cancel arriving after the result no longer finds a
     * task to cancel, then posts the UI work through the handler whatever thread called this
     * method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        infoItem = null;

        // showDialog() can only be called on the UI thread
        if (handler != null) {
            handler.post(new UiRunner(item, result));
        }
    }

    /**
     * The track-info helpers' first step once a result is in: the request is over.
     */
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
    }

    /**
     * The track-info helpers' step after the fields are filled: the dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers' step just before dialog 2 is shown; the inline path does nothing there.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Builds the share text "listening to" for one item. With title "Song", no album, artist
     * "Band" and year "1999" the inner text is "Song (Band, 1999)"; a remote item then gets a
     * space and its uri appended. An item with no title uses its uri alone, and a null item gives
     * an empty inner text. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                nowPlayingText = audioItem.title;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist)
                            nowPlayingText += ", " + artist;
                        if (haveYear)
                            nowPlayingText += ", " + year;
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear)
                            nowPlayingText += ", " + year;
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second stage of setting a sound, after write-settings access is in place. The pending fields
     * are stored first because the permission result arrives later in onRequestPermissionsResult,
     * keyed by requestCode. If storage access is missing, a rationale dialog or the system prompt
     * is shown; if it is granted, requestCode picks the RingtoneManager type at once.
     */
    private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onFileAccessPermissionDialogClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter; both hold the same
                                // code unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio74356.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button shares this listener, so declining, or any
                                // other button value, drops the pending request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onFileAccessPermissionDialogCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a tap outside the dialog also drops the pending request.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request),
                    onFileAccessPermissionDialogClick, onFileAccessPermissionDialogCancel);
            } else {
                // No rationale is needed, so the system prompt is shown directly and its answer
                // comes back with this requestCode.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission already granted: PERMISSION_SET_RINGTONE maps to TYPE_RINGTONE,
            // PERMISSION_SET_NOTIFICATION_SOUND to TYPE_NOTIFICATION and
            // PERMISSION_SET_ALARM_SOUND to TYPE_ALARM; any other code does nothing.
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second triggers a fresh expansion.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent loadIntent = new Intent("telvadex.app.Audio74356.PlaylistManager.action.LOAD",
            null,
            this,
            Audio74356_PlaylistManager.class);
        loadIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio74356_playlist.json");
        loadIntent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Both buttons are given the same click listener, which tells them apart by its which
     * argument; the cancel listener covers back and outside taps.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onOkClick, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOkClick)
            .setNegativeButton(android.R.string.cancel, onOkClick)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * True for any non-null source that differs from lastMetadataHtml, including every non-null
     * source while lastMetadataHtml is still null; onPrepareDialog uses it to choose between a
     * fresh stream query and the empty result.
     */
    private boolean hasNewMetadata(String dataSource) {
        return dataSource != null && !dataSource.equals(lastMetadataHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it asks
     * the service for the item's path and checks that the file exists. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * First stage of setting a sound when the app may not change system settings. OK opens the
     * system screen for this package, and onActivityResult, matched by WRITE_SETTINGS_PERMISSION,
     * resumes with setRingtoneWithPermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener onWriteSettingsDialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:telvadex.app"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onWriteSettingsDialogCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            onWriteSettingsDialogClick, onWriteSettingsDialogCancel);

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Matches the new playlist up with the playlist currently held by the audio service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // newPlaylist is handed to the service unless the service already holds a playlist that
        // neither matches the activity's playlist nor is the same as newPlaylist. In that one case
        // this returns early and the service keeps what it is playing. Callers set playlist =
        // newPlaylist before calling, so isIdenticalTo(playlist) compares the service's list with the
        // new one.
        if (audioService != null && newPlaylist != null) {
            // Only a service that already holds a playlist can veto the handover; with no service
            // playlist, newPlaylist is passed straight through.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept only while it points at the item the service
                    // reports as current in newPlaylist too. Otherwise the current item is looked up in
                    // newPlaylist, first by item and then by uri. An index that isValidIndex
                    // rejects, such as -1 from a failed lookup, is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but newPlaylist has two items or holds
                    // a different item at 3, so the service's current item is searched for, first
                    // as an item and then by uri.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) { // Try by uri
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied even when the two lists are identical, so
                // rows reflect what is actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached on every path except the early return; the start position is reset so the
            // service does not resume partway through.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A color of -1 means "derive from the toolbar theme": the theme's foreground becomes the
     * highlight, and if the theme attribute does not resolve the previous highlight is kept. The
     * tint is the theme's inactive variant of the highlight, or equal to the highlight without a
     * theme. Transport buttons and time texts get the highlight; the shuffle and repeat indicators
     * get the tint until their update methods recolor them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, theme));
                highlightColor = color;
            }
        } else {
            highlightColor = color;
        }
        tintColor = highlightColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, theme), highlightColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }

        final TextView timeViewCurrent = (TextView) findViewById(R.id.time_current);
        if (timeViewCurrent != null) {
            timeViewCurrent.setTextColor(highlightColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the image colors on the shuffle/repeat indicators
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeViewTotal = (TextView) findViewById(R.id.time_total);
        if (timeViewTotal != null) {
            timeViewTotal.setTextColor(highlightColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, and that the item is not a live stream. Each failure shows a long toast
     * and sends nothing. On success the item, the playlist folder and the RingtoneManager type go
     * to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts are what SetRingtoneReceiver
     * listens for.
     */
    private void startSetRingtoneService(int audioItemPos, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        boolean mediaMounted = (Environment.MEDIA_MOUNTED.equals(sdState));

        if (!mediaMounted) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (null != playlist) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(audioItemPos)) {
                audioItem = playlist.getItem(audioItemPos);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // Only the ringtone type needs telephony; a device without a phone radio can
                    // still set notification and alarm sounds.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time views are looked up lazily and cached, so calls that come before the controls are
     * inflated do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track chosen in the list. The index is applied to the activity's playlist first,
     * and the item is read through the adapter, so the list and the playlist must share one index
     * space. Nothing starts unless both the item and the service exist. The playlist is then
     * handed over with start position 0 and auto-resume off, and the play action is sent with
     * TRACK_INDEX. If the service is not yet bound, binding uses that same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Set the current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Send default command to the audioService to begin playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("telvadex.app.extra.TRACK_INDEX", index);
            startService(intent);

            // Title will be set when service reads current track
            trackTitleView = null;

            // If the service is not bound yet, bind it now. Otherwise, update UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still records
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ===========================================================================================
    // Methods for RecyclerView list
    // ===========================================================================================

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "telvadex.app" + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preferences win, with OFF as the default when nothing is stored, so the playlist and
     * service fallbacks run only when prefs is null. valueOf throws if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // See if we already have repeat mode saved in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If not, get repeat mode from playlist or service
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under the key PLAYLIST_MODE, with SEQUENTIAL as the stored
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // See if we already have shuffle mode saved in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // If not, get shuffle mode from playlist or service
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both playlists. The activity's list is reshuffled on SHUFFLE. The
     * service's list is reshuffled only when it is absent from the activity or hasSameOrder
     * reports a different order, so a shared list is not shuffled twice. The rows are then
     * redrawn, the indicator updated, the mode committed synchronously, and the optional toast
     * shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first so the next track change uses the mode; the playlist copy, the
     * indicator and the stored preference follow, and every later rebuilt playlist reads the mode
     * back through getRepeatMode.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The manager's current playlist is set to an empty shell carrying the path, load mode, modes
     * and owner class before the service starts. The intent then names the four resource arrays
     * for files, titles, descriptions and types and asks for a save after expanding. The spinner
     * runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("telvadex.app.Audio74356.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74356_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Audio74356/" + "playlist_467161_477809_74356";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audio74356_PlaylistManager.setCurrentPlaylist(pb.build());

        expandIntent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74356_track_files);
        expandIntent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74356_track_titles);
        expandIntent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74356_track_descriptions);
        expandIntent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74356_track_types);

        expandIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio74356_playlist.json");
        expandIntent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Returns at once without a RecyclerView. The adapter is created the first time and only given
     * the new playlist afterwards, so its row views stay in place. The list scrolls to the
     * position savePlaylistState stored under listIndex.
     */
    private void refreshPlaylistAdapter() {
        // Set the adapter data on the recycler view, creating a new adapter if necessary
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio74356));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service. An explicit autoPlayTrack starts
        // when the service is stopped, or paused on a different playlist. Example: the service is
        // paused on this same list, so inserted is true and nothing starts, leaving the pause
        // intact. The track request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inserted = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !inserted)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, track 0 starts only when autoPlayPending asked for
                // it, under the same stopped or paused-elsewhere rule.
                if (!autoPlayPending) {
                    return;
                }
                boolean inserted = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inserted)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Each menu entry stores the playlist position as its item id and the action as its group id.
     * An id of -1 goes to the superclass, as does any group not listed below. A listed group
     * reaches the final return true even when its action did nothing, for example when the feature
     * is disabled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get currently selected item from listview
        int audioItemPos = item.getItemId();
        if (audioItemPos == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // Showing the progress dialog runs onPrepareDialog, which reads infoItem and starts
            // the metadata request.
            case 6:
                // Track description
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemPos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        infoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // On API 23 and above, write-settings access is obtained first; once it is present,
            // the storage permission step runs with this position.
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_RINGTONE, audioItemPos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, audioItemPos);
                    }
                    return true;
                }
                break;
            case 2:
                // Set notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, audioItemPos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, audioItemPos);
                    }
                    return true;
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_ALARM_SOUND, audioItemPos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, audioItemPos);
                    }
                    return true;
                }
                break;
            // Sends plain text to any app that accepts ACTION_SEND; a missing playlist or item
            // shows an error toast instead.
            case 4:
                // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemPos);
                        if (audioItem != null) {
                            String currentTitle = buildNowPlayingText(audioItem);

                            if (currentTitle.length() == 0) {
                                currentTitle = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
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
            // Download and play: a PendingIntent to AudioService's PLAY action carries the track
            // index, player type 0, the playlist id, the manager prefix, the title and a nested
            // PendingIntent that reloads the saved playlist. Each PendingIntent gets a fresh
            // IdGenerator request code so one download's intent does not match and replace
            // another's.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemPos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("telvadex.app.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("telvadex.app.extra.TRACK_INDEX", audioItemPos);
                        playIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                            playIntent.putExtra("telvadex.app.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio74356_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("telvadex.app.extra.TITLE", title);

                        Intent intent1 = Audio74356_PlaylistManager.createLoadIntent(this, "Audio74356_playlist.json");
                        PendingIntent pi = PendingIntent.getService(this, IdGenerator.nextId(), intent1, 0);
                        playIntent.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT", pi);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The cache service is called directly while bound; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            // Analytics
                            getEventKey();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // The cached file is deleted directly while the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19:
                // Remove from Offline Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemPos);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(fromUri);
                        } else {
                            Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Same download as above but with AUTOPLAY false, so nothing plays when it finishes.
            case 12:
                // Cache for Offline
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemPos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing is sent.
            case 13:
                // Stop Caching
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioItemPos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;
            // If the item is the track the service is on, playback seeks to 0 and the stored
            // progress is reset; for any other item only the cached progress is reset, which needs
            // a bound cache service. Rows are redrawn only when something changed.
            case 18:
                // Rewind to the start of the track
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemPos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(audioItemPos), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(audioItemPos), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Pause and stop act only on the service's current track of this same playlist, and
            // both reset the start position and auto-resume first.
            case 16:
                // Pause Playback
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemPos);
                        if (changed) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio74356.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case 17:
                // Stop Playback
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemPos);
                        if (changed) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio74356.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Both groups start the chosen track in the same way as tapping its row.
            case 14:
            case 15:
                playTrack(audioItemPos);
                // Analytics
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * An invalid index yields an empty menu. The track-info entry appears only when the item
     * exists, and the ringtone entry also needs telephony. Every entry stores the index as its
     * item id so onContextItemSelected can find the track again.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // The adapter reports negative indexes for rows that are not tracks.
        if (index < 0) {
            // happens on non-track item
            return;
        }

        playTrack(index);
        // Analytics
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the play state name and the current track index. The listIndex value is what
     * refreshPlaylistAdapter scrolls back to.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visibleListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleListIndex == -1) {
                visibleListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when the bound service holds a list isSameAs this
     * activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install, so this always returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return  tmanager == null || tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded now; otherwise the request is
     * remembered in refreshProgressActive and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * The seek bar is looked up afresh on each call because onStop drops the cached reference.
     * When the service is not playing this playlist, every control is reset to an idle state and
     * the rows are redrawn. Otherwise a prepared track sets the bar's range, position, times and,
     * if none is shown yet, the title; -1 positions or durations show as 0:00. While playing,
     * progressUpdater is scheduled to keep the bar moving.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Disable seekBar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Update controls to reflect state of current track
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTime = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);
                int totalTime = audioService.getDuration();
                String newTotalTime = "0:00";
                if (totalTime != -1) {
                    newTotalTime = TimeFormatter.format(totalTime);
                }
                setTotalTimeText(newTotalTime);
                // Start UI updater timer while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set OnSeekBarChangeListener for the SeekBar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // time text follows the drag in every case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            // Find the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            // Find the pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager is given the activity's playlist before the SAVE intent starts; the
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent("telvadex.app.Audio74356.PlaylistManager.action.SAVE", null, this, Audio74356_PlaylistManager.class);
        saveIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio74356_playlist.json");
        Audio74356_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the timer and leaves the
     * view visible, whichever phase the blink was in.
     */
    private void stopTitleBlink() {
        if (blinkRunnerHolder != null && currentTimeView != null) {
            blinkRunnerHolder.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder audioServiceBinder) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) audioServiceBinder).serviceReference.get();
            // Set before updateControls so the controls and any later playTrack call see a bound
            // service.
            serviceBound = true;

            // Update playButton image, seek position, & currentPositionText view
            updateControls();

            // Blink the current time view if the track is paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnerHolder != null) {
                        blinkRunnerHolder.start();
                    }
                }
            }

            // Synchronize our playlist with the playlist held by the service
            if (playlist != null && audioService != null) {
                // When the service already holds an equal, non-empty list, the activity adopts the
                // service's instance so the current index and play state are shared. An empty or
                // missing service list receives the activity's list instead. A different non-empty
                // list is left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Feed our playlist to the service to be the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A requested track wins over the generic auto-play of track 0; both requests are
                // cleared once a track starts.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // setCurrentFile is called before mergeAndDeleteFile, and the sync task starts only
            // after both, so it sees the merged cache records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio74356_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio74356.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheApi is cleared, but audioCacheService keeps its reference.
            cacheServiceBound = false;

            cacheApi = null;
        }
    };

    // ===========================================================================================
    // Broadcast receivers
    // ===========================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while the service plays another playlist, so another
            // screen's playback never changes these controls.
            String intentAction = intent.getAction();
            // Ignore broadcasts while the service is playing another playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("telvadex.app.broadcast.STATE_CHANGED".equals(intentAction)) {
                //Get the new media state from the AudioService
                String state = intent.getStringExtra("telvadex.app.extra.STATE");
                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name: valueOf throws for an unknown
                // name and for a missing extra.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(state);
                switch (status) {
                    // updateControls reschedules the progress updater, and the blink stops so the
                    // time is shown steadily.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A pause starts the blinking time display, which the next Playing, Stopped or
                    // Preparing state stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnerHolder != null) {
                            blinkRunnerHolder.start();
                        }
                        break;
                    // Stop rewinds the display and blanks the title, unless the title already
                    // shows the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            // Find the seekbar object
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title, with the time
                    // reset to 0:00.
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
                    default:
                        break;
                }

                // Each state change redraws the rows so their play markers follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. When the service is stopped and a
                // real title is already shown, the new text is blanked, so a stopped player shows
                // an empty line rather than a stale name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("telvadex.app.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("telvadex.app.broadcast.ERROR".equals(intentAction)) {
                // A playback error message replaces the title line; a missing message leaves it as
                // it was.
                String errorMessage = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("telvadex.app.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("telvadex.app.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager service started by load, expand and save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist; it is also true when the service has no list at all.
                boolean inserted = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read first and written onto the loaded list, overriding
                // whatever modes were saved with it.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist newPlaylist = Audio74356_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list, now carrying the current modes, is saved back through the manager.
                    savePlaylistToService();

                    if (inserted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // Blink the current time view if the track is paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnerHolder != null) {
                                blinkRunnerHolder.start();
                            }
                        }
                    }
                }
            } else if ("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved list, so the tracks are expanded from the resource arrays.
                expandPlaylist();
            } else if ("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same steps as a load, but without saving, since the expansion request already
                // asked the manager to save; the spinner stops whether or not a playlist came
                // back.
                boolean inserted = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist newPlaylist = Audio74356_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (inserted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Don't take any action
            } else if ("telvadex.app.Audio74356.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Code to run repeatedly
    private Runnable progressUpdater = new Runnable() {
        // Runs on the UI thread through seekBar.postDelayed and reschedules itself every 1000 ms
        // while the service is playing. It stops once playback stops, the service reference is
        // gone, or onStop clears seekBar.
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                // Changed track, so set everything back
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Post again in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Brings the cache states of the playlist tracks up to date
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the cache service connection sets it.
         */
        Audio74356 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                // With caching not allowed, every cached file counts as absent, so flagged items
                // lose their flag.
                boolean storageAvailable = CacheSettings.isCachingAllowed();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() stands in for the
                    // current item so no track matches.
                    AudioItem audioItemCurrent = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean match = audioItem.isSameAs(audioItemCurrent);

                            // Tracks without a cache record are skipped.
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item whose file is gone is unflagged. A DOWNLOADED
                                // item without the flag is flagged when its file exists, or reset
                                // to NONE when it does not.
                                if (ci.cached) {
                                    boolean onSdCard = storageAvailable && activity.cachedFileExists(ci.fileName);
                                    if (!onSdCard) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean onSdCard = storageAvailable && activity.cachedFileExists(ci.fileName);
                                    if (onSdCard) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState ccs = ci.state;
                                // Queued downloads resume only when auto-download is enabled and
                                // the item is cacheable and not a live stream.
                                if (canDownload && ccs == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((ccs == CacheItem.CacheState.PLAYING || ccs == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !match)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. Example: with track 2 streaming, track 2
                            // becomes STREAMING and a track 4 still marked PLAYING becomes
                            // STOPPED.
                            if (playlistActive && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run. Records that need
                    // no change are skipped with continue, and every record that reaches the end
                    // counts as changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (storageAvailable && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            Boolean b = new Boolean(changed);
            return b;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean b = (Boolean)o;
            if(!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This is used for naming the item categories in Analytics reports.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio74356_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ===========================================================================================
    // Methods for OnClickListener() (play, pause, stop, prev, next buttons)
    // ===========================================================================================

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        Intent intent = null;

        // Play hands the activity's playlist to the service and starts its current index, or index
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // Set the current playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Send play command to the audioService to begin playback
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("telvadex.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Analytics
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist; otherwise they
            // just move the playlist's cursor and redraw the rows without starting playback.
            if (isPlayingCurrentPlaylist()) {
                // Send prev command to the audioService
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Navigate in the playlist
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Send next command to the audioService
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Navigate in the playlist
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio74356_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // View.NO_ID keeps the id that the inflated layout declares; if inflation returns null the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this line and many later getAdapter calls use the
        // view without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultTitleId(this);
        }

        boolean restoringTrackInfo;
        // A dialog that was open, or a fetch that was still pending through infoItem, marks the
        // track info as being restored, and the load below then uses a max age of 0 instead of one
        // day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Starts a load only when the manager is not already loading or expanding. Otherwise the
        // running job's broadcast will deliver the list, and the spinner is shown again if an
        // expansion is under way.
        if (!Audio74356_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio74356_track_types,
                R.array.Audio74356_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists come from the saved JSON, up to one day old on a normal start;
                // fixed lists are built at once from the four resource arrays with the stored
                // modes.
                loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Audio74356/" + "playlist_467161_477809_74356";
                Playlist.PlaylistExpander resourceBuilder = pb.addTracks(this, R.array.Audio74356_track_files,
                    R.array.Audio74356_track_titles,
                    R.array.Audio74356_track_descriptions,
                    R.array.Audio74356_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a running job, the expandable flag is worked out here
                // because there is no saved state to restore it from.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio74356_track_types, R.array.Audio74356_track_files);
            }
            if (Audio74356_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the highlight from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Each dialog is created once per id and reused until removeDialog. OK or cancel on the info
     * dialog clears showingTrackInfo. Cancelling the progress dialog cancels a running request and
     * removes the dialog, so the next showDialog builds it again and onPrepareDialog can start a
     * new request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu from xml resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item always sits in the toolbar with its share icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If the menu needs the refresh action, keep track of the action's
        // menu item so that we can display the progress indicator.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata request is cancelled and the service reference dropped, so late
        // callbacks find no item or service to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    // Handle options menu interaction
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the list is rebuilt, so the rebuilt list can
            // scroll back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                // Analytics
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // With a prepared service, the share text is the listening_to string around the
            // service's now-playing text unless that text is the no_track string, and a remote
            // item's uri is appended. Without one, the text is built from the playlist's current
            // item. If it is still empty, the app title is used.
            case R.id.share:
                String currentTitle = "";
                if(audioService != null && audioService.isPrepared()) {
                    String alternateTitle = audioService.getNowPlayingText();
                    if (alternateTitle != null && alternateTitle.length() > 0 && !alternateTitle.equals(getString(R.string.no_track))) {
                        currentTitle = getString(R.string.listening_to, alternateTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String link = audioItem.uri;
                        if (currentTitle.length() > 0) {
                            currentTitle += " ";
                        }
                        currentTitle += link;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If it is still empty, just use the app title
                if (currentTitle.length() == 0) {
                    currentTitle = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Send stop command to the audioService
                    Intent intent0 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent0);
                }
                handled = true;
                break;
        }

        // If not handled, let the super take a crack at it
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first visible row is saved on every pause so refreshPlaylistAdapter can scroll back
        // to it.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog only while it is meant to be showing. A missing title becomes the
        // track_has_no_title string. Each other section's heading, line and text appear only when
        // its string is non-empty, and otherwise all three are GONE.
        if (id == DIALOG_TRACK_INFO) {
            // Populate dialog fields with the current track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textField = null;
                final ScrollView scrollView;

                textField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textField != null) {
                    String trackInfoString;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoString = trackInfoTitle;
                    } else {
                        trackInfoString = getString(R.string.track_has_no_title);
                    }
                    textField.setText(trackInfoString);
                }

                View divider = null, divider2 = null;

                divider = trackInfoView.findViewById(R.id.artist_heading);
                divider2 = trackInfoView.findViewById(R.id.artist_line);
                textField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                textField = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                textField = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);
                textField = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoDescription);
                        textField.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout
                        // has measured the text, and only when a description is shown.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the metadata request for infoItem; with no item the progress dialog is
            // removed in a posted runnable, after showDialog has returned.
            final AudioItem item = infoItem;
            if (item != null) {
                // A live stream is queried through DialogHost only when hasNewMetadata says its
                // uri differs from lastMetadataHtml; otherwise the info dialog opens at once with
                // the empty result, showing just the title and description.
                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        infoItem = item;

                        DialogHost.DialogListener shoutcastTaskListener = new Audio74356$16(this, item);
                        DialogHost task = new DialogHost(shoutcastTaskListener);
                        // Stored in infoTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    infoItem = item;

                    TrackInfoListener trackTaskListener = new Audio74356$17(this, item);

                    // Asset tracks are opened from the app's assets, with the playlist folder
                    // prepended when set: folder "music" and uri "a.mp3" open "music/a.mp3". Other
                    // tracks are read from their uri by StreamTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackTaskListener);
                        infoTask = task;

                        try {
                            String assetFileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Opening the asset failed, so the request is cleared before the
                            // fallback runnable is posted.
                            infoTask = null;
                            infoItem = null;

                            if (handler != null) {
                                // Show what is known about the track without metadata
                                handler.post(new Audio74356$18(this, item));
                            }
                        }

                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(trackTaskListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // No track selected, so there is no info to get
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in their submenus
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int resource;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resource = R.id.shuffle_mode_off;
                } else {
                    resource = R.id.shuffle_mode_on;
                }

                item = shuffleMenu.findItem(resource);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int resource;
                switch (getRepeatMode()) {
                    case OFF:
                        resource = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resource = R.id.repeat_mode_all;
                        break;
                    default:
                        resource = R.id.repeat_mode_off;
                        break;
                }

                item = repeatMenu.findItem(resource);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant starts the ringtone service with the stored track position and the type chosen by
     * requestCode; a denial or empty results do nothing. The pending request is cleared in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed here: an EXPANDED status expands again, and a SAVED
        // status reloads with a max age of 24 * 3600 * 1000 = 86,400,000 ms, which is one day.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio74356_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(24 * 3600 * 1000);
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

    /**
     * The info scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored value is kept. The other fields are written even when null, so
     * null restores as null.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (infoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastMetadataHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Not read anywhere else in this activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("telvadex.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process arrive. Each is created only while its field is null, and onStop
        // unregisters and clears it, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("telvadex.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("telvadex.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("telvadex.app.Audio74356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("telvadex.app.Audio74356.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Puts the controls into their idle or playing state straight away, before the service
        // connection reports.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio74356_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        // The cache sync is cancelled before unbinding, so its loop stops at the next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Don't keep references to views no longer in memory
        trackTitleView = null;
        seekBar = null;

        if (blinkRunnerHolder != null) {
            blinkRunnerHolder.stop();
        }

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls bar background unchanged; the highlight is still
     * forwarded, where -1 means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Coming back from the system write-settings screen, the access is checked with
     * canWriteSettings rather than resultCode. If granted and a request is pending, the storage
     * permission step resumes; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Updates the repeat indicator image and tint for the given mode
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Updates the shuffle indicator image and tint for the given mode
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
