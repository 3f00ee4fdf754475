/*
 * Shows one audio playlist as a list with transport controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The activity owns a Playlist and
 * hands it to the service with setPlaylist. Button presses and context-menu actions reach the
 * service as action intents sent with startService. The service reports back through local
 * broadcasts, which AudioServiceReceiver turns into title, seek bar and button updates. When the
 * track list is expandable, Audio74897_PlaylistManager loads, expands and saves it, and
 * PlaylistManagerReceiver adopts the result. Shuffle and repeat modes are kept in a shared
 * preferences file. onStart binds and registers everything, and onStop undoes it in the same
 * groups.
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

public class Audio74897 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sharingEnabled = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the fixed key
     * "material" to decide whether the parent screen can be reached.
     */
    private static final AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * The bound audio service
     */
    private AudioService audioService;
    /**
     * Audio service connection helpers
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is issued, in onStart or playTrackAt, and cleared only in
     * onStop after unbinding. Together with serviceBound it stops onStart from binding a second
     * time while a bind is still waiting to connect.
     */
    private boolean serviceStarting = false;
    /**
     * Non-null exactly while registered with localBroadcastManager. onStart registers only when it
     * is null, and onStop unregisters it and nulls it again; the ringtone and playlist-manager
     * receivers follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Audio cache service helpers
     */
    private AudioCacheService audioCacheService;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the service
     * disconnects. onStart binds the cache service again whenever it is false.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * No code in this class changes these menu flags. Each one gates both adding its item in
     * onCreateTrackMenu and acting on that item in onContextItemSelected, so a disabled action
     * cannot be triggered even if its menu id arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is forced into the action
     * bar or removed from the menu.
     */
    private boolean shareActionEnabled = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true, the list
     * comes from the playlist manager service (load, expand, save) instead of being built inline
     * in onCreate. It is saved across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show refresh progress that came before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Non-null only when the menu was built while needRefresh was true; startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Keeps the refresh option in the options menu; it is true for expandable playlists and is
     * saved under "NeedRefreshAction".
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Asks refreshPlaylistView or onServiceConnected to start track 0 once both the playlist and
     * the service are available; each of them clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;
    /**
     * -1 means not resolved yet; onCreate fills it from AppTitles.getDefaultTitleId only while it is
     * still -1.
     */
    int accentColor = -1;
    /**
     * Tint for the main controls and for active shuffle and repeat indicators. applyThemeColors
     * replaces this initial value at the end of onCreate and again when the toolbar swatch is
     * ready.
     */
    private int primaryColor = -1 & 0xdfffffff;
    /**
     * Tint for inactive indicators; applyThemeColors derives it from primaryColor through the
     * toolbar theme, or makes it equal to primaryColor when no theme resolves.
     */
    private int secondaryColor = -1 & 0xdfffffff;
    // UI elements
    private Toast toast = null;
    /**
     * Found lazily, here or in updatePlayPauseButtons; that method keeps exactly one of the play
     * and pause buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * onStop and playTrackAt set this to null. updateControls reads a null titleView as a sign
     * that the title must be replaced with the service's now-playing text, whatever statusText
     * holds.
     */
    private TextView titleView;
    /**
     * Also the target of the pause blink, which toggles its visibility; resetBlink makes it
     * visible again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Running reconciliation of cache records, started on each cache service connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose info is being fetched; non-null means a request is under way. It is saved under
     * "GettingTrackInfo", and a restored value makes onCreate reload an expandable playlist with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running track-info fetch. onDestroy and the progress dialog's cancel listener cancel it;
     * showTrackInfo and the error path clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose info fetch failed with a not-loaded or bad-page code.
     * isNewBadHtml compares against it, so asking again for that same stream shows empty info
     * without fetching.
     */
    volatile String lastBadHtml;
    /**
     * Copy of the text last passed to setTrackTitle, kept even when the title view is missing; it
     * is saved and reapplied on recreation and compared with the no_track string to decide whether
     * to overwrite the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * True while the track-info dialog (id 2) should be showing. onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and restored in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. Any of artist, album, year, shoutcast or
     * description that is null or empty has its heading, divider line and text hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Phase of the pause blink; the blink runnable shows the time when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructs the activity;
     * showTrackInfo and the track-info error path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * refreshPlaylistView or onServiceConnected uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Every receiver in this class is registered through this instance, so only broadcasts sent
     * inside the app through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A ringtone request waiting on a permission. Codes 1, 2 and 3 mean ringtone, notification
     * sound and alarm sound; the argument is the playlist position; -1 means nothing is waiting.
     * The pair survives the trip to the write-settings screen and the runtime permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Second permission step for setting a sound, entered only once settings can be written.
     * Example: "Set as alarm" on row 4 calls this with (3, 4). If storage access is already
     * granted, setRingtoneFromItem(4, TYPE_ALARM) runs at once and the pending pair is cleared.
     * Otherwise the system prompt is shown, directly or after an explanation dialog, and
     * onRequestPermissionsResult finishes the job with the stored position.
     */
    private void requestStoragePermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        // The pending pair is stored before this check so that the asynchronous result callbacks
        // can still find the position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // One listener serves both dialog buttons: OK goes on to the real request under
                // the stored code, and any other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio74897.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                // Dismissing the explanation dialog without a button also drops the request, so a
                // later permission result cannot act on a stale position.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission has already been granted

            switch (requestCode) {
                // Same code-to-type mapping as onRequestPermissionsResult and the context-menu
                // groups 1 to 3.
                case 1:
                    setRingtoneFromItem(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared only on the granted path; on the prompt path the pending pair must survive
            // until the result callback.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio74897_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. Settings access is checked again because the result code
     * does not say whether it was granted. If granted and a request is still pending, the flow
     * continues to the storage permission step with the same code and position; if not, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            } else {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons wired up in onCreate by view id; a null view does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        int id;

        if (v != null) {
            id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // Play always hands the activity's playlist to the service first, so it plays
                    // this list even if another screen set a different one.
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist to the service resets startPosition to 0. The
                    // same pairing appears wherever setPlaylist is called.
                    audioService.startPosition = 0;
                    // The intent names the bound service's own class, so the play action reaches
                    // that running service. The index is the playlist's current index, or 0 when
                    // there is no playlist.
                    Intent playerIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("telvadex.app.extra.TRACK_INDEX", index);
                    playerIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);

                    String eventName = getAudioEventName();
                    String category = getActivityTitleForAnalytics();

                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is already playing this list it moves to the previous track
                // itself. Otherwise only the local playlist's current index moves and the rows are
                // redrawn, so the next Play starts from the new position.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it owns this list, otherwise
                // the local index moves with MANUAL as the reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field, so the button
                // flips whatever mode the preference holds.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new
                // mode and showing a toast for it.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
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

    /**
     * Context menu items encode the action in the group id and the playlist position in the item
     * id, as built in onCreateTrackMenu. An item id of -1 carries no position and goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuGroup = item.getGroupId();
        int position = item.getItemId();
        Intent intent;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (menuGroup) {
            // Settings must be writable before a sound can be set, which needs a special grant
            // from API 23 on. Without it, the write-settings explanation comes first and carries
            // the code and position forward; otherwise the flow goes straight to the storage
            // permission step.
            case 1: // Set as ringtone
                if (ringtoneMenuEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            case 2: // Set as notification sound
                if (notificationMenuEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            // Shares the tapped row's title details as plain text. When no text can be built, the
            // app title is used instead.
            case 4: // Share now playing
                intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            // Only records the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog for dialog 3.
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;

                        showDialog(3);
                    }
                }

                return true;
            // Downloads the track and plays it when the download finishes. A play intent for
            // AudioService is wrapped in a PendingIntent that the cache service fires at the end.
            // Live streams and items that are not cacheable are skipped.
            case 11: // Add to and play from cache
                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        PendingIntent onDownload;

                        // A fresh id from IdGenerator keeps this PendingIntent from matching, and
                        // so reusing, one created earlier for another track, since PendingIntents
                        // with the same request code and an equal intent are treated as the same.
                        int requestCode = IdGenerator.nextId();
                        Playlist audioPlaylist = playlist;
                        String playTitle = audioItem.title;

                        intent = new Intent("telvadex.app.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("telvadex.app.extra.TRACK_INDEX", position);
                        intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);

                        // The extras give the service what it needs to rebuild this list on its
                        // own: the playlist id, the manager's action prefix, the track title, and
                        // a PendingIntent that reloads the saved JSON playlist.
                        if (audioPlaylist != null) {
                            intent.putExtra("telvadex.app.extra.PLAYLIST_ID", audioPlaylist.id);
                        }

                        intent.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio74897_PlaylistManager.getActionPrefix());

                        if (playTitle != null && !playTitle.isEmpty()) {
                            intent.putExtra("telvadex.app.extra.TITLE", playTitle);
                        }

                        Intent loadIntent = Audio74897_PlaylistManager.createLoadIntent(this,
                                "Audio74897_playlist.json");

                        intent.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        onDownload = PendingIntent.getService(this, requestCode, intent, 0);

                        if (onDownload != null) {

                            // With a bound cache service the download is started directly. Without
                            // one, a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, onDownload);

                            } else {
                                Intent downloadIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", onDownload);

                                startService(downloadIntent);
                            }

                            String eventName = getAudioEventName();
                            String category = getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;
            // Like group 11 but with AUTOPLAY false: the file is only added to the cache.
            case 12: // Add to cache
                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("telvadex.app.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }

                        return true;
                    }
                }

                break;
            // Cancelling a download needs the bound cache service; without one, nothing happens
            // and the method still returns true.
            case 13: // Stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;
            // Pause, stop and reset act fully only on the track the service is on: the service's
            // playlist must be the same list and the row must be its current index. For that
            // track, autoplay is turned off first.
            case 16: // Pause
            case 17: // Stop
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean needToNotify = false;

                    // For the current track, autoplay is switched off and startPosition reset before
                    // it is paused, stopped or reset.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // Pause and stop of any row that is not the current track fall out through
                    // break and report the item as handled without doing anything.
                    if (menuGroup == 16) {
                        // Pause current song
                        if (!isCurrentTrack) {
                            break;
                        }

                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio74897.this, audioService.getClass());
                        Audio74897.this.startService(intent);

                        return true;
                    } else if (menuGroup == 17) {
                        // Stop current song
                        if (!isCurrentTrack) {
                            break;
                        }

                        intent = new Intent(audioService.getStopAction(), null,
                                Audio74897.this, audioService.getClass());
                        Audio74897.this.startService(intent);

                        return true;
                    } else if (menuGroup == 18) {
                        // Reset current song to beginning
                        if (isCurrentTrack) {
                            audioService.seekTo(0);
                            needToNotify = true;

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needToNotify = true;
                        }

                        if (needToNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }

                break;
            // Play now and play next both start the tapped track at once through playTrackAt.
            case 14: // Play now
            case 15: // Play next
                playTrackAt(position);

                String eventName = getAudioEventName();
                String category = getActivityTitleForAnalytics();

                return true;

            // Deletes the cached copy directly when the cache service is bound, or otherwise sends
            // it a DELETE intent with the track's URI.
            case 19: // Delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                            return true;
                        }
                    }
                }

                break;
            // Groups this class does not know go to the base class even when they carry a
            // position.
            default:
                return super.onContextItemSelected(item);
        }

        // Known groups that end in break, including those that did nothing, report the item as
        // handled.
        return true;
    }

    /**
     * Builds the controls and list, restores track-info and refresh state, and then gets a
     * playlist in one of three ways. It waits for a manager operation that is already running,
     * starts a load of the saved JSON for expandable lists, or builds the list inline from
     * resource arrays. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the saved state held a track-info request, so the reload below asks for a fresh
        // playlist.
        boolean pending = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio74897_activity_title);
        // Initialize the play/pause buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub. Passing -1 (View.NO_ID) as the inflated
        // id lets the inflated root keep the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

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

        // Initialize the skip/repeat/shuffle buttons

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the audio_main layout must contain it;
        // every later adapter lookup goes through this field.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultTitleId(this);
        }

        // Restores the fields written by onSaveInstanceState, using the same keys. The saved title
        // is reapplied at once so the bar does not flash the default text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pending = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The "AutoPlayTrack" extra picks a track to start once both the list and the service are
        // ready; -1 means no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager load or expand left running by an earlier instance is not started again; its
        // result arrives through PlaylistManagerReceiver once onStart registers it. Only a fresh
        // launch recomputes expandability, and the refresh spinner is shown if an expand is still
        // running.
        if (Audio74897_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reload state from before
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio74897_track_types, R.array.Audio74897_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio74897_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio74897_track_types, R.array.Audio74897_track_files);

            // Expandable lists load the saved JSON with a one-day limit: 1000 × 60 × 60 × 24 =
            // 86,400,000 ms. When track info was showing or being fetched, 0 is passed instead.
            if (playlistExpandable) {
                needRefresh = true;
                long maxSaveAge = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || pending) {
                    maxSaveAge = 0L;
                }

                startPlaylistLoad(maxSaveAge);

            } else {
                // A fixed list is built straight from the resource arrays with the saved modes and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander listCreator;

                listCreator = new Playlist.PlaylistExpander(this);
                listCreator.path = "Audio74897/playlist_467161_477809_74897";

                listCreator = listCreator.addTracks(this,
                        R.array.Audio74897_track_files, R.array.Audio74897_track_titles,
                        R.array.Audio74897_track_descriptions,
                        R.array.Audio74897_track_types);

                listCreator.loadMode = Playlist.LoadMode.AUTOMATIC;
                listCreator.shuffleMode = getSavedShuffleMode();
                listCreator.repeatMode = getSavedRepeatMode();
                listCreator.ownerClassName = getClass().getName();

                playlist = listCreator.build();
                refreshPlaylistView();
            }
        }

        // Allow volume keys to adjust music even if nothing is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad area; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Compute initial display rotation
        Display display;

        // The rotation is read once here; -1 remains if there is no default display.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the toolbar theme's foreground, because the toolbar
        // swatch is not known yet.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is track info and 3 is the progress shown while fetching it.
     * The activity keeps each created dialog until removeDialog, and onPrepareDialog fills it on
     * every show. The inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ButtonOnClickListener())
                        .setOnCancelListener(new ButtonOnCancelListener())
                        .create();
                break;

            case 3:
                ProgressDialog newDialog = new ProgressDialog(this);
                newDialog.setMessage(getString(R.string.getting_track_info));
                newDialog.setIndeterminate(true);
                newDialog.setOnCancelListener(new ProgressOnCancelListener());
                dialog = newDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu from the current flags. refreshMenuItem is taken here, so a
     * startRefreshProgress call that ran before the menu existed only set progressWhenReady, and
     * it is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch task is cancelled so its callback does not reach a destroyed activity. Service
     * bindings are already released in onStop; here only the reference is dropped.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Items that leave handled false go to the base class, and its
     * answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = true;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the list position before starting a fresh expand, which later replaces the
            // adapter's playlist.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                String eventName = getAudioEventName();
                String category = getActivityTitleForAnalytics();

                break;

            // The three repeat items need a playlist; without one they go to the base class. No
            // toast is shown, because the menu's check mark shows the choice.
            case R.id.repeat_mode_all:
                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;

                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;

                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;

                } else {
                    handled = false;
                }

                break;

            // Prefers the service's now-playing text when the service has a prepared track, adding
            // the URI for remote items. Otherwise it uses the current row of the local list. If
            // both give nothing, it says the user is listening to the app title.
            case R.id.share:
                Intent sendIntent;
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item1);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppTitles.getTitle(this, accentColor));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;

            // The shuffle items set the mode but leave handled false, so the base class also
            // receives the item and its return value is used.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {

                    Intent playerIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(playerIntent);
                }

                break;

            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground, so
     * refreshPlaylistView can scroll back to the same place.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Fills the dialogs just before each show. For 2, every optional section shows its heading,
     * divider and text only when its field is non-empty. For 3, the fetch that matches the item's
     * kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View lineView;
                View headingView;
                int visibility;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);

                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; the saved offset then applies to the full content.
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
                } else {
                    visibility = View.GONE;

                    if (headingView != null) {
                        headingView.setVisibility(visibility);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }

                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
            }
        } else if (id == 3) { // Progress
            // Streams, local assets and remote files each use their own fetcher. All of them store
            // the task in pendingTask so it can be cancelled, and all report back through
            // showTrackInfo.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URL equal to lastBadHtml, or a null URL, skips the network and
                    // shows empty info. For example, if the last bad URL was A, a request for A
                    // gets empty info and a request for B is fetched.
                    if (isNewBadHtml(item.uri)) {

                        pendingItem = item;

                        final DialogHost.DialogListener listener =
                                new TrackInfoDialogListener(this, item);

                        DialogHost streamTask = new DialogHost(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    final TrackInfoListener listener =
                            new TrackInfoReceiver(this, item);

                    if (item.isAsset()) {
                        // Local assets
                        AssetTrackInfoTask assetTask;
                        AssetFileDescriptor descriptor;

                        assetTask = new AssetTrackInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist.folder;

                            // Asset paths are relative to the playlist folder when it has one; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            descriptor = getAssets().openFd(assetPath);

                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this));
                            }
                        }
                    } else {
                        // URL asset
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, for example when no pending item exists, the progress
                // dialog is removed through a posted runnable instead of inside this callback.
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
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                item = subMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. An empty result array means the prompt was cancelled,
     * and nothing is set. Codes 1 to 3 set the matching sound for the position stored in
     * pendingRequestArg. The pending pair is cleared in every case, including codes handed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }

            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }

            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * When coming back from stopped, an expandable list is brought up to date from the manager's
     * saved status: EXPANDED expands again, SAVED reloads the JSON with the one-day limit, and any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // Expand or reload the playlist depending on its saved status
            PlaylistStatus status = Audio74897_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxSaveAge = 1000L * 60L * 60L * 24L;

                startPlaylistLoad(maxSaveAge);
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The description scroll is taken live from the
     * dialog's scroll view, and only while the dialog is marked as showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save track item that is using a task (if any) to get track info
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, then refreshes the controls.
     * Until the audio service connects, updateControls shows the no-track state. The audio binding
     * uses a START intent and is skipped while bound or while a bind is still waiting.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Confirm we still have correct player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent playerIntent = new Intent("telvadex.app.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);

            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound again on every start; each connection runs a new
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");

            filter.addAction("telvadex.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("telvadex.app.Audio74897.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Mirrors onStart. For an expandable list, it first saves the current list unless the manager
     * is already saving or expanding. It then cancels the cache sync, unbinds both services,
     * unregisters the receivers, drops the cached views, and stops the blink and the refresh
     * spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio74897_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropped so the next updateControls, setTrackTitle or resetSeekBar looks the views up
        // again after the restart.
        titleView = null;
        seekBar = null;

        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        stopRefreshProgress();
    }

    /**
     * Runs when the toolbar colours are known. An accent of -1 leaves the control bar background
     * unchanged. The dark colour goes to applyThemeColors, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int acc, int dark) {

        if (acc != -1) {
            toolbarColor = acc;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(dark);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Tapping a row starts that track at once; negative positions, which carry no row, are
     * ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        String eventName = getAudioEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's group is the action code and its item id
     * is the row position, which onContextItemSelected decodes. Invalid positions get no items.
     * The ringtone item also needs a device with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem;

        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the bound
     * service is playing this activity's playlist, so a service busy with another list cannot
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("telvadex.app.extra.STATE");
                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button and sets the time to 0:00
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the seek bar and blanks the title, unless it already shows
                    // the no-track text.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused starts blinking the current time; Preparing, Stopped and Playing stop
                    // the blink through resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;
                }

                // Rows are redrawn after every state change so per-track play state indicators
                // follow the service.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar unchanged; its max was set to the track
                // duration by updateControls.
                if (seekBar != null) {
                    int position = intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track text. Once playback has stopped and the title
                // was blanked, a new non-empty text still leaves it blank.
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

                setTrackTitle(text);
            } else if (!"telvadex.app.broadcast.TRACK_CHANGED".equals(action)
                    && "telvadex.app.broadcast.ERROR".equals(action)) {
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
            String action = intent.getAction();

            if (!"telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "telvadex.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes. NOT_LOADED falls back to expanding from the resource arrays. ERROR
     * stops the spinner only for expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, preserveCurrent is false only when no service
                // is bound or the service holds a different, non-null playlist. For example, a
                // service with no playlist keeps it true, and the new list is handed over below.
                boolean preserveCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    preserveCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio74897_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // The saved modes override whatever the loaded list carries, so the indicators
                    // and the playback order agree with the preferences.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and state are carried over into the new object
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // After a load, the adopted list is written back through the manager, which
                    // sets it as the manager's current playlist again.
                    savePlaylist();

                    if (preserveCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preserveCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    preserveCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Same adoption as for LOADED but without saving, since expandPlaylist asks the
                // manager to save after expanding; the spinner stops even when no playlist came
                // back.
                Playlist currentPlaylist = Audio74897_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (preserveCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if (!"telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("telvadex.app.Audio74897.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // stops the spinner; load and save errors are left as they are.
                    String statusName = intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");

                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records for each playlist item into line
     * with the files on disk and, when the audio service is bound, with what it is playing. It
     * reads the activity's fields from the worker thread, and onStop cancels it; the loops check
     * isCancelled on every item. It returns whether any record changed, and only then are the rows
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task has no constructor that sets it.
         */
        Audio74897 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is not allowed, every cached flag is cleared and DOWNLOADED records
                // fall back to NONE, as if their files were missing.
                boolean keepCached = CacheSettings.isCachingAllowed();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servingTrack = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, and
                    // servingTrack is false, so no row counts as current.
                    AudioItem currentItem = servingTrack ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    String url;
                    CacheItem.CacheState state;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A record flagged as cached keeps the flag only if caching is
                                // allowed and its file still exists. An unflagged DOWNLOADED
                                // record gets the flag, or is reset to NONE without a file.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Saved file has disappeared, so turn off the flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Reset to available state without file path
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                state = cacheItem.state;

                                // With auto-download on, QUEUED items that are cacheable and not
                                // live streams are started. A PLAYING or STREAMING record for a
                                // track the service is not playing is set to STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!servingTrack || !isCurrentItem)) {
                                    // Only stop if audio service is not playing this track
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the record
                            // is left alone through continue.
                            if (servingTrack && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // left as they are.
                    String url;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            if (activity.audioCacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    // Saved file has disappeared, so turn off the flag
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Reset to available state without file path
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Rows are redrawn only when the pass finished without cancellation and changed at
            // least one record.
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Backing out of the progress dialog cancels the fetch and removes the dialog, so the next
     * showDialog(3) creates it again and runs onPrepareDialog afresh. Nothing happens if no task
     * is running.
     */
    private class ProgressOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {

            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
                pendingItem = null;
                removeDialog(3);
            }
        }
    }

    /**
     * Closing the info dialog clears showingTrackInfo, so a later save does not record it as open
     * and a recreated activity does not reload the playlist with a maximum age of 0.
     */
    private class ButtonOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            showingTrackInfo = false;
        }
    }

    private class ButtonOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {

            showingTrackInfo = false;
        }
    }

    /**
     * Receives stream results for one item. It is static and holds the activity explicitly in
     * owner. A not-loaded or bad-page error records the URL in lastBadHtml so the same stream is
     * not fetched again; parsed info goes to showTrackInfo.
     */
    static final class TrackInfoDialogListener implements DialogHost.DialogListener
    {
        final Audio74897 owner;
        final AudioItem item;

        TrackInfoDialogListener( Audio74897 _owner, AudioItem _item )
        {
            owner = _owner;
            item = _item;
        }

        @Override
        public final void onLoadError( String url, int code )
        {
            if ( code == DialogHost.ERROR_NOT_LOADED || code == DialogHost.ERROR_BAD_PAGE )
                owner.lastBadHtml = url;
        }

        @Override
        public final void onTrackInfo( TrackInfo2 parsedTrackInfo )
        {
            owner.showTrackInfo( item, parsedTrackInfo );
        }
    }

    /**
     * Posted after an asset cannot be opened: it removes the progress dialog and tells the user
     * the info is unavailable.
     */
    static final class TrackInfoErrorTask implements Runnable
    {
        final Audio74897 owner;

        TrackInfoErrorTask( Audio74897 _owner )
        {
            owner = _owner;
        }

        @Override
        public final void run()
        {
            owner.removeDialog( 3 );
            Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Computes the two control colours and tints the bar with them. With dark = -1 the primary
     * colour comes from the toolbar theme's foreground, and if that theme attribute does not
     * resolve, the previous primary is kept. The secondary is the theme's inactive shade of the
     * primary, or the primary itself without a theme. Main buttons and times get the primary;
     * shuffle and repeat get the secondary until their update methods re-tint them by mode.
     */
    private void applyThemeColors(int dark) {
        int resourceId;

        if (dark == -1) {
            resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resourceId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, resourceId));
            }
        } else {
            primaryColor = dark;
        }

        secondaryColor = primaryColor;

        resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, resourceId), primaryColor);
        }

        // Set all theme colors
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows the current playlist and may start autoplay. The first call creates the adapter with
     * this activity as its click and menu listener; later calls only swap the playlist. The list
     * scrolls back to the "listIndex" saved by savePlaylistState. Without a bound service,
     * autoplay waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio74897));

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

        if (playlist != null) {
            if (audioService != null) {
                // A requested track starts only if the service is stopped, or paused on a
                // different list. For example, AutoPlayTrack 2 while the service is paused on this
                // same list does not restart anything, and the request is still used up.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {

                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }

                autoPlayPending = false;

            }
        }
    }

    /**
     * Named file shared by every instance of this activity, holding only the shuffle and repeat
     * modes; getPreferences holds the list position separately.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("telvadex.app.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf throws on an unknown stored name and
     * never returns null, so the playlist and service fallbacks run only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String repeatModeName;
        SharedPreferences prefs;

        prefs = getPrefs();
        if (prefs != null) {
            repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String shuffleModeName;
        SharedPreferences prefs;

        prefs = getPrefs();
        if (prefs != null) {
            shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * The blink can stop while the time is hidden, so the view is made visible again whenever
     * blinking ends.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * False for a null or empty file name or when the cache service is not bound; otherwise it
     * checks the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Only the three RingtoneManager types used by this class are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int textId;
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        typeName = getString(textId);

        return typeName;
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist, a valid row and
     * a track that is not a live stream. A ringtone also needs telephony, while notification and
     * alarm sounds do not. The work is passed to SetRingtoneService with the item, the playlist
     * folder and the type, and that service reports back through broadcasts.
     */
    private void setRingtoneFromItem(int index, int type) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem audioItem;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem == null) {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setServiceIntent =
                                new Intent(this, SetRingtoneService.class);
                        setServiceIntent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setServiceIntent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        setServiceIntent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(setServiceIntent);
                    } else {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a device
     * without that manager is treated as a phone.
     */
    private boolean hasTelephony() {
        boolean hasIt = true;

        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {

            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasIt = false;
            }
        }

        return hasIt;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio74897.this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * First permission step. It stores the pending request, then explains the need. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes from
     * there. Any other choice drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {

                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:telvadex.app"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The same listener is attached to both buttons, so listeners must tell OK from Cancel through
     * the which argument.
     */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Lowercases the type name and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getAudioEventName() {
        String eventName;

        eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index in this activity's own preferences.
     * refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaylistState() {

        // Remember where list is and the current track
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the list from the resource arrays and save it as
     * Audio74897_playlist.json. Before starting, the manager's current playlist is set to one
     * built with only the path, modes and owner, and no tracks are added here. The refresh spinner
     * runs until PlaylistManagerReceiver sees EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("telvadex.app.Audio74897.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio74897_PlaylistManager.class);
        Playlist.PlaylistExpander listCreator;

        listCreator = new Playlist.PlaylistExpander(this);
        listCreator.path = "Audio74897/playlist_467161_477809_74897";

        listCreator.loadMode = Playlist.LoadMode.AUTOMATIC;
        listCreator.shuffleMode = getSavedShuffleMode();
        listCreator.repeatMode = getSavedRepeatMode();
        listCreator.ownerClassName = getClass().getName();

        Audio74897_PlaylistManager.setCurrentPlaylist(listCreator.build());

        intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio74897_track_files);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio74897_track_titles);
        intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio74897_track_descriptions);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio74897_track_types);

        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
                "Audio74897_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * The manager saves whatever is its current playlist, so this activity's list is set there
     * before the SAVE intent starts.
     */
    private void savePlaylist() {

        Intent savePlaylistIntent;
        savePlaylistIntent =
                new Intent("telvadex.app.Audio74897.PlaylistManager.action.SAVE", null, this,
                        Audio74897_PlaylistManager.class);
        savePlaylistIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
                "Audio74897_playlist.json");
        Audio74897_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Builds share text as "title (album, artist, year)" with only the parts that are present,
     * plus the URI for remote items. For example, title "Song", no album, artist "Band" and year
     * "1999" give "Song (Band, 1999)". With no title, the URI alone is used. The result is always
     * wrapped in the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        String trackTitle;
        String album;
        String artist;
        String year;

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = trackTitle + " (";

                    if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }

                if (item.isRemote()) {
                    String urlString = item.uri;

                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += urlString;
                }
            } else {
                String urlString;

                urlString = item.uri;

                if (urlString != null && urlString.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * The view is looked up on first use and again after onStop; without it the text is dropped.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(timeString);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then saves it and shows
     * the toast text. The local list is shuffled each time SHUFFLE is chosen. The service's list
     * is shuffled only if its order differs from the local one, so both do not get reshuffled into
     * different orders. Switching to SEQUENTIAL only changes the mode here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            boolean needsShuffling = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (needsShuffling) {
                if (playlist != null) {
                    // Only shuffle if order doesn't match the one in the source playlist
                    needsShuffling = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needsShuffling) {
                    servicePlaylist.shuffle();
                }
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Asks the manager to load the saved JSON. The result comes back as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent =
                new Intent("telvadex.app.Audio74897.PlaylistManager.action.LOAD", null, this,
                        Audio74897_PlaylistManager.class);

        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
                "Audio74897_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setTrackTitle(String titleText) {

        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Called with fetch results. It clears the request and then posts the UI work to the handler,
     * which removes the progress dialog, fills the info fields and opens dialog 2. Real stream
     * info, compared by reference with TrackInfo2.empty(), makes the title "item title, blank
     * line, current song" when a song title is reported. It also builds a status block of online
     * state, listeners, peak, maximum and bitrate. Artist, album and year are emptied so their
     * sections hide.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String titleText;
                    String descriptionText;

                    if (info != null && info != TrackInfo2.empty()) {
                        String comment;
                        String title;
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            title = item.title;
                            comment = title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        } else {
                            comment = item.title;
                        }

                        titleText = comment;
                        descriptionText = "" +
                                getString(info.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        titleText = item.title;
                        descriptionText = "";
                    }

                    trackInfoTitle = titleText;
                    trackInfoShoutcast = descriptionText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' first step once a result is in: the request is over.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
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
     * Gives the service the new list while keeping its place. When the service already holds a
     * list, that list is not identical to the activity's playlist, and it is not the same list as
     * newPlaylist, the service is left alone. Otherwise the service's current index is carried
     * over: it is kept if it still points at the playing item, and otherwise the item is looked up
     * by identity and then by URI. For example, the service at index 3 on track X, with X now at
     * 5, gives index 5. A service with no list just receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int tempIndex = servicePlaylist.getCurrentIndex();

                    // A missing index in the service copy, or one that points at another item in
                    // the new list, is replaced by looking up the service's current item there.
                    if (tempIndex == -1 || !newPlaylist.isValidIndex(tempIndex) || !AudioItem.areSame(newPlaylist.getItem(tempIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            tempIndex = newPlaylist.indexOf(trackItem);
                            if (tempIndex == -1) {
                                tempIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            tempIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(tempIndex)) {
                        newPlaylist.setCurrentIndex(tempIndex);
                    }
                }

                // The new list takes over the service's playback state so the rows show the right
                // play state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same list; most UI updates depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, it sets progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator when the item exists and always clears the deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = false;
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace the shown text instead of stacking
     * messages.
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

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again on every call.
     * With no bound service, or one playing another list, everything resets to the no-track state
     * and the method returns. Otherwise the seek bar max is the duration, a position of -1 shows
     * 0:00, and one-second progress polling starts while playing.
     */
    private void updateControls() {
        // Update play/pause/stop buttons
        String timeString;
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // There is no current track

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            int position;
            int duration;

            if (audioService.isPrepared()) {
                duration = audioService.getDuration();

                seekBar.setMax(duration);

                // A null titleView, set by onStop or playTrackAt, forces the now-playing text.
                // Otherwise it only replaces a missing title or the no-track title, so error or
                // blanked text stays.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else {
                    if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                }

                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }

                setCurrentTimeText(timeString);

                duration = audioService.getDuration();

                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                } else {
                    timeString = "0:00";
                }

                setTotalTimeText(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service plays this list; the time text
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * SHUFFLE is shown by tinting the current icon with the primary colour. SEQUENTIAL and any
     * other value restore the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton view =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the repeat and repeat-one icons in the primary colour; OFF and
     * any other value use the repeat icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the local list, updates the icon, saves the
     * mode under "REPEAT_MODE", and shows the toast text when there is any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL counts as already
     * bad.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNewBadUrl = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                // We haven't tried this one before
                isNewBadUrl = true;
            }
        }

        return isNewBadUrl;
    }

    /**
     * The pause button shows only while playing and only when the service plays this list; in
     * every other case the play button shows, so exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a track. The playlist's current index is set, and the item is fetched through the
     * adapter, so nothing plays before refreshPlaylistView has attached it or while no service is
     * bound. The service gets this list with autoplay off and a play action for the index. If the
     * service is not bound yet, the same play intent is used to bind it; otherwise the controls
     * refresh at once.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem currentItem = null;

        if (adapter != null) {
            currentItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("telvadex.app.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Nulled so updateControls replaces the title with the new track's now-playing text.
            titleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Audio service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when AudioService binds. It first refreshes the controls and resumes the blink if
        // paused. An empty service receives this list. A service already playing the same list
        // becomes the source: the activity and adapter switch to the service's object so both
        // share one index and state. A service busy with a different non-empty list is left alone.
        // Pending autoplay then runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            //get service
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Audio service is set up but needs a playlist

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // Audio service has a playlist - is it the same playlist?

                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    // Audio cache service connection

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binds. It passes the file name "audio_cache.dat" to
        // setCurrentFile and this activity's own "Audio74897_cache.dat" to mergeAndDeleteFile,
        // then starts a CacheSyncTask so the rows reflect the records.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            //get service
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteFile("Audio74897_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio74897.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    // Blinks the current time while paused
    final private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    // Progress runner
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;

                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}
