/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls, a seek bar and
 * shuffle and repeat toggles. It binds to AudioService for playback and to AudioCacheService for
 * downloaded copies of tracks. The playlist is either built at once from resource arrays or loaded
 * and expanded by the Audio65226_PlaylistManager service. That service answers with local
 * broadcasts, which PlaylistManagerReceiver handles by adopting the new playlist and handing it to
 * the playback service. AudioServiceReceiver turns playback broadcasts into seek bar, time, title
 * and play/pause updates, but only while the service plays this activity's playlist. Service
 * bindings and the three receivers are set up in onStart and released in onStop, and the shuffle
 * and repeat modes are kept in a named preferences file.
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
import android.graphics.drawable.Drawable;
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

public class Audio65226 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.ItemContextMenuListener {

    private static boolean ready = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent is
     * reachable for the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and painted behind the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through instance state, and several paths compare it with the no_track string to
     * decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. onServiceDisconnected and
     * onStop only clear the bound flag, so between onStop and the next connection this can still
     * hold the earlier service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Context menu handlers fall back to starting
     * AudioCacheService with intents while this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Recreated on every cache connection because an AsyncTask runs only once, and cancelled in
     * onStop.
     */
    private TrackCacheTask cacheTask;
    /**
     * Inflated once in onCreateDialog(2) and read afterwards by onPrepareDialog and
     * onSaveInstanceState to fill the rows and capture the scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is reset to 0 whenever new info is shown,
     * captured in onSaveInstanceState, and applied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by fillTrackInfo, saved and restored with instance state,
     * and rendered by onPrepareDialog. A null or empty value hides that row's heading, line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. The group 6 menu handler sets it before
     * showDialog(3). It is saved as a parcelable, and onCreate treats a restored value as a track
     * info request still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo and clearTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Read by isNewMetadataUrl to decide whether a live stream needs a fresh metadata fetch, and
     * carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastMetadataUrl;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need the manager
     * service. It decides whether onCreate loads through the manager, whether onStop saves to file
     * and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once a service and a playlist are both present. onServiceConnected
     * and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action in the options menu. It is null until onCreateOptionsMenu runs with
     * needRefreshAction set, and stays null when that flag is off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved with instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set for expandable playlists and saved
     * with instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is saved with instance state,
     * and onCreate uses it to load the playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * These view references are looked up lazily. onStop drops seekBar and trackTitleView so they
     * are found again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate replaces it with AppTitles.getDefaultTitleId, and the share
     * fallbacks pass it to AppTitles.getTitle.
     */
    int accentColor = -1;
    /**
     * Values 1, 2 and 3 select ringtone, notification and alarm, and also serve as the permission
     * request codes. -1 together with a pendingTrackIndex of -1 means no request is waiting.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that showToast updates the text of the same toast instead of creating
     * one per message.
     */
    private Toast toast = null;
    /**
     * Starting tints only; applyThemeColors recomputes both, deriving inactiveColor from
     * activeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound tracks a live playback connection. serviceBinding stops onStart and playTrackAt
     * from binding again while a bind is outstanding, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Flipped on each blink tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, and used to post dialog changes from
     * metadata callbacks back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * onServiceConnected or refreshPlaylistAdapter plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read through the binder's serviceReference, and get() may yield null,
            // so the code below checks audioService before using it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // first show what the service is doing now.
            refreshPlaybackUi();

            // A paused track of this playlist makes the current time label blink, the same way the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it takes this activity's playlist from position 0
                // without auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoPlayTrack wins over autoPlayPending, and both are cleared so the
                // launch request starts playback only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences rather than either playlist object.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference, and the next onStart binds
            // again because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;
            // The current cache file is set before mergeAndDeleteFile runs with this activity's
            // own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio65226_cache.dat");
            cacheTask = new TrackCacheTask();
            // The activity is assigned before execute because doInBackground reads the playlist
            // and both services through this reference on the worker thread.
            cacheTask.activity = Audio65226.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each run toggles the current time label's visibility. startTimeBlink starts it for a paused
     * track, and stopTitleBlink stops it and forces the label visible so it is not left hidden
     * between ticks.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself on the seek bar only while isPlaying
     * is true, so pausing or stopping ends the loop, and refreshPlaybackUi or the Playing
     * broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            String time;

            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has no position; the label then shows "0:00"
            // instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormatter.format(position);
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(position);
                time = "0:00";
                setCurrentTimeText(time);
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. A null item or a
     * blank title with no uri gives that string formatted with "".
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String title = "";
        String album;
        String artist;
        boolean hasAlbum;
        boolean hasArtist;
        String year;
        boolean hasYear;
        String url;

        if (audioItem != null) {
            title = audioItem.title;
            // With no title, the item's uri alone is used as the description, if the uri is
            // non-empty.
            if (title != null && title.length() > 0) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Album, artist and year go in parentheses in that order, skipping empty ones.
                // Title "Song", album "Hits", empty artist and year "2001" give "Song (Hits,
                // 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

            } else {
                title = "";
                url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        // The result is always formatted through listening_to, so an empty title still gives
        // non-empty text if that string has any fixed words.
        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. The pending type
     * and index are stored first because the dialog buttons and onRequestPermissionsResult read
     * them later instead of these parameters.
     */
    private void checkPermissionAndSetRingtone(int permissionType, final int trackIndex) {
        permissionRequestCode = permissionType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the dialog explains the request
            // first. OK requests the permission with the stored code, and Cancel, other buttons or
            // backing out clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionText = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio65226.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(permissionText, onClickListener, onCancelListener);
                return;
            }

            // Without a rationale the permission is requested at once with permissionType as the
            // request code. onRequestPermissionsResult maps the code back to a ringtone type and
            // clears the pending state.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }

        int type;
        // Storage access is already granted, so the type is mapped straight to a RingtoneManager
        // type: 1 to ringtone, 2 to notification, 3 to alarm. Any other value does nothing.
        switch (permissionType) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setAudioAsRingtone(trackIndex, type);
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAudioAsRingtone(trackIndex, type);
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setAudioAsRingtone(trackIndex, type);
                break;
            default:
                break;
        }

        // The direct path is finished here, so the pending request is cleared to stop a later
        // result from acting on it again.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio65226_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("telvadex.app.Audio65226.PlaylistManager.action.LOAD", null, this,
                Audio65226_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio65226_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; backing out of
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
        String shoutcast;

        // The empty check is an identity comparison with TrackInfo2.empty(), so only that exact
        // instance counts as having no metadata.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String s = System.getProperty("line.separator");

            // The stream's current song title is appended after a blank line when present: item
            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + s + s + metadata.getSongTitle()
                    : audioItem.title;

            // Five lines of stream statistics. A non-zero streamStatus selects the online string,
            // and zero selects offline.
            shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + s
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + s
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + s
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + s
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked here, so onPrepareDialog hides those rows for every
        // item filled by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Metadata callbacks may call this from another thread, so the dialog work is posted to
     * handler. The task and pending item are cleared at once, and the posted runnable removes
     * progress dialog 3 before opening dialog 2 at scroll offset 0.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataUrl(audioItem.uri);
                }
            });
        }
    }

    // The track-info helpers' steps: the request is over, the dialog opens at its top, and the
    // dialog is about to show.
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * SHUFFLE keeps whatever drawable the indicator already has and tints it with activeColor.
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        Drawable drawable;

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);

                indicator.setImageDrawable(drawable);

                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                indicator.setImageDrawable(drawable);

                color = inactiveColor;
                break;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the list and indicator, and saves the mode. Callers pass a toast message, or null when the
     * change comes from the options menu.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor e;

        Playlist activityPlaylist;
        Playlist servicePlaylist;

        activityPlaylist = null;

        if (playlist != null) {
            activityPlaylist = playlist;
            activityPlaylist.shuffleMode = newShuffleMode;

            // Only a switch to SHUFFLE reorders; SEQUENTIAL just changes the mode field and leaves
            // the current order as it is.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                activityPlaylist.shuffle();
            }
        }

        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            // The service's copy is shuffled only when its order differs from the activity's. When
            // both fields hold the same object, as after onServiceConnected adopts the service's
            // playlist, it is not shuffled a second time.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;

                if (activityPlaylist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(activityPlaylist);
                }

                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(newShuffleMode);

        // The mode is written with commit, which writes synchronously, to the shared
        // "telvadex.app.AudioActivity" file. getSavedShuffleMode reads it back from there on later
        // launches.
        prefs = getPreferences2();
        if (prefs != null) {
            e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", newShuffleMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state. OFF uses the repeat icon tinted inactive, ONE_TRACK uses the
     * repeat-one icon tinted active, and ALL_TRACKS uses the repeat icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        Drawable drawable;

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                indicator.setImageDrawable(drawable);

                color = inactiveColor;
                break;

            case ONE_TRACK:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);

                indicator.setImageDrawable(drawable);

                color = activeColor;
                break;

            case ALL_TRACKS:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                indicator.setImageDrawable(drawable);

                // The colorPrimary filter set here is replaced by the SRC_IN filter with
                // activeColor after the switch.
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                indicator.setColorFilter(color);
                color = activeColor;
                break;

            // Unknown modes return early, so the shared tint call after the switch is skipped.
            default:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(drawable);
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service gets the repeat mode first so playback obeys it even if this activity holds no
     * playlist. The playlist field, indicator and saved preference follow.
     */
    private void applyRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor e;

        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        prefs = getPreferences2();
        if (prefs != null) {
            e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newRepeatMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when the service is playing and its playlist is this one. A service
     * playing another screen's playlist still shows Play here, because isPlayingThisPlaylist is
     * false.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility;

        boolean showPause = isPlaying && isPlayingThisPlaylist();

        visibility = (showPause ? View.GONE : View.VISIBLE);

        // The buttons are looked up on first use, so this works before or after onCreate has
        // cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(visibility);
        }

        visibility = (showPause ? View.VISIBLE : View.GONE);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Null counts as not new, so a live stream with a null uri skips the fetch and shows empty
     * metadata.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastMetadataUrl);
    }

    /**
     * Needs a bound cache service and a non-empty file name, and then checks that the file exists
     * at the path the cache service gives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * First step for a sound on devices where canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there with the stored type and index.
     */
    private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
        permissionRequestCode = permissionType;
        pendingTrackIndex = trackIndex;

        String permissionText = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:telvadex.app"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(permissionText, onClickListener, onCancelListener);
    }

    /**
     * Null or empty text is ignored. Otherwise the same Toast object gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service that has no playlist
        // still receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds a playlist that isIdenticalTo reports differs from the
                // activity's current one, the new playlist replaces it only if it isSameAs the
                // service's. A different playlist, such as another screen's, is left playing
                // untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The stored index is trusted only if it points at the item the service is
                    // playing in the new playlist too. If not, the item is looked up there, first by item
                    // and then by its url. If both lookups fail the index stays -1 and
                    // isValidIndex leaves the new playlist's index as it was.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !newPlaylist.isValidIndex(currentTrack) || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new playlist takes over the service's playback state so rows and buttons
                // keep showing the same state after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startPosition is reset whenever the playlist is handed over, so a later play begins
            // at the start of the track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Tints the control bar. A swatchColor of -1 means derive the active color from the toolbar
     * theme's foreground; if that theme attribute is missing, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int swatchColor) {
        int themeId;

        if (swatchColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by ThemeUtils.getInactiveColor
        // only when the toolbar theme resolves.
        inactiveColor = activeColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The two indicators get inactiveColor here. updateShuffleIndicator and
        // updateRepeatIndicator re-tint them with activeColor when their mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio. Each failure shows its own toast. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAudioAsRingtone(final int trackIndex, int ringtoneType) {
        AudioItem item;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams are refused because there is no finished file to assign.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(Audio65226.this, SetRingtoneService.class);
                        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist cursor moves before anything else, so the list highlights the track even when
     * playback cannot start. The item itself is fetched through the adapter.
     */
    private void playTrackAt(final int trackIndex) {
        AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        // The service is given this playlist from position 0 without auto-resume. The play intent
        // then carries the index, so the service plays the chosen track and not its old current
        // one.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("telvadex.app.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is dropped so the next setTrackTitle finds it again.
            trackTitleView = null;

            // The play intent was sent but the connection is gone, so the same intent is bound.
            // onServiceConnected then refreshes the UI, so this method returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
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
     * Lower-cases the literal, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so the toasts in setAudioAsRingtone must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private void setTrackTitle(String toDisplay) {
        // statusText is updated even if the view is missing, so the text still reaches
        // onSaveInstanceState and later comparisons.
        statusText = toDisplay;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(toDisplay);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result
     * to the JSON file. The playlist published first carries the path, saved modes and owner, and
     * the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("telvadex.app.Audio65226.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio65226_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio65226/playlist_467161_477809_65226";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell playlist is stored in the manager before the service starts, so the EXPAND
        // action finds it there.
        Audio65226_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65226_track_files);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65226_track_titles);
        intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio65226_track_descriptions);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65226_track_types);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio65226_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one. It then
     * restores the list scroll and performs any pending auto-play once a service is bound.
     */
    private void refreshPlaylistAdapter() {
        int firstItem;

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio65226));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is the first fully visible row saved by savePlaylistState in this activity's
        // own preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                boolean isSameTrack = false;

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not restarted. The auto-play
                // fields are cleared whether or not playback started.
                if (autoPlayTrack >= 0) {
                    isSameTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameTrack)) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    isSameTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameTrack)) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named file shared by every activity that uses this name. getPreferences, by contrast, is
     * private to this activity class and holds the scroll and track state.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("telvadex.app.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;
        String repeatModeName;

        repeatMode = null;

        prefs = getPreferences2();
        if (prefs != null) {
            // A missing key falls back to "OFF". valueOf throws IllegalArgumentException on an
            // unknown stored name, so the null fallbacks below are reached only when prefs itself
            // is null.
            repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;
        String shuffleModeName;

        shuffleMode = null;

        prefs = getPreferences2();
        if (prefs != null) {
            // Same pattern as the repeat mode: a missing key gives SEQUENTIAL, and the playlist or
            // service fallbacks apply only without a preferences object.
            shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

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
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
     * state and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        int track = 0;
        int firstItem = 0;

        if (layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, whatever the playback state; false
     * without a service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaying = false;

        if (audioService != null && playlist != null) {
            isThisPlaying = playlist.isSameAs(audioService.getPlaylist());
        }

        return isThisPlaying;
    }

    /**
     * Before Android M, apps could change system sounds without the special write-settings grant,
     * so only M and later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Assumes a phone unless a TelephonyManager reports PHONE_TYPE_NONE. A device without a phone
     * radio returns false, which hides the ringtone menu entry and refuses ringtones in
     * setAudioAsRingtone.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Without a menu item yet, the request is kept in progressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The time label is reset with the bar so both read zero after a stop.
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The pending flag is cleared even when there is no menu item, so a later menu creation
        // does not start a stale animation.
        progressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        String time;

        // Active branch: the service is playing this playlist. Otherwise the controls show an
        // empty player, with the bar disabled, times at "0:00" and the no_track title.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when there is no cached view or the
                // current status is empty or no_track, so an error or other message already shown
                // is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                position = audioService.getDuration();

                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }
                setTotalTimeText(time);

                // Starts the once-per-second progress loop; a paused track shows its position but
                // does not poll.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    String time;

                    // Only user drags seek, and only for this playlist. Progress set by code or by
                    // broadcasts is ignored here, so updates do not seek back into the stream.
                    if (!fromUser)
                        return;

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            // The list is refreshed so rows drop any playing or paused state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static holder before starting SAVE,
     * because the intent only names the file. The PLAYLIST_SAVED broadcast that follows is ignored
     * by PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("telvadex.app.Audio65226.PlaylistManager.action.SAVE", null, this,
                Audio65226_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio65226_playlist.json");
        Audio65226_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the label visible.
     */
    private void stopTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are driven from saved preferences, so they match the options menu check
     * marks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onTrackSelected(final int position) {
        int trackIndex;

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        trackIndex = position;
        playTrackAt(trackIndex);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the track position. onContextItemSelected switches on the group and
     * uses the item id as the index.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu menu, int position) {
        String title;

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry is left out on devices without a phone radio, matching the check
            // in setAudioAsRingtone.
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio65226_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, the storage permission step continues with the stored type and index;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts the playlist's current index. Pause and
     * stop only send actions when a service is bound, and prev and next move within the service
     * or, if it is busy elsewhere, only the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    // getCurrentIndex decides which track Play resumes; without a playlist the
                    // index stays 0.
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("telvadex.app.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);

                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, the service moves the track;
            // isPlayingThisPlaylist being true also means audioService is non-null.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                // When the service is busy elsewhere or idle, only the local cursor moves and the
                // list highlight is refreshed, without starting playback.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, reading the saved mode instead of
            // the playlist field.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        String title;
        boolean triggerRefresh;
        Intent intent;
        AudioItem track;
        PendingIntent pendingIntent2;

        // The item id is the track position set by onCreateTrackMenu; -1 marks an item that is not
        // a track entry.
        int menuItemIdx = menuItem.getItemId();
        if (menuItemIdx == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Each sound type first needs write-settings access. If that is missing, the
                    // settings screen is requested and onActivityResult resumes with
                    // checkPermissionAndSetRingtone.
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(1, menuItemIdx);
                    } else {
                        this.requestWriteSettingsPermission(1, menuItemIdx);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(2, menuItemIdx);
                    } else {
                        this.requestWriteSettingsPermission(2, menuItemIdx);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(3, menuItemIdx);
                    } else {
                        this.requestWriteSettingsPermission(3, menuItemIdx);
                    }
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        track = playlist.getItem(menuItemIdx);
                        if (track != null) {
                            title = buildTrackDescription(track);
                            // Falls back to the app title inside the listening_to string when the
                            // description comes back empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppTitles.getTitle(Audio65226.this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 6:
                if (playlist != null) {
                    track = playlist.getItem(menuItemIdx);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The item is only recorded here. showDialog(3) calls onPrepareDialog,
                        // which starts the fetch for pendingTrackItem.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    track = playlist.getItem(menuItemIdx);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match each
                        // other, so the play and load intents here would replace earlier ones.
                        int intentRequestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent;

                        Playlist localPlaylist = playlist;
                        String trackTitle = track.title;

                        Intent intent2 = new Intent("telvadex.app.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("telvadex.app.extra.TRACK_INDEX", menuItemIdx);
                        intent2.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent2.putExtra("telvadex.app.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        intent2.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio65226_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent2.putExtra("telvadex.app.extra.TITLE", trackTitle);
                        }

                        // A service PendingIntent that loads the playlist from the JSON file
                        // travels inside the play intent.
                        Intent intent3 = Audio65226_PlaylistManager.createLoadIntent(this, "Audio65226_playlist.json");
                        pendingIntent2 = PendingIntent.getService(this, IdGenerator.nextId(), intent3, 0);
                        intent2.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT", pendingIntent2);

                        pendingIntent = PendingIntent.getService(this, intentRequestCode, intent2, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service starts the download directly with the play
                        // PendingIntent. Otherwise a DOWNLOAD intent carries the uri, the AUTOPLAY
                        // flag and the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("telvadex.app.extra.FROM_URI", track.uri);
                            intent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                            intent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // This break is the one path that leaves the switch, so only a started
                        // auto-play download reaches the analytics calls and the return after it.
                        break;
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    track = playlist.getItem(menuItemIdx);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download without auto-play; cacheable, non-live tracks only.
                            audioCacheService.download(track.uri);
                        } else {
                            intent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("telvadex.app.extra.FROM_URI", track.uri);
                            intent.putExtra("telvadex.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(menuItemIdx);
                    if (track != null) {
                        // Cancelling needs a bound cache service; without one the request is
                        // ignored.
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrackAt(menuItemIdx);

                buildEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // in this playlist; any other row is ignored.
                    triggerRefresh = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIdx);
                    if (triggerRefresh) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    triggerRefresh = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIdx);
                    if (triggerRefresh) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    triggerRefresh = false;

                    // For the service's current track, playback seeks to 0 and any cached progress
                    // is reset. For other rows only the cached progress is reset, which needs a
                    // bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIdx)) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIdx), 0);
                        }

                        triggerRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemIdx), 0);
                        triggerRefresh = true;
                    }

                    if (triggerRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    track = playlist.getItem(menuItemIdx);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the uri starts the service to do it.
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        } else {
                            intent = new Intent("telvadex.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("telvadex.app.extra.FROM_URI", track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        buildEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Sets up controls, restores the saved track-info and menu state, and picks the playlist
     * source. An expandable playlist loads through the manager; a plain one is built from
     * resources and bound at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio65226_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated view keep the id from its own layout, so it can be
            // found by that id later.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The playlist list uses a vertical LinearLayoutManager; savePlaylistState and
        // refreshPlaylistAdapter use this manager for the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultTitleId(this);
        }

        boolean hasTrackInfo;

        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item counts as track info in progress, so the playlist load below
            // uses a max age of 0 instead of a day.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack comes from the launching intent and is consumed once the service and
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, for example after a rotation, no new request is
        // sent and the running one answers by broadcast.
        if (!Audio65226_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio65226_track_types,
                    R.array.Audio65226_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day normally and 0 while track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio65226/playlist_467161_477809_65226";
                // A playlist that needs no expansion is built at once from the four resource
                // arrays with the saved modes, and shown without waiting for the manager.
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio65226_track_files, R.array.Audio65226_track_titles, R.array.Audio65226_track_descriptions, R.array.Audio65226_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getSavedShuffleMode();
                resources.repeatMode = getSavedRepeatMode();
                resources.ownerClassName = getClass().getName();
                this.playlist = resources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a running load, the expandable and refresh flags are worked
            // out again here because there is no saved state to supply them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio65226_track_types,
                        R.array.Audio65226_track_files);
            }
            if (Audio65226_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, and both OK and cancel clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog; its cancel stops the fetch and removes the dialog, so
     * the next showDialog(3) builds a new one and the fetch starts again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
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

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with an icon; when disabled it is removed from
        // the menu.
        if (shareAsAction) {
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

        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The metadata fetch is cancelled and the service reference dropped before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // b false passes the item to the superclass. Repeat items need a playlist, and the shuffle
        // items apply their mode but still set b false.
        boolean b = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                b = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                b = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                b = false;
                break;

            case R.id.share:
                String desc = "";

                // With a prepared service, the share text uses its now-playing text, unless it is
                // no_track, plus the uri of a remote item. Otherwise it uses the playlist's
                // current item, and finally the app title.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            desc = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }

                        desc = desc + item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        desc = buildTrackDescription(item1);
                    }
                }

                if (desc.length() == 0) {
                    String title = AppTitles.getTitle(Audio65226.this, accentColor);
                    desc = getString(R.string.listening_to, title);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                return true;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                b = false;
                break;
        }

        if (!b) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position and track state on every pause, so refreshPlaylistAdapter can
     * restore the list later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Called on every showDialog. Dialog 2 is refilled from the trackInfo* fields, and dialog 3
     * starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        if (dialogID == 2) {
            // The fields are applied only while showingTrackInfo is set and the dialog view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                int visibility;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                        textView.setText(text);
                    } else {
                        text = getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row hides its heading, divider line and text together when its
                // value is null or empty.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    visibility = View.GONE;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    visibility = View.GONE;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    visibility = View.GONE;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    visibility = View.GONE;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    visibility = View.GONE;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visibility);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.VISIBLE;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visibility);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);

                        // The scroll is restored only when there is a description. It is posted so
                        // it runs after layout, when the scroll view knows its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogID == 3) {
            // Dialog 3 is the progress dialog that stays up while metadata is fetched. Every path
            // below ends in showTrackInfo or a track-info helper, which replaces it with dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata through DialogHost only when the uri counts
                // as new; otherwise the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewMetadataUrl(item.uri)) {
                        pendingTrackItem = item;

                        DialogHost.DialogListener callback = new Audio65226$16(this, item);

                        DialogHost task = new DialogHost(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoListener callback = new Audio65226$17(this, item);

                // Asset tracks are read through an asset file descriptor. The playlist folder is
                // prefixed when set: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    metadataTask = task;
                    try {
                        String remotePath = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            remotePath = folder + "/" + remotePath;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(remotePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio65226$18(this, item));
                        }
                        return;
                    }
                }

                // Other items are fetched by StreamTrackInfoTask using their uri.
                StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so removal of the progress dialog
            // is posted instead of done while it is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu items that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is read because one permission was requested. The request
                // code is the permissionType, so it selects the ringtone type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including ones passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded. An EXPANDED status makes the playlist rebuild
        // from resources, and a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio65226_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads. The pending item is stored only when present,
     * and the scroll offset only while the dialog is showing; otherwise onCreate reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastMetadataUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with a START intent. serviceBinding stays set until
        // onStop, so repeated starts do not stack bind calls.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("telvadex.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered only when null, and onStop unregisters and nulls them, so
        // each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.broadcast.STATE_CHANGED");
            filter.addAction("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
            filter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
            filter.addAction("telvadex.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("telvadex.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("telvadex.app.Audio65226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the new connection arrives, so it shows whatever audioService still holds
        // from before onStop, or the idle state if it is null.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written to file unless the manager is already saving, so the next launch
        // can load it.
        if (playlistExpandable && !Audio65226_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropped view references are found again after restart, because the views may be replaced
        // while the activity is stopped.
        trackTitleView = null;
        seekBar = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }

        stopRefreshAnimation();
    }

    /**
     * The swatch color fills the control bar background. The control tint comes from the title
     * color, and -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionbarTitleColor) {
        int textColor = actionbarTitleColor;

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's current playlist with
     * the saved modes, NOT_LOADED starts an expansion, and ERROR stops the refresh animation when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playerUpdateRequired;

            String action;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            action = intent.getAction();
            if ("telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field changes; && binds tighter than ||. No
                // service gives false, a service with no playlist gives true, and a service
                // playing a playlist that isSameAs the current one gives true.
                playerUpdateRequired = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                newPlaylist = Audio65226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio65226.this.playlist = newPlaylist;
                    // Saved preferences override the modes stored in the loaded file.
                    Audio65226.this.playlist.repeatMode = repeatMode;
                    Audio65226.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio65226.this.playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // The adopted playlist is written back to the JSON file after loading.
                    savePlaylistToFile();

                    if (playerUpdateRequired) {
                        audioService.setPlaylist(Audio65226.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerUpdateRequired = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                newPlaylist = Audio65226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio65226.this.playlist = newPlaylist;
                    Audio65226.this.playlist.repeatMode = repeatMode;
                    Audio65226.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio65226.this.playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // After an expansion the file is not saved here, because expandPlaylist asked
                    // the manager to save after expanding.
                    if (playerUpdateRequired) {
                        audioService.setPlaylist(Audio65226.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"telvadex.app.Audio65226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "telvadex.app.Audio65226.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING needs action, since it stops the animation started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from playback broadcasts. Everything is ignored unless the
     * service is playing this playlist, so another screen's playback does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String stateString;

            action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("telvadex.app.extra.STATE");
                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);

                // Preparing shows Pause with progress reset, Stopped shows Play and blanks the
                // title, Playing runs a full refresh that restarts the progress loop, and Paused
                // shows Play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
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

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Rows are refreshed after every state change so the playing row's indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);

                    // POSITION_CHANGED supplies a position in SEEK_POSITION, defaulting to 0 when
                    // missing.
                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }

            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is still
                // shown, the title is blanked instead of being replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if (!"telvadex.app.broadcast.TRACK_CHANGED".equals(action)
                    && "telvadex.app.broadcast.ERROR".equals(action)) {
                // The service's error message is shown in place of the track title.
                String errorMessage = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class TrackCacheTask extends AsyncTask {

        /**
         * Assigned before execute; doInBackground reads the playlist and both services through it
         * on the worker thread.
         */
        Audio65226 activity;

        /**
         * Returns true when any cache record was written, so onPostExecute knows to refresh the
         * list. isCancelled is checked on each pass, so onStop's cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            int size;
            int index;
            AudioItem item;
            String url;

            if (activity.playlist != null && activity.audioCacheService != null) {
                CacheItem.CacheState itemStatus;

                boolean playerCacheEnabled = CacheSettings.isCachingAllowed();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), which leaves the
                    // current-track branch below unused for this playlist.
                    AudioItem currentTrackItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    size = activity.playlist.size();
                    changed = false;
                    for (index = 0; index < size && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentTrackItem);

                            if (activity.audioCacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A record marked cached loses the flag when caching is disallowed
                                // or its file is gone. A DOWNLOADED record without the flag gains
                                // it if the file exists, or else drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(playerCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playerCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // These checks use the state read at the top of the loop, not the
                                // values written just above.
                                itemStatus = cacheItem.state;
                                // Queued cacheable, non-live items start downloading when
                                // auto-download is on.
                                if (autoDownloadEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. If the player is neither,
                            // the record is left alone.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        itemStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    itemStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, itemStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    size = activity.playlist.size();
                    changed = false;
                    // Without a playback service only the cached flag and DOWNLOADED state are
                    // reconciled, and items needing no change are skipped with continue so that
                    // changed stays false for them.
                    for (index = 0; index < size && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;

                            if (activity.audioCacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    if (playerCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playerCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the task was not cancelled, something changed, and the
            // RecyclerView still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
