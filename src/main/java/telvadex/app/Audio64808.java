/*
 * Runs the playlist player screen: it gets a playlist, binds to the playback and cache services,
 * and shows the service's state in the play/pause buttons, seek bar, time labels and title line. A
 * playlist either comes back from the playlist manager service through local broadcasts, or is
 * built straight from resource arrays when it cannot be expanded. It is then stored in the
 * playlist field, handed to the audio service and shown through the RecyclerView adapter. Binding
 * and receiver registration happen in onStart and are undone in onStop, so every service call is
 * guarded against a null service. Shuffle and repeat modes persist in a private preferences file
 * and are reapplied to each new playlist. Context-menu actions set system sounds after a
 * permission chain, share text, open a track-info dialog filled by background tasks, and drive
 * cache downloads.
 */
package telvadex.app;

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

/**
 * The three listener interfaces let the playlist adapter send row taps (onTrackSelected) and
 * long-press menus (onCreateTrackMenu) back here, and the control buttons call onClick.
 */
public class Audio64808 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen is reachable,
     * passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate replaces it with AppTitles.getDefaultTitleId. Its only later use is
     * as the argument to AppTitles.getTitle when share text falls back to the app title, so it is
     * not used as a color.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, this carries a set-sound request across the permission
     * dialogs, the system settings screen and the permission result callbacks. -1 in both means
     * nothing is pending, and each exit path resets them to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Index into playlist of the track waiting to become a system sound; it is read by
     * setSystemSound after permission is granted.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It is not cleared
     * in onStop, so between onStop and the next connection it still refers to the last bound
     * service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache binding so onStart binds only once and onStop unbinds only what was bound.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new sync task is created each time the cache service connects, and onStop cancels it so
     * that it no longer runs against an unbound service.
     */
    private CacheSyncTask cacheTask;
    private boolean serviceBound;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu uses it once refreshMenuItem is available, and it is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; when false, the item is removed from
     * the menu.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. When true, the playlist goes
     * through the manager service: it is loaded, and if that fails it is expanded, and then saved
     * on stop. When false, it is built in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and a bound service exist; autoPlayTrack
     * takes priority over it.
     */
    private boolean autoPlayPending;
    /**
     * The activity's playlist. After onServiceConnected it may be the very object the audio
     * service holds, so changes to it (shuffle, current index) can be seen by the service.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private View trackInfoView;
    /**
     * Fields from here down to trackInfoDescription back track-info dialog 2. onSaveInstanceState
     * saves them and onCreate restores them, so onPrepareDialog can rebuild the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu pick until the
     * result is shown or cancelled, and it is parceled into the saved state so the fetch can
     * restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, if any. It is kept so that cancelling the progress dialog or
     * destroying the activity can call cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so that a write made on another thread is visible on the main thread.
     * differsFromLastHtml compares a track URI with it to decide whether to fetch stream
     * statistics.
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder until applyThemeColors runs, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch color.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when a bind is issued and cleared in onStop. It stops onStart from binding a second time
     * while a connection is pending but serviceBound is still false.
     */
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed and reset by refreshPlaylistView or onServiceConnected, whichever first finds both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * These flags gate the share option and the context-menu entries. All of them are fixed at
     * true here, so every entry is offered, subject to the phone check for ringtones.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * The visibility the next blink tick applies to the current-time label; it flips on each tick.
     */
    private boolean titleBlinkState = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to the main thread's looper. Runnables posted from worker threads therefore touch views
     * safely on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick alternates the current-time label between visible and invisible, which makes it
     * blink while playback is paused. stopTitleBlink stops the timer and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the label has been looked up by setCurrentTimeText or
            // applyThemeColors.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    /**
     * Moves the seek bar and time label once a second from the service's position. It reposts
     * itself only while the service reports playing, so polling ends by itself at the first tick
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (Audio64808.this.seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar still gets -1, but the label
                    // shows "0:00" instead of a formatted negative time.
                    if (progress != -1) {
                        Audio64808.this.seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        Audio64808.this.seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling on the seek bar ties the callback to that view's message queue;
                    // updateControls starts the first run.
                    if (audioService.isPlaying()) {
                        Audio64808.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Format a now playing line out of an audio track.
     *
     * @param audioItem The track to generate "now playing" text for.
     * @return The text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // The title is built up in this local, and the empty string is what gets formatted when
        // audioItem is null.
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            // A track with no title falls back to its URI alone, with no artist, album or year
            // suffix and no remote-URI suffix.
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackTitle = "";
                // If the URI is also null or empty, the title stays "".
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            } else {
                // Append artist, album and year in parentheses, when present.
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean artistExists = trackArtist != null && trackArtist.length() > 0;
                boolean albumExists = trackAlbum != null && trackAlbum.length() > 0;
                boolean yearExists = trackYear != null && trackYear.length() > 0;
                // Each part shows only when present, joined by ", " inside one pair of
                // parentheses. For example, title "Song", artist "Band", no album and year "1999"
                // give "Song (Band, 1999)"; with only an album "LP" the result is "Song (LP)".
                if (artistExists || albumExists || yearExists) {
                    trackTitle += " (";
                    if (artistExists) {
                        trackTitle += trackArtist;
                        if (albumExists) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (yearExists) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (albumExists) {
                        trackTitle += trackAlbum;
                        if (yearExists) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (yearExists) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
        }
        // The built title is formatted into the listening_to string resource, so the result is
        // that resource's text even when the title is "".
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Ask the user to grant the WRITE_SETTINGS permission in the system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The request is stored before the dialog appears because the answer comes back
        // asynchronously, either to the listeners below or to onActivityResult after the settings
        // screen closes.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = itemIndex;
        final String writeSettingsPermissionString =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(writeSettingsPermissionString,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new android.content.Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app's
                                // package name instead of the general list.
                                intent.setData(Uri.parse("package:telvadex.app"));
                                // Request code 50 is what onActivityResult looks for to continue
                                // the set-sound flow once the settings screen returns.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, so a later
                            // settings result cannot act on it.
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Start the playlist manager service to load the playlist.
     */
    private void requestPlaylistLoad(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; the receiver is registered in onStart.
        Intent intent = new Intent("telvadex.app.Audio64808.PlaylistManager.action.LOAD", null, this,
                Audio64808_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio64808_playlist.json");
        // The saved file is accepted only if it is no older than this. onCreate passes 0 while
        // restoring track-info state and one day otherwise, and onRestart passes one day.
        intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Show a permission request dialog.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Built with the support-library AlertDialog so it follows the app theme on older
        // platforms.
        android.support.v7.app.AlertDialog.Builder dialogBuilder
                = new android.support.v7.app.AlertDialog.Builder(this);
        // One click listener serves both buttons and tells them apart by its which argument. Back
        // or outside-touch dismissal goes to the cancel listener instead.
        dialogBuilder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog permissionDialog = dialogBuilder.create();
        permissionDialog.show();
    }

    /**
     * Show information about a track, with stream statistics if there are any.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The request counts as finished before the UI work is posted, so a configuration save
        // during the post does not put the item back into the saved state.
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Callers may run on a worker thread; posting to the main-thread handler keeps the
            // dialog and view work on the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, rather than dismissing it, makes the next
                    // showDialog(3) recreate it and run onPrepareDialog, which starts a fresh
                    // fetch.
                    removeDialog(3);
                    String trackInfoText = "";
                    // The identity check against TrackInfo2.empty() treats the shared empty result
                    // like null, so only the title and description are shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title reported by the stream goes under the track title
                        // after a blank line, e.g. "Station" then an empty line then "Artist -
                        // Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title;
                            trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A stream status of 0 selects the offline label; any other value selects
                        // online. Listener counts and bitrate follow on separate lines.
                        trackInfoText = getString(trackInfo.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator;
                        trackInfoText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                        trackInfoText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                        trackInfoText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                        trackInfoText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // The statistics text goes in the trackInfoShoutcast section. Artist, album
                    // and year are cleared so onPrepareDialog hides those rows for streams.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The dialog opens at its top instead of at a scroll position left over from
                    // an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which reads the fields set above, so
                    // they must be assigned before this call.
                    showDialog(2);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' first step once a result is in: the request is over.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackInfoItem = null;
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
     * Set the indicator for shuffle mode.
     *
     * @param mode The shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The icon is looked up on each call and nothing happens if the layout lacks it.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                // In shuffle mode the current drawable is kept and only tinted with the active
                // color; the other modes reset the drawable and use the inactive tint.
                case SHUFFLE:
                    // Shuffle mode
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    // Sequential mode
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Unknown, turn off shuffle icon
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode and an optional toast.
     *
     * @param mode    The mode
     * @param message The toast message (can be null)
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffling here reorders the activity's copy at once, so the list refresh below shows the
        // new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object or this same object; see the comment on
        // onServiceConnected.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Set it in the playlist held by the service, if any
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service list already has the activity's order (for instance because it is
                // the same, just-shuffled object), a second shuffle is skipped so both lists stay
                // in the same order.
                boolean haveTracks = false;
                if (playlist != null) {
                    haveTracks = servicePlaylist.hasSameOrder(playlist);
                }
                if (!haveTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Assumes onCreate has set recyclerView; the adapter is refreshed so the rows reflect the
        // new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        // The mode persists so getSavedShuffleMode, the menu check marks and future playlists all
        // pick it up.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name; getSavedShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a read right after this (for example by
                // onPrepareOptionsMenu) sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the indicator for repeat mode.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS get their own drawables in the active color; OFF and unknown
        // modes use the plain repeat drawable in the inactive color.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    // Repeating current track
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeating all tracks
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    // Repeat turned off
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Unknown, turn off repeat icon
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set repeat mode and an optional toast.
     *
     * @param mode    The mode
     * @param message The toast message (can be null)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat mode goes to the service through its setter, so a service holding
        // a different playlist object still gets it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The order is service, local playlist, icon, preferences, then an optional toast; the
        // toast is skipped for null or "" messages, as menu selections pass.
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Depending on a play state, hide the play button and show the pause button
     * or vice versa.
     *
     * @param playing Whether to show (true) or hide (false) the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is running and the service is playing this
        // activity's playlist; a service playing another playlist leaves the play button up here.
        boolean stopEnabled = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily and kept, so the method works before onCreate's own
        // lookups.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (stopEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (stopEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compare a value to the last bad HTML document seen.
     *
     * @param badHtml The suspect HTML
     * @return True if the value is non-null and differs from what was seen last time.
     */
    private boolean differsFromLastHtml(String badHtml) {
        // A null URI returns false, so a null stream URI skips the fetch and the empty info is
        // shown.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Show a pop-up toast message that disappears by itself after a short time.
     *
     * @param message The message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and its text replaced, so quick presses of shuffle or repeat
            // update a single message instead of queueing several.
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
     * Apply theme colors to the activity's visuals.
     *
     * @param primaryColor The activity's primary/accent color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int primaryColor) {
        // An explicit color wins. For -1 the toolbar theme's foreground color is used, and if the
        // theme attribute resolves to 0 the previous primaryColor stays.
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        // Inactive starts equal to primary and is then toned from the toolbar theme when one
        // exists, so without a theme both colors match.
        this.inactiveColor = this.primaryColor;

        // Resolved again here because this branch runs even when an explicit primary color was
        // passed.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme),
                    this.primaryColor);
        }

        // Apply the colors.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // Play, pause, title, times, previous and next get the active color; shuffle and repeat
        // start inactive until updateShuffleIcon and updateRepeatIcon tint them for their mode.
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.primaryColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.primaryColor);
        }
    }

    /**
     * Return whether the activity can write system settings (only applicable
     * for Marshmallow and later - before that it always returns true).
     *
     * @return True if we can write system settings, false if not.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        // Before API 23 (M) the permission is granted at install time, so the check is skipped and
        // the result is true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Set a track to be a system sound.
     *
     * @param trackIndex The index of the track to set.
     * @param type       Which type of sound to set: 1 ringtone, 2 notification, 4 alarm
     */
    private void setSystemSound(int trackIndex, int type) {
        // The sound file goes to external storage, so nothing is attempted unless it is mounted;
        // otherwise a toast names the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the "could not get selected
                // item" toast, not an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to copy, so every sound type is refused for them.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that sets the sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder used to locate it,
                        // and the RingtoneManager type; its outcome comes back as broadcasts to
                        // SetRingtoneReceiver.
                        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update the on-screen current time text.
     *
     * @param timeDisplay The time to display as a time string.
     */
    private void setCurrentTimeText(String timeDisplay) {
        // The label is looked up once and cached, and onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeDisplay);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play a track selected by the user.
     *
     * @param item Index of the track to play.
     */
    private void playTrack(int item) {
        // The current index is moved first so the list highlights the chosen track even when
        // playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }
        // The item is read through the adapter, so nothing plays until refreshPlaylistView has
        // installed an adapter, or while the service is absent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(item) : null;
        // The service's playlist is replaced with the activity's, so the TRACK_INDEX below refers
        // to this list.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Starting at 0 with auto-resume off means a user pick plays from the beginning
            // instead of a saved position.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action and target class come from the service instance, so the intent
            // reaches the same service this activity is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("telvadex.app.extra.TRACK_INDEX", item);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            // After onStop the service reference survives but the binding does not; binding with
            // the same intent reconnects, and onServiceConnected then runs updateControls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onTrackSelected(int item) {
        // A negative position, such as the adapter's value for a row with no position, is ignored.
        if (item < 0) {
            return;
        }
        playTrack(item);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // Each entry's group ID names the action and its item ID carries the track position;
        // onContextItemSelected decodes them in that way. Out-of-range positions get no menu
        // items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 (track info) is offered only when the item exists; the fallback header
                // covers a null item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, matching the check in
            // setSystemSound.
            if (ringtoneEnabled && hasPhoneService()) {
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
    }

    @Override
    protected java.lang.String getActivityTitleForAnalytics() {
        return getString(R.string.Audio64808_activity_title);
    }

    @Override
    protected java.lang.String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from a string-array resource, not from code.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission used for the system settings
        // screen.
        if (requestCode == 50) {
            // The result code is not trusted; the permission itself is checked again, since the
            // user may have switched the setting either way.
            if (canWriteSettings()) {
                // With write-settings in hand, the flow continues to the storage-permission step
                // using the stored code and track.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts at its current index,
            // or at 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Assigning the playlist before the intent ensures the index refers to this
                    // list even if the service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("telvadex.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent on every play request from this screen.
                    intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the playlist is the one that's playing, then call out to the service.
                if (isPlayingThisPlaylist()) {
                    // When the service plays this playlist it moves and starts the previous track;
                    // otherwise only the local selection moves and nothing plays.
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
            } else if (id == R.id.next) {
                // If the playlist is the one that's playing, then call out to the service.
                if (isPlayingThisPlaylist()) {
                    // Same split as previous: the service advances while playing this list;
                    // otherwise the local list advances with reason MANUAL.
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle mode.
                Playlist.ShuffleMode oldMode = getSavedShuffleMode();
                // The toggle reads the saved mode rather than the playlist field, so it works
                // before any playlist exists; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggles repeat through three modes - no repeat, repeat one song, and repeat all songs.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // naming each new mode.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Groups not handled here, or an item ID of -1, fall through to the superclass.
        boolean handled = false;
        // Context menu for a specific track; the item ID is the track index.
        int menuId = item.getItemId();
        // The item ID is the track position set by onCreateTrackMenu, so -1 cannot name a track.
        if (menuId != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the actual fetch from pendingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 1, 2 and 3 double as permission request codes and are mapped later to
                // RingtoneManager types, for example group 3 to request code 3 to TYPE_ALARM,
                // which is 4.
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings is checked first; without it the user is sent to system
                        // settings, and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, menuId);
                        } else {
                            requestWriteSettingsPermission(1, menuId);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, menuId);
                        } else {
                            requestWriteSettingsPermission(2, menuId);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, menuId);
                        } else {
                            requestWriteSettingsPermission(3, menuId);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15:
                    playTrack(menuId);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Share builds text from the chosen track through buildNowPlayingText and falls
                // back to an invitation with the app title when that text is empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(menuId);
                            if (item2 != null) {
                                String nowPlayingText = buildNowPlayingText(item2);
                                // The check guards against an empty result from the formatted
                                // resource.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppTitles.getTitle(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Group 12 queues a download without autoplay. The bound service is called
                // directly, or an intent starts the cache service when not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        // Only cacheable, non-live items can be downloaded; other picks are
                        // silently ignored but still count as handled.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("telvadex.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 11 downloads and then plays: a pending play intent is given to the cache
                // service to fire once the file is ready.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The two pending intents get separate request codes.
                            int extraId = IdGenerator.nextId();
                            // The playlist is captured at this moment so the play intent carries
                            // this list's ID even if the field changes before the download ends.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("telvadex.app.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("telvadex.app.extra.TRACK_INDEX", menuId);
                            intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("telvadex.app.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio64808_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("telvadex.app.extra.TITLE", title);
                            }
                            // The load intent, wrapped as a pending intent, lets the play side
                            // reload this playlist from its saved JSON file.
                            Intent playlistIntent = Audio64808_PlaylistManager.createLoadIntent(this,
                                    "Audio64808_playlist.json");
                            // Each pending intent gets a fresh ID from IdGenerator as its request
                            // code, so the two are never matched as the same pending intent.
                            PendingIntent update = PendingIntent.getService(this, IdGenerator.nextId(),
                                    playlistIntent, 0);
                            intent.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT", update);
                            // With flags 0, getService can return an existing matching pending
                            // intent or a new one; the null check handles a null result with an
                            // error toast.
                            PendingIntent delayed = PendingIntent.getService(this, extraId, intent, 0);
                            if (delayed != null) {
                                // When bound, the service starts the download directly with the
                                // autoplay pending intent; otherwise the same data travels in a
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, delayed);
                                } else {
                                    Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", delayed);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; with no binding the request is dropped
                // but reported as handled.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Group 19 deletes the cached file, through the binding if available, or else
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("telvadex.app.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 18 resets saved progress to 0. The live player is sought only when the
                // service plays this list and this is its current track; otherwise only the cache
                // record is reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean resetInAudioService;
                        // Reset it in the service only if it's the same playlist and track.
                        resetInAudioService = playlist.isSameAs(audioService.getPlaylist());
                        // Both the playlist and the current index must match, so resetting another
                        // row never seeks the track that is playing.
                        if (resetInAudioService) {
                            resetInAudioService = playlist.isCurrentIndex(menuId);
                        }
                        if (resetInAudioService) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(menuId), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(menuId), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Stop (group 17) and pause (group 16) act only when the chosen row is the
                // service's current track in this playlist; picks on other rows change nothing.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stopInAudioService;
                        // Stop it in the service only if it's the same playlist and track.
                        stopInAudioService = playlist.isSameAs(audioService.getPlaylist());
                        if (stopInAudioService) {
                            stopInAudioService = playlist.isCurrentIndex(menuId);
                        }
                        if (stopInAudioService) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Auto-resume is turned off and the start position reset before pausing, the same
                // steps as for stop.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean pauseInAudioService;
                        // Pause it in the service only if it's the same playlist and track.
                        pauseInAudioService = playlist.isSameAs(audioService.getPlaylist());
                        if (pauseInAudioService) {
                            pauseInAudioService = playlist.isCurrentIndex(menuId);
                        }
                        if (pauseInAudioService) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        // Lets the superclass handle menu items from groups this method does not know.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Get the SharedPreferences file for the player activity.
     */
    private SharedPreferences getPrefs() {
        // The file name is fixed, so every activity opening this name shares the same modes.
        // savePlaylistState instead uses getPreferences, which is per activity.
        return getSharedPreferences("telvadex.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the saved repeat mode value.
     *
     * @return The mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Null here can only survive if getPrefs returned null, since valueOf never returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Defaults to OFF when the key is missing. A stored string that is not a RepeatMode
            // name makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order is the activity's playlist, then the service, then OFF.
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
     * Get the saved shuffle mode value.
     *
     * @return The mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme as the repeat mode: key PLAYLIST_MODE, default SEQUENTIAL, then playlist,
        // service and SEQUENTIAL as fallbacks.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Save the playlist state - current item and scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // The scroll position is the first completely visible row; -1 (nothing fully visible,
            // or an empty list) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Save the scroll position and current track.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            // These values go to the per-activity preferences; refreshPlaylistView reads listIndex
            // back to restore the scroll.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists;
                        // the scroll index is saved either way.
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determine whether the playlist currently playing in the audio service is the
     * same as the one the activity has.
     *
     * @return True if they are the same, false if they are not.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        // False when there is no service or no playlist. Otherwise the playlist's isSameAs check
        // against the service's list decides it.
        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    /**
     * Return whether the device has phone service.
     *
     * @return True if the device has phone service, false if it doesn't.
     */
    private boolean hasPhoneService() {
        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE is
        // treated as no phone.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start the playlist manager service to expand the playlist. The service will send
     * broadcast intents when the playlist has been expanded and saved.
     */
    private void startPlaylistExpand() {
        // The application context is used so the started service is not tied to this activity
        // instance.
        Intent intent = new Intent("telvadex.app.Audio64808.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio64808_PlaylistManager.class);
        // The manager's current playlist is set to a skeleton that carries the path and the saved
        // modes; the service fills in the tracks from the resource arrays named below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio64808/playlist_467161_477809_64808";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio64808_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Files, titles, descriptions and types come from parallel resource arrays, matched by
        // index.
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio64808_track_files);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio64808_track_titles);
        intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio64808_track_descriptions);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio64808_track_types);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio64808_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the JSON file, so the next start can load
        // it instead of expanding again.
        intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        showRefreshSpinner();
    }

    /**
     * Show the refresh progress spinner, or remember to show it once the menu item exists.
     */
    private void showRefreshSpinner() {
        // Expanding the action view shows the spinner. Before the menu exists, only the flag is
        // set and onCreateOptionsMenu acts on it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Hide the refresh progress spinner, if any.
     */
    private void hideRefreshSpinner() {
        // The flag is cleared even when no menu item exists, so a spinner requested earlier is not
        // shown later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Put the playlist into the list view, restore the scroll position and start any
     * requested auto play.
     */
    private void refreshPlaylistView() {
        // Before onCreate has set up the list there is nothing to fill, and auto-play is then left
        // for onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later given each new playlist, so the list keeps its
        // adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio64808);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The saved scroll index is restored on each refresh, and 0 is used when nothing was
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and a service; otherwise the request waits for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSame = playlist.isSameAs(servicePlaylist);
                // Because && binds tighter than ||, this reads as stopped, or paused on a
                // different playlist. A service that is playing, or paused on this same list, is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    // Play automatically.
                    playTrack(autoPlayTrack);
                }
                // The request is used up whether or not playback started, so it is not replayed on
                // the next refresh.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // The pending request for track 0 follows the same stopped-or-paused-elsewhere
                // rule.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    // Play automatically.
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Make sure the storage permission is granted, asking the user for it if needed,
     * then set the track as a system sound.
     */
    private void requestSoundPermission(int requestCode, int itemIndex) {
        // Stored before any prompt, because the dialog and onRequestPermissionsResult pick up the
        // track from these fields.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = itemIndex;
        // Only WRITE_EXTERNAL_STORAGE is checked here; write-settings was dealt with before this
        // method is reached.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests a rationale, the app's explanation dialog comes first,
            // and its OK button makes the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user for the permission.
                final String writeExternalPermissionString =
                        getString(R.string.file_save_permission_request);
                // The dialog listeners reset the pending fields on cancel, so a declined
                // explanation leaves no stale request.
                showPermissionDialog(writeExternalPermissionString,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode (1, 2 or 3) becomes the request
                                        // code, which onRequestPermissionsResult maps back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio64808.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system prompt is shown directly, with the same request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: the request code is mapped to a RingtoneManager type and the sound
            // is set at once. Codes other than 1 to 3 do nothing but still clear the pending
            // state.
            switch (requestCode) {
                case 1:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use so a later result callback cannot set the sound a second time.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Get a label for the sound type, given the type value.
     *
     * @param type The type of sound: 1 ringtone, 2 notification, 4 alarm.
     * @return The label.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        // The cases are RingtoneManager constants, so callers must pass TYPE_RINGTONE (1),
        // TYPE_NOTIFICATION (2) or TYPE_ALARM (4) rather than the menu group numbers.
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
                // Any other value throws; in this class every caller passes one of the three
                // RingtoneManager constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A broadcast receiver for events from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only handle the event if it's the playlist the activity is associated with.
            String action = intent.getAction();
            // Every event is dropped unless the service is bound and playing this activity's
            // playlist, so another player screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("telvadex.app.extra.STATE");
                // The player type extra is read but does not change the handling below.
                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // While preparing, the title updates, pause shows at once, blinking stops, and
                    // position reads 0:00 until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Pause is shown during preparation so the user can stop a slow start.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before the reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears a leftover track title but keeps the "no track"
                        // text if that is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // On playing, updateControls sets the duration and title and starts the
                    // one-second progress poll.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A paused player shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is refreshed after every state change so each row's state marker
                // matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is not looked up (after onStop
                // until updateControls).
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeDisplay = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeDisplay);
                }
            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" label.
                String titleString = intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");
                // A non-empty text that arrives while stopped is blanked unless the "no track"
                // label is up, matching the Stopped case above.
                if (titleString == null || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, clear a title that is not the "no track" text.
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    // Only the Stopped state blanks the title; other states show the new text.
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleString = "";
                        }
                    }
                }
                setTrackTitle(titleString);
            } else if ("telvadex.app.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("telvadex.app.broadcast.ERROR".equals(action)) {
                // A playback error message takes the title line; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handle binding to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Called when a service is connected.
         *
         * @param name Class name of the connected service.
         * @param binder Service binder.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound is set before updateControls, since updateControls tests
            // isPlayingThisPlaylist, which needs audioService.
            serviceBound = true;
            // Controls are synced at once so the screen matches the service's current playback
            // when the activity comes back.
            updateControls();
            // If the service is already paused on this playlist, the time label starts blinking,
            // as the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Start blinking the time when paused.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the activity's list so the
                // transport buttons have something to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No service playlist yet, so hand over the activity's playlist.
                    audioService.setPlaylist(playlist);
                    // Position 0 with auto-resume off means the hand-over alone never starts
                    // mid-track.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object makes both share one instance, so current
                    // index and shuffle changes on either side are the same data.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // Update the track list with the service's playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter switches to the shared instance so rows show the service's
                    // current track.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play deferred from onCreate runs here, because playTrack needs a service;
                // the track request wins over the pending track-0 request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from saved preferences, which stay correct even if the service
            // list had other modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Handle binding to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference is read from the shared ServiceBinder type, the same cast used for
            // the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the per-activity file is merged into it and
            // removed, so records from the old file end up in the shared one.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio64808_cache.dat");
            // A new sync task each time checks the cache records against this playlist; it needs
            // the activity reference set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio64808.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag lets onStart rebind after the cache service drops out.
            cacheServiceBound = false;
            // cacheApi is dropped with the connection since it refers to the lost service.
            cacheApi = null;
        }
    };

    /**
     * Hand a newly loaded or expanded playlist to the audio service, keeping the
     * current track when the service plays an older version of the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service, or with no new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips the reconciliation below and simply receives the
            // new list.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds exactly the activity's playlist, the current index
                // carries over and no search is needed.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The track indexes may have changed, so find the current track again.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The old index is kept only if the new list has that index and the same item
                    // there as the service's current item.
                    if (currentTrack == -1 || !newPlaylist.isValidIndex(currentTrack) ||
                            !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // Otherwise the playing item is looked up, first as an item and then
                            // by URI. For example, if a track was inserted at the top, the item
                            // that was at 3 is found at 4 and index 4 becomes current.
                            currentTrack = newPlaylist.indexOf(nowPlaying);
                            if (currentTrack == -1) {
                                // The URI lookup finds the track even when other fields changed
                                // between versions.
                                currentTrack = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // If nothing matched (-1), the new list's own current index stays.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state so its rows show the right
                // marker.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Start position 0 is set on every hand-over; auto-resume is not changed here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A broadcast receiver for events from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart and removed in onStop, so manager broadcasts that arrive while
         * stopped are missed; onRestart then reads the manager's status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the activity's one, gets the saved modes, goes to the
            // service, and is shown and saved again.
            if ("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list. With && above ||, it is true when the service has no list or when its list
                // matches the old one.
                boolean playingSame = audioService != null && audioService.getPlaylist() == null ||
                        audioService != null && audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager exposes the result through its static current-playlist slot instead
                // of in the broadcast.
                Playlist newPlaylist = Audio64808_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Saved preferences override whatever modes the loaded file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before refreshPlaylistView, so auto-play in the
                    // refresh sees the service with the new list.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Saving right after a load rewrites the file with the applied modes.
                    savePlaylist();
                    // Whenever the service was on the old version (or had none), it gets the new
                    // object directly, even if updateServicePlaylist already passed it.
                    if (playingSame) {
                        // Reflect the new playlist in the service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed after the hand-over so the seek bar and buttons
                    // reflect the new list.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Start blinking the time when paused.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // Expand and save the playlist since it couldn't be loaded.
                startPlaylistExpand();
            } else if ("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load, except that the manager saves the
                // file itself when SAVE_AFTER_EXPANDING is set.
                boolean playingSame = audioService != null && audioService.getPlaylist() == null ||
                        audioService != null && audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio64808_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (playingSame) {
                        // Reflect the new playlist in the service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager's current playlist is null.
                hideRefreshSpinner();
            } else if ("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("telvadex.app.Audio64808.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus name; valueOf throws for other text.
                String lastStatus = intent.getStringExtra(
                        "telvadex.app.PlaylistManager.extra.STATUS");
                if (lastStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(lastStatus);
                    switch (status) {
                        // Only an expansion error needs action here, namely hiding the spinner
                        // that startPlaylistExpand showed.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set a status string to display on the display panel.
     *
     * @param statusText The new status string.
     */
    private void setTrackTitle(String statusText) {
        // The text is stored even when the view cannot be found, so onSaveInstanceState keeps it
        // and later comparisons with "no track" work.
        this.statusText = statusText;
        // The view is cached until playTrack or onStop clears it, after which it is looked up
        // again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Update the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void updateControls() {
        // Looked up again on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service playing another playlist is treated like no service: controls are disabled
            // and the title reads "no track".
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar sits at 0 with no maximum set.
                if (audioService.isPrepared()) {
                    // The maximum is set in the same units as getCurrentPosition and seekTo, so
                    // progress, seeking and TimeFormatter all agree.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is set or "no track" is showing, so an
                    // error message or other text set earlier stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position; it shows as 0 and "0:00" instead of being formatted.
                    int playbackPosition = audioService.getCurrentPosition();
                    String timeDisplay;
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        timeDisplay = TimeFormatter.format(playbackPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }
                    setCurrentTimeText(timeDisplay);
                    // A duration of -1 shows as "0:00".
                    int timeSecs = audioService.getDuration();
                    timeDisplay = timeSecs != -1 ? TimeFormatter.format(timeSecs) : "0:00";
                    setTotalTimeText(timeDisplay);
                    // The one-second progress poll is started only while playing; progressUpdater
                    // reposts itself for as long as that lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls have fromUser false
                        // and are skipped, so the updates from the poll do not seek.
                        if (fromUser && audioService != null) {
                            // Tell the audio service to change the current position.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeDisplay = TimeFormatter.format(progress);
                            setCurrentTimeText(timeDisplay);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This reset is the "nothing playing here" state: disabled bar, zero times, "no
                // track" title, no blinking, refreshed rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Update the on-screen total time text.
     *
     * @param timeDisplay The time to display as a time string.
     */
    private void setTotalTimeText(String timeDisplay) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeDisplay);
        }
    }

    /**
     * Save the playlist to persistent storage.
     */
    private void savePlaylist() {
        // The manager writes the playlist to the named JSON file that requestPlaylistLoad later
        // reads.
        Intent intent = new Intent("telvadex.app.Audio64808.PlaylistManager.action.SAVE", null, this,
                Audio64808_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio64808_playlist.json");
        // The playlist travels through the manager's static slot, which must be set before
        // startService so the service finds this list.
        Audio64808_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop blinking the time display.
     */
    private void stopTitleBlink() {
        // Only runs once the time label has been looked up; before that neither the timer is
        // stopped nor the label reset.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first; setContentView() is overridden below to supply
        // R.layout.audio_main.
        super.onCreate(savedInstanceState);
        // Created before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The toolbar shows the same string resource that getActivityTitleForAnalytics returns.
        setToolbarTitle(R.string.Audio64808_activity_title);
        // Inflate the music controls into their ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation returns null the stub is
        // hidden so no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep its own ID instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button sends its clicks to onClick, which dispatches on the view ID.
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
        // recyclerView is assumed present in the layout; several methods later use it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only filled on the first create of this instance.
        if (themeColor == -1) {
            themeColor = AppTitles.getDefaultTitleId(this);
        }
        // True when a track-info fetch or dialog was active before recreation; it makes the
        // playlist load accept any file age.
        boolean justInitialized;
        // Restoring uses the same keys that onSaveInstanceState writes, including the
        // "LastBad7Html" key spelled as shown.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a pending fetch or an open dialog counts as restoring track-info state.
            justInitialized = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown right away so the title does not flash "no track".
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            justInitialized = false;
        }
        // Check for an intent that requests a particular track be played.
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is missing; the launch intent can ask for a specific track to
            // start.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Reset each create; only autoPlayTrack can ask for auto-play from the intent here.
        autoPlayPending = false;
        // If the manager is already loading, a second load is not started; the running one reports
        // through the broadcasts registered in onStart.
        if (!Audio64808_PlaylistManager.isLoading(this)) {
            // Expandability comes from the track types and files arrays; expandable playlists go
            // through the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio64808_track_types, R.array.Audio64808_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; with no maximum age if track info is being restored.
                needRefresh = true;
                // A max age of 0 accepts a saved file of any age when track-info state is being
                // restored; otherwise files older than one day count as not loaded and trigger an
                // expansion.
                requestPlaylistLoad(showingTrackInfo || justInitialized ?
                        0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create the playlist directly from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A playlist that cannot be expanded is built here from the resource arrays with
                // the saved modes, with no manager service involved.
                playlistExpander.path = "Audio64808/playlist_467161_477809_64808";
                playlistExpander =
                        playlistExpander.addTracks(this,
                                R.array.Audio64808_track_files,
                                R.array.Audio64808_track_titles,
                                R.array.Audio64808_track_descriptions,
                                R.array.Audio64808_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedShuffleMode();
                playlistExpander.repeatMode = getSavedRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                // The list is filled at once; if the service is not yet bound, auto-play waits for
                // onServiceConnected.
                playlist = playlistExpander.build();
                // Fill out the adapter.
                refreshPlaylistView();
            }
        } else {
            // On a fresh create during a manager load, the flags are worked out so the refresh
            // item appears; on recreation they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio64808_track_types, R.array.Audio64808_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner now, or once the menu exists.
            if (Audio64808_PlaylistManager.isExpanding(this)) {
                // Show the playlist refresh spinner.
                showRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into contentAdLayout; onDelayedAdLoad calls the same helper again.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Set starting rotation value.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the starting rotation in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info display and dialog 3 the fetch progress; other IDs go to the
        // superclass.
        Dialog dialog;
        switch (id) {
            // The view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case 2:
                // A null parent is passed because the dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // The dialog is created once and reused by showDialog(2); onPrepareDialog
                // refreshes its contents each time.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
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
                break;
            case 3:
                // Create a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // An indeterminate spinner, since the fetch reports no progress.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog so the next request
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the async task if we have one.
                        if (infoTask != null) {
                            // cancel(true) also interrupts the worker thread if it is running.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog, not dismiss, so that showDialog(3) recreates it and
                            // onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu XML holds share, refresh, stop, current-track and the mode submenus; items are
        // then removed or adjusted.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set "share menu item" details.
        if (shareMenuEnabled) {
            // The share item is always shown as an action with the share icon; with sharing off it
            // is removed.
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

        // Keep the refresh item only when the playlist can be refreshed.
        if (needRefresh) {
            // The item is kept for showRefreshSpinner; a spinner requested before the menu existed
            // is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show the spinner if it was requested before the menu existed.
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            // Cleared so the spinner helpers do not act on an item that was removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and this menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled so it does not post results to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropped here because onStop leaves the reference in place.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Items left unhandled here go to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing line, then the local current track,
                // then an invitation with the app title.
                String nowPlayingText = "";
                // The service text is used only when the player is prepared, i.e. not stopped.
                if (audioService != null && audioService.isPrepared()) {
                    // The service is in a non-stopped state.
                    String trackTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the activity's current track.
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    // Without a prepared service, the activity's current item is described;
                    // buildNowPlayingText already appends a remote URI.
                    nowPlayingText = buildNowPlayingText(nowPlayingItem);
                }
                // If no track is playing, just show an invitation to listen.
                if (nowPlayingText.length() == 0) {
                    // Used when neither the service nor the playlist gave any text.
                    nowPlayingText = getString(R.string.listening_to,
                            AppTitles.getTitle(this, themeColor));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop goes to the service even when it plays another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This item only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can restore it after
                // the expanded list arrives.
                savePlaylistState();
                startPlaylistExpand();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle menu items use no toast, unlike the toolbar toggle.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat menu items act only when a playlist exists.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are saved whenever the screen leaves the
        // foreground.
        savePlaylistState();
        // Reset here after being set in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists, so a stale
        // dialog 2 is left as it is.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
            if (text != null) {
                // A missing or empty title shows the track_has_no_title text.
                String trackTitle = trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                text.setText(trackTitle);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
            // Each section (artist, album, year, statistics, description) shows its heading,
            // divider and text only when its field is non-empty; otherwise all three are hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            // Album follows the same show-or-hide rule as artist.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // The statistics block built in showTrackInfo appears only for streams that returned
            // statistics.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(
                    R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(
                    R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
            // The description is the only section that restores a scroll position, and only when
            // it has text.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                    // The scroll is posted so it runs after layout; scrolling before the text is
                    // measured would have no effect.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the item chosen in the context menu or restored from
            // saved state.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get statistics from the stream source; file tracks get their tags
                // read instead.
                if (audioItem.type.isLiveStream()) {
                    // Fetch the stream's statistics unless the source matches the last bad page.
                    if (differsFromLastHtml(audioItem.uri)) {
                        // Reassigned so the item stays recorded for onSaveInstanceState while the
                        // fetch runs.
                        pendingTrackInfoItem = audioItem;
                        // The listener is built around this activity and the item and is handed to
                        // the DialogHost task that fetches from the URI.
                        DialogHost.DialogListener shoutcastListener = new Audio64808$16(this, audioItem);
                        DialogHost task = new DialogHost(shoutcastListener);
                        infoTask = task;
                        // The task reference is kept in infoTask so cancelling dialog 3 or
                        // destroying the activity can cancel it.
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // A URI equal to lastBadHtml skips the fetch and shows only the title and
                        // description.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // File tracks read their tags through a listener built around this activity
                    // and the item.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener tagListener = new Audio64808$17(this, audioItem);
                    // Tags of packaged assets are read from an asset file descriptor; other tracks
                    // are read from their URI.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(tagListener);
                        infoTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            String audioFolder = playlist.folder;
                            // A non-empty playlist folder is put in front of the asset path, e.g.
                            // folder "music" and URI "a.mp3" give "music/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing or compressed asset, which
                            // the catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd(
                                    assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the request is marked finished and a runnable built
                            // around the item is posted to the main thread.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio64808$18(this, audioItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(tagListener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up (for example after recreation with nothing pending), the
                // progress dialog is removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the shuffle menu item matches the shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The check marks are set from saved preferences each time the menu opens, so they match
        // changes made with the toolbar buttons.
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Make sure the repeat menu item matches the repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF, and any mode without its own item, check the repeat-off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle permission request response.
     *
     * @param requestCode  The request code passed in requestPermissions().
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSoundPermission and map to ringtone, notification and
        // alarm types.
        switch (requestCode) {
            case 1:
                // A denied or empty result (an interrupted request gives an empty array) sets
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, including codes this class did not
        // issue.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists check the manager's last status when the screen returns.
        if (playlistExpandable) {
            // AdHelper.reset() is called before the status check.
            AdHelper.reset();
            // See what the playlist manager was doing when the activity was last left.
            PlaylistStatus status = Audio64808_PlaylistManager.readStatus(this);
            // An EXPANDED status means the manager last expanded the playlist, so it is expanded
            // again; SAVED reloads the file with a one-day limit. Other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // The flag records that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);
        // If we're working on getting the track info, save the track off.
        if (pendingTrackInfoItem != null) {
            // Saved so dialog 3 can restart the fetch after recreation.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved even when null; onCreate then restores null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If we're showing the track info dialog, save off the scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live dialog view only while it is showing; otherwise the
            // last stored trackInfoScrollY is not written.
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved even when no dialog is open, so a half-finished fetch has its
        // fields after recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title line is kept so onCreate can show it at once.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            // Guarded by bindRequested so a connection still in progress is not bound twice.
            bindRequested = true;
            Intent in = new Intent("telvadex.app.audio.action.START", null, this, AudioService.class);
            in.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
            bindService(in, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding starts the sync task when it connects.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register broadcast receivers.
        if (audioServiceReceiver == null) {
            // The service's state, position, now-playing, track and error broadcasts all go to one
            // receiver.
            IntentFilter intentFilter =
                    new IntentFilter("telvadex.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("telvadex.app.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so broadcasts that carry that category still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager only delivers broadcasts sent inside this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("telvadex.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("telvadex.app.Audio64808.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service is likely connected, so it usually shows the idle state until
        // onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the current playlist.
        if (playlistExpandable && !Audio64808_PlaylistManager.isSaving(this)) {
            // The playlist is saved on stop unless the manager is already writing.
            savePlaylist();
        }
        // Cancelling before unbinding makes the sync loop stop at its next isCancelled check
        // instead of running against an unbound cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding here pairs with onStart; bindRequested is reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unregister local broadcast receivers.
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart registers a fresh one.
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
        // Cached views are dropped so later code looks them up again.
        titleView = null;
        seekBar = null;

        // The blink timer stops, but the label may be left in its invisible phase until
        // stopTitleBlink or the next blink.
        if (blinker != null) {
            blinker.stop();
        }

        // The spinner is hidden because the broadcast that would hide it cannot arrive while the
        // receiver is unregistered.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // -1 means no background swatch; the controls keep their layout color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls container is looked up by the stub's ID and cast to LinearLayout.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's primary color replaces the theme-derived one and recolors every control.
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the superclass, which calls this instead of taking a layout ID.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * are empty, so no message is shown here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set.
            } else if ("telvadex.app.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone couldn't be set.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread. It checks the cache record of every playlist track against the
     * saved files and the service's playback state, then returns whether any record changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity that owns the task.
         */
        Audio64808 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any status or flag change; it controls whether onPostExecute refreshes the
            // list.
            boolean changed = false;
            // Without a playlist or a bound cache service the task returns false and nothing
            // changes.
            if (activity.playlist != null && activity.cacheService != null) {
                // When this setting is off, no file is checked and saved stays false, so every
                // cached flag is cleared and every DOWNLOADED record falls back to NONE.
                boolean validateMediaStoreLinks = CacheSettings.isCachingAllowed();
                // Queued downloads are resumed only when this setting is on.
                boolean syncMediaStore = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // If the service is playing the same playlist, get its current track.
                    Playlist serviceList = activity.audioService.getPlaylist();
                    boolean playingThisPlaylist = activity.playlist.isSameAs(serviceList);
                    // For another playlist's playback an empty item is compared; every use of
                    // isSameItem below is also gated by playingThisPlaylist.
                    AudioItem audioItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int index;
                    // isCancelled is checked on every pass, so onStop's cancel ends the loop at
                    // the next item.
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            CacheItem cacheItem;
                            boolean isSameItem = item.isSameAs(audioItem);
                            // Only tracks the cache service already knows are checked against
                            // disk.
                            if (activity.cacheService.isItemKnown(fromUri)) {
                                boolean saved = false;
                                cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A record marked cached whose file no longer exists loses its
                                // cached flag.
                                if (cacheItem.cached) {
                                    // See if the saved file still exists.
                                    if (validateMediaStoreLinks) {
                                        // Null or empty file names count as missing.
                                        String mediaUri = cacheItem.fileName;
                                        if (mediaUri != null) {
                                            if (mediaUri.length() > 0) {
                                                // The path comes from the cache service, so the
                                                // check follows wherever it stores files.
                                                File saveFile = new File(activity.cacheService.getItemPath(mediaUri));
                                                if (saveFile.exists()) {
                                                    saved = true;
                                                }
                                            }
                                        }
                                    }
                                    // A flag is changed only when the file is gone; a valid file
                                    // leaves the record and changed as they were.
                                    if (!saved) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (validateMediaStoreLinks) {
                                        String mediaUri = cacheItem.fileName;
                                        if (mediaUri != null) {
                                            if (mediaUri.length() > 0) {
                                                File saveFile = new File(activity.cacheService.getItemPath(mediaUri));
                                                if (saveFile.exists()) {
                                                    saved = true;
                                                }
                                            }
                                        }
                                    }
                                    if (saved) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // The status read here is from the record fetched above, before
                                // this pass's updates.
                                if (syncMediaStore && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume the queued download.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Only cacheable, non-live tracks are resumed, the same
                                        // rule as the manual download actions.
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isSameItem)) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one in this playlist is stale and becomes
                                    // STOPPED.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If this is the service's current item, set its cache state.
                            if (playingThisPlaylist && isSameItem) {
                                // The service's current track gets STREAMING or PLAYING while it
                                // plays, or PAUSED when paused; in a stopped state its mark is
                                // left as it is.
                                if (activity.audioService.isPlaying()) {
                                    // Streaming and playing from a saved file are told apart, so
                                    // the row can show which one applies.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run; playback marks are left as
                    // they are.
                    int count = activity.playlist.size();
                    int index;
                    // The same cancellation check as the other loop.
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            CacheItem cacheItem;
                            if (activity.cacheService.isItemKnown(fromUri)) {
                                boolean saved = false;
                                cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // The same rule as above: a cached flag without a file is cleared.
                                if (cacheItem.cached) {
                                    if (validateMediaStoreLinks) {
                                        String mediaUri = cacheItem.fileName;
                                        if (mediaUri != null) {
                                            if (mediaUri.length() > 0) {
                                                File saveFile = new File(activity.cacheService.getItemPath(mediaUri));
                                                if (saveFile.exists()) {
                                                    saved = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!saved) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (validateMediaStoreLinks) {
                                        String mediaUri = cacheItem.fileName;
                                        if (mediaUri != null) {
                                            if (mediaUri.length() > 0) {
                                                File saveFile = new File(activity.cacheService.getItemPath(mediaUri));
                                                if (saveFile.exists()) {
                                                    saved = true;
                                                }
                                            }
                                        }
                                    }
                                    // The same rule as above: the flag is set when the file
                                    // exists, otherwise the status returns to NONE.
                                    if (saved) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Always a Boolean, since doInBackground returns one.
            Boolean changed = (Boolean) result;
            // A cancelled task, or one with no changes, leaves the list alone; otherwise the
            // adapter is refreshed to show the new cache marks.
            if (!isCancelled() && changed) {
                // Update the list.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
