/*
 * Runs an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, and registers local broadcast receivers for player state, playlist-manager
 * results and ringtone results in onStart; onStop unbinds and unregisters all of them. The
 * playlist is either built in place from string-array resources or, when Playlist.isExpandable
 * says so, loaded, expanded and saved by Audio64581_PlaylistManager, which answers through
 * PlaylistManagerReceiver. Buttons, options-menu items and per-track context-menu items become
 * intents started on the services. Shuffle and repeat modes live in a shared-preferences file and
 * are copied onto both this screen's playlist and the service's. Track details are fetched behind
 * progress dialog 3 and shown in dialog 2, whose fields survive recreation through the saved
 * instance state.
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

public class Audio64581 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it about the
     * "material" key on each call.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no title has been chosen yet; onCreate replaces it with
     * AppTitles.getDefaultTitleId, and the share actions pass it to AppTitles.getTitle for their
     * fallback text.
     */
    int themeId = -1;
    /**
     * Set only when onToolbarSwatchReady gets a real swatch (not -1), and painted onto the
     * music-controls bar there.
     */
    private int toolbarColor;
    /**
     * Created each time the cache service connects; onStop cancels it and clears this field, so a
     * task never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored under "StatusText", and code that might overwrite the title compares it with the
     * no_track string first.
     */
    private String statusText;
    /**
     * Created with the activity, so posted runnables run on the main thread; onPrepareDialog uses
     * it to change dialogs after the current showDialog call has returned.
     */
    final private Handler handler = new Handler();
    /**
     * Rotation of the default display read once in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting for a
     * permission; -1 with pendingTrackIndex -1 means nothing is waiting. It doubles as the
     * permission request code, so onRequestPermissionsResult can tell the kinds apart.
     */
    private int ringtoneType = -1;
    /**
     * Playlist position that the waiting sound request applies to; set together with ringtoneType
     * and cleared together with it on every grant, denial or cancel path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Taken from the binder in playbackConnection and set to null in onDestroy; every use checks
     * for null, and while it is null the controls act only on the local playlist.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's onServiceConnected and either its disconnect or the unbind in
     * onStop; guards both the bind in onStart and the unbind.
     */
    private boolean cacheBound = false;
    /**
     * When this is null, the download, delete and cancel actions fall back to starting
     * AudioCacheService with an intent, except cancel, which then does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers are registered with this local manager, so they only hear broadcasts
     * sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2. It is saved only while the dialog is open,
     * restored by a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty value hides that row's
     * heading, divider line and text together, so only fields with content appear.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind dialog 3; non-null while a fetch is pending. It
     * is saved as a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running details task; dialog 3's cancel listener and onDestroy cancel it with
     * interruption allowed and drop the reference.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with a stream's URI by isNewTrackInfo: an equal URI skips the network fetch and
     * opens dialog 2 with empty info. Declared volatile so a write from any thread is seen by the
     * next read.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager. Only then does
     * onStop save the playlist, onRestart re-read the manager status and the refresh menu item
     * stay.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; while true, refreshPlaylistView or the service connection plays track 0
     * and clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared on the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built and whenever the menu drops the refresh entry; the
     * refresh helpers check it before touching the action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; saved under "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry is kept; it follows
     * playlistExpandable when onCreate sets it.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is open; both of its close paths set it false, and it is saved so the
     * recreated activity knows the dialog was up and sends a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the bound service holds the same playlist, the service's
     * instance replaces this one so both share one cursor and order.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * The seek bar, title and time views are looked up lazily through findViewById; onStop drops
     * the title and seek bar so the next update finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new mode message replaces the text of the shown one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors before the controls are tinted; the accent colours play, pause,
     * prev, next, title and times, and marks active shuffle or repeat icons.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons, derived from the accent in applyThemeColors.
     */
    private int iconColor = -536870913;

    /**
     * serviceBinding is raised before bindService and stays true until onStop, so onStart does not
     * issue a second bind while one is pending; playTrack binds again when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;


    // App Configuration: controls visibility of context menu items in
    // the playlist view.
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags is checked both when the context menu is built and again in
     * onContextItemSelected, so false hides the entry and also makes its group id do nothing.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    // Enables display of the Share button in the Options menu.
    private boolean shareButtonEnabled = true;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is consumed once, by
     * refreshPlaylistView or the service connection, and reset to -1.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused.
    private boolean titleBlinkOn = false;
    /**
     * The timer calls this runnable repeatedly; starting and stopping it is left to
     * startTitleBlink and stopTitleBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the time when the flag is set and hides it otherwise, then flips
                // the flag, so two ticks make one full blink; stopTitleBlink forces the view
                // visible again.
                int visibility = titleBlinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Row taps arrive here from PlaylistAdapter; a negative index such as RecyclerView.NO_POSITION
     * (-1) is ignored and nothing plays.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry is added with the action as its group id and the row position as its item id,
     * which is how onContextItemSelected decodes it. An invalid position gives a menu with no
     * entries; a null item gets the generic header and no track-info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem it = playlist.getItem(position);

            if (it != null) {
                menu.setHeaderTitle(it.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony is true.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string doubles as the analytics name for this screen.
        return getString(R.string.Audio64581_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }


    /**
     * Indicates whether this activity's parent can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 comes back from the system write-settings screen opened in
     * showWriteSettingsRationale. The result code is not used: what decides is whether
     * canWriteSettings now holds. If so and a request is waiting, the flow continues to the
     * storage-permission step; otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((ringtoneType != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(ringtoneType, pendingTrackIndex);
            }
            else {
                ringtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every request code, including 50, is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v!= null) {
            int resourceId = v.getId();

            // Play hands this screen's playlist to the service and starts it from its current
            // track at position 0, or at index 0 when there is no playlist. Nothing happens until
            // a service is bound.
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("telvadex.app.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (resourceId == R.id.prev) {
                // When the service is playing this playlist the service moves back; otherwise only
                // the local cursor moves and the list is redrawn, and no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (resourceId == R.id.next) {
                // Same split as prev: the service advances when it plays this playlist, else the
                // local cursor moves with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (resourceId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (resourceId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context item was added with the playlist position as its item id and the action as
        // its group id (see onCreateTrackMenu), so this id is a track index, not a
        // resource id.
        int position = item.getItemId();

        // RecyclerView.NO_POSITION (-1) means no row was recorded, so the base class handles the
        // item.
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one path: when the app may write system settings it goes
                // straight to the storage-permission step, else a rationale leads to the system
                // settings screen and the flow resumes in onActivityResult(50).
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else
                            showWriteSettingsRationale(1, position);
                        return true;
                    }
                    return true;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else
                            showWriteSettingsRationale(2, position);
                        return true;
                    }
                    return true;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else
                            showWriteSettingsRationale(3, position);
                        return true;
                    }
                    return true;

                // Share text comes from describeItem, falling back to the app title wrapped in
                // listening_to when that text is empty; a missing item or playlist gives an error
                // toast and no share.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem it = playlist.getItem(position);

                            if (it != null) {
                                String shareText = describeItem(it);

                                if (shareText.length() == 0) {
                                    String title = AppTitles.getTitle(this, themeId);
                                    shareText = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;

                // Records the item and opens progress dialog 3; onPrepareDialog(3) then starts the
                // fetch that later opens dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            boolean isStreaming = audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download-then-play: only for cacheable items that are not live streams. The
                // cache service receives a PendingIntent that, once the download ends, starts
                // AudioService with a PLAY action for this row, the playlist id and the manager
                // prefix.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            // A fresh request code from IdGenerator for each PendingIntent
                            // matters: Android matches PendingIntents by request code and intent,
                            // not extras, so reusing a code with flags 0 would return an earlier
                            // one carrying old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent albumDownloaded = new Intent("telvadex.app.audio.action.PLAY",
                                null, this, AudioService.class);
                            albumDownloaded.putExtra("telvadex.app.extra.TRACK_INDEX", position);
                            albumDownloaded.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                albumDownloaded.putExtra("telvadex.app.extra.PLAYLIST_ID",
                                    playlist.id);
                            albumDownloaded.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio64581_PlaylistManager.getActionPrefix());
                            if (title != null) {
                                if (!title.isEmpty())
                                    albumDownloaded.putExtra("telvadex.app.extra.TITLE", title);
                            }
                            // A second PendingIntent, able to reload the saved playlist file
                            // through the manager, travels inside the play intent.
                            Intent loadIntent = Audio64581_PlaylistManager
                                .createLoadIntent(this, "Audio64581_playlist.json");
                            PendingIntent reloadPlaylist = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
                            albumDownloaded.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT",
                                reloadPlaylist);
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode,
                                albumDownloaded, 0);
                            // With the service bound the download is started directly; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the play
                            // intent. The break then reaches the analytics calls below.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                        pendingIntent);
                                }
                                else {
                                    Intent startIntent = new Intent(
                                        "telvadex.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("telvadex.app.extra.FROM_URI",
                                        audioItem.uri);
                                    startIntent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                                    startIntent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(startIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                // Download-only: the same eligibility test as group 11, but no autoplay intent is
                // attached.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri);
                            else {
                                Intent intent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("telvadex.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service; without one this group does nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    return true;

                // Both groups play the row; the break leads to the analytics calls and a true
                // result.
                case 14:
                case 15:
                    playTrack(position);
                    break;

                // Pause acts only when the service holds this playlist and the row is its current
                // track. Auto-resume is turned off and the start position zeroed before the pause
                // intent goes out.
                case 16:
                    if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                // Stop follows the same rule as pause: only the current track of the playlist the
                // service is playing can be stopped from its row.
                case 17:
                    if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                // Reset progress: for the service's current track the player seeks to 0 and the
                // cached progress is zeroed; for any other row only the cached progress is zeroed,
                // which needs a bound cache service. The list is redrawn only when something was
                // reset.
                case 18:
                    boolean progressReset = false;

                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Deletes the cached file of the row, through the bound service or a DELETE intent
                // when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("telvadex.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            // Reached only by cases that break: group 11 with a PendingIntent, and groups 14 and
            // 15.
            getEventKey();
            getActivityTitleForAnalytics();

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Needed before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio64581_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) as the inflated id leaves the inflated root with the id it has in
            // its own layout.
            stub.setInflatedId(-1); // Suppress warning.

            View music_controls = stub.inflate();
            if (music_controls == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not cached yet, and every click goes to onClick, which
        // dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);

        ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // The layout must contain R.id.recycler: this line and several handlers use recyclerView
        // without a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fix the RecyclerView's size.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (themeId == -1)
            themeId = AppTitles.getDefaultTitleId(this);

        // Restore state from previous incarnation of this Activity, if any.
        boolean gettingTrack = false;

        // Keys read here must match those written in onSaveInstanceState.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = state.getString("LastBad7Html");
            pendingItem  = state.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a details fetch was under way, which changes the load age
            // below.
            if (pendingItem != null)
                gettingTrack = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // Puts the last title text back on screen before any service is connected.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needsRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Restore state sent to us with an intent.
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing; the value is consumed once playback can start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load the playlist, unless the playlist manager is already busy with it.
        if (!Audio64581_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio64581_track_types,
                    R.array.Audio64581_track_files);

            // Expandable playlists go through the manager: the saved JSON is loaded and the answer
            // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needsRefresh = true;

                // Do not trust a saved playlist more than a day old.
                long maxAge = (!showingTrackInfo && !gettingTrack) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // Fixed playlists are built here from four parallel string arrays (files, titles,
                // descriptions, types) with the stored modes, and shown at once without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio64581/playlist_467161_477809_64581";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                    R.array.Audio64581_track_files,
                    R.array.Audio64581_track_titles,
                    R.array.Audio64581_track_descriptions,
                    R.array.Audio64581_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the restored flag is kept; on a first start it is computed here and
            // the refresh entry follows it.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio64581_track_types,
                    R.array.Audio64581_track_files);
                needsRefresh = playlistExpandable;
            }

            // While the manager expands, the refresh animation is requested; if the menu does not
            // exist yet, refreshPending makes onCreateOptionsMenu start it.
            if (Audio64581_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no toolbar swatch yet, so the accent comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track details; both OK and cancel clear showingTrackInfo so the
            // dialog is not treated as open after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            // Dialog 3 is an indeterminate progress dialog shown while details load. Cancelling it
            // stops the task with interruption allowed and removes the dialog so the next
            // showDialog(3) builds a new one.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share entry is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh entry is kept only when needsRefresh is set; a refresh requested earlier
        // starts animating here now that the item exists.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                updateRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running details fetch so its result is not delivered to a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;

        // Only the reference is dropped; the binding itself was already released in onStop.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the list position and current track first, then asks the manager to
            // rebuild the playlist from resources.
            case R.id.refresh:
                //Refresh the playlist, allow this to happen in the
                // playlist manager service.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also sees the item after
            // the mode is set; no toast is shown because the text is null.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // A prepared service supplies the text from its now-playing title, skipped when it
            // equals no_track, plus the URI of a remote item. For example title "Song" and URI "u"
            // give listening_to("Song") followed by " u". Without a prepared service the
            // playlist's current item is described.
            case R.id.share:
                Intent intent = null;
                String shareText = "";
                
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (shareText.length() > 0)
                                shareText = shareText + " ";
                            shareText = shareText + item1.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        shareText = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the text falls back to the app title wrapped in
                // listening_to.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class gets them.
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

            default:
        }

        // Unhandled items go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and current track to the activity's own preferences each
        // time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs on every showDialog call, so dialog 2 always shows the current field values and dialog
     * 3 starts a fetch each time it opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;

                    // An empty or null title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);

                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, Shoutcast and description rows follow one rule: non-empty
                // text shows heading, line and text; otherwise all three are hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView
                    = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Final so the Runnable below can use it.
                        final ScrollView scrollView
                            = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out;
                            // scrolling before layout would have no content height to move within.
                            scrollView.post(new Runnable() {
                                public void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Without a pending item there is nothing to fetch and the progress dialog is removed.
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                boolean isStreaming = audioItem.type.isLiveStream();

                // Live streams are fetched only when their URI differs from lastTrackInfoHtml;
                // otherwise dialog 2 opens at once with empty info and shows the item's title and
                // description only.
                if (isStreaming) {
                    String url = audioItem.uri;
                    boolean isNew = isNewTrackInfo(url);

                    if (isNew) {
                        pendingItem = audioItem;
                        trackInfoLoader = new DialogHost(
                            new Audio64581$16(this, audioItem));
                        ((DialogHost)trackInfoLoader).execute(new String[]{url});
                    }
                    else {
                        showTrackInfoAndOpen(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = audioItem;
                    TrackInfoListener callback =
                            new Audio64581$17(this, audioItem);
                    // Bundled assets are read through an AssetFileDescriptor; other items go to
                    // StreamTrackInfoTask with their URI.
                    if (audioItem.isAsset()) {
                        trackInfoLoader = new AssetTrackInfoTask(callback);
                        String path = audioItem.uri;

                        try {
                            // The playlist folder is prefixed when it is set and non-empty: folder
                            // "f" with URI "a.mp3" opens "f/a.mp3"; a null or empty folder leaves
                            // the URI as is.
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder)))
                                path = playlist.folder + "/" + path;

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            ((AssetTrackInfoTask)trackInfoLoader)
                                    .execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            // On failure, the dialog is removed from a posted runnable, after this
                            // onPrepareDialog call has returned, and dialog 2 opens with the
                            // item's title and description only.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio64581$18(this, audioItem));
                            }
                        }
                    }
                    else {
                        trackInfoLoader = new StreamTrackInfoTask(callback);
                        String uri = audioItem.uri;
                        ((StreamTrackInfoTask)trackInfoLoader).execute(new String[]{uri});
                    }
                }
            }
            else {
                // Nothing to fetch; close the progress dialog.
                if (handler != null) {
                    // Posted so the removal happens after showDialog(3) finishes showing the
                    // dialog being prepared.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle radio entry matching the stored mode is checked.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu sub = shuffleModeMenu.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = sub.findItem(shuffleItemId);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu sub = repeatModeMenu.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                // Maps the stored repeat mode to its radio entry; OFF is also the starting choice.
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                }

                MenuItem repeatItem = sub.findItem(repeatItemId);

                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed in setRingtoneWithPermission. Group 3 maps to
     * RingtoneManager.TYPE_ALARM, so groups and RingtoneManager constants are not interchangeable.
     * A denied or cancelled request, which yields an empty result array, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The waiting request is cleared for every request code, including codes handed to the
        // base class.
        ringtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's saved status decides on return: EXPANDED rebuilds
        // from resources, SAVED reloads the file with a one-day limit, any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio64581_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Stored only when a fetch is pending, so a restored null means none was under way.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastTrackInfoHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is stored only while dialog 2 is open; otherwise the key is absent and
        // onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let the recreated activity rebuild the refresh entry and its animation
        // before the manager answers.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind only when neither bound nor already binding; the connection callback sets
        // serviceBound and draws the controls.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("telvadex.app.audio.action.START", null, this,
                AudioService.class);
            bindIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; its binder arrives in
            // playbackConnection.
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound each start that finds it unbound; its callback starts the
        // cache sync task.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts from the player.
            filter = new IntentFilter("telvadex.app.broadcast.STATE_CHANGED");
            filter.addAction("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
            filter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
            filter.addAction("telvadex.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("telvadex.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist receiver listens for the five manager results: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("telvadex.app.Audio64581.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the controls from whatever audioService holds now; playbackConnection draws them
        // again once the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistExpandable && (!Audio64581_PlaylistManager.isSaving(this)))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both binding flags are reset after unbinding, so the next onStart binds again.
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes later updates look the views up again, and lets updatePlaybackUi
        // refresh the title from the service on return.
        this.trackTitleView = null;
        this.seekBar = null;

        if (blinker != null) {
            blinker.stop();
        }

        // Stops any refresh animation and clears refreshPending.
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int preferredColor) {
        // -1 means no swatch colour; the music controls then keep their background while the
        // colours are still reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(preferredColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, adds the URI
     * for web links, and falls back to the URI when there is no title. For example, title "T" with
     * artist "A" and no album or year gives "T (A)". The result is always passed through
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                shareText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Inside the parentheses the present parts are joined with ", " in the order
                // artist, album, year: title "T" with album "B" and year "1999" gives "T (B,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = shareText + " (";

                    if (hasArtist) {
                        shareText = shareText + artist;

                        if (hasAlbum)
                            shareText = shareText + ", " + album;

                        if (hasYear)
                            shareText = shareText + ", " + year;
                    }
                    else if (hasAlbum) {
                        shareText = shareText + album;

                        if (hasYear)
                            shareText = shareText + ", " + year;
                    }
                    else if (hasYear) {
                        shareText = shareText + year;
                    }

                    shareText = shareText + ")";
                }

                // Remote items get their URI after a space, so the shared text carries a playable
                // link.
                if (item.isRemote()) {
                    if (shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + item.uri;
                }
            }
            else {
                // With no title the URI stands alone; with neither, the inner text stays empty.
                String path = item.uri;
                if ((path != null) && (path.length() > 0))
                    shareText = item.uri;
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    private void applyThemeColors(int preferredColor) {
        // -1 asks for the toolbar theme's foreground colour; when the theme attribute is missing,
        // accentColor keeps its previous value.
        if (preferredColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else
            accentColor = preferredColor;

        // iconColor starts equal to the accent and becomes its inactive variant when a toolbar
        // theme exists; it must be derived after accentColor is settled.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme),
                accentColor);
        }

        // Play, pause, prev, next, title and both time views take the accent; only the shuffle and
        // repeat icons take the inactive colour.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(accentColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the write is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Callers pass a cache file name, which the cache service turns into a path; the result is
     * true only when the service is bound, the name is non-empty and the file exists.
     */
    private boolean isCacheFileReady(String uri) {
        boolean playable = false;
        if ((audioCacheService != null) && (uri != null)) {
            if (uri.length() > 0) {
                String path = audioCacheService.getItemPath(uri);
                File file = new File(path);
                playable = file.exists();
            }
        }
        return playable;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) ? true : (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Accepts RingtoneManager type constants, not menu groups; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    /**
     * Sends a LOAD request for the playlist JSON with the given maximum age; the answer comes back
     * through PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("telvadex.app.Audio64581.PlaylistManager.action.LOAD", null, this,
            Audio64581_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio64581_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Modes live in this named preferences file, separate from the activity's own getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("telvadex.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; the playlist and service fallbacks are reached only when
     * getPrefs returns null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = (settings != null)
            ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
            : null;


        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = (settings != null)
            ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Hands the manager a playlist shell with the stored modes, then asks it to expand the four
     * resource arrays and save the result; the reply is PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("telvadex.app.Audio64581.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio64581_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio64581/playlist_467161_477809_64581";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set before the service is started, so the playlist is in place when the EXPAND request
        // is handled.
        Audio64581_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio64581_track_files);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio64581_track_titles);
        intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio64581_track_descriptions);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio64581_track_types);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
            "Audio64581_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Then it restores the scroll
     * position saved by savePlaybackState and, with a playlist and a bound service, performs any
     * pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio64581));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int topItem = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(topItem);
        }

        if (playlist == null)
            return;

        if (audioService == null)
            return;

        // An explicit track plays only when the service is stopped, or paused on another playlist,
        // and is consumed either way. For example, track 3 with the service paused on this
        // playlist does not play, and autoPlayTrack still becomes -1.
        if (autoPlayTrack >= 0) {
            boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else if (!autoPlayPending)
            return;
        else {
            boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                playTrack(0);
        }

        autoPlayPending = false;

    }

    /**
     * Moves the cursor first, so even without a service the list shows the chosen row. Playback
     * needs an adapter row at the index and a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(index);
        
        if (audioItem == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("telvadex.app.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes the next update take the new track's title from
            // the service.
            trackTitleView = null;

            // If the screen is not bound, the same play intent is used to bind, and the connection
            // callback redraws the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it can be saved and shown later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item, refreshPending
     * remembers the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshItem != null)   
            MenuItemCompat.expandActionView(refreshItem);
        refreshPending = refreshItem == null;
    }

    private void stopRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * True only when a service is bound and holds a playlist that isSameAs this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pause is shown only while the service plays this playlist; in every other case play is
     * shown, so exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the current playlist to the manager, then requests a SAVE to the JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("telvadex.app.Audio64581.PlaylistManager.action.SAVE", null, this,
            Audio64581_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
            "Audio64581_playlist.json");
        Audio64581_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state and the
     * current track; commit writes synchronously before the screen goes away.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startTitleBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only when the time view exists, and then forces it visible so a blink never leaves it
     * hidden.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) { 
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the pending fetch at once, then on the main thread removes the progress dialog, fills
     * the fields, resets the scroll and shows dialog 2; onPrepareDialog(2) reads the fields, so
     * they must be filled first.
     */
    void showTrackInfoAndOpen(final AudioItem audioItem, final TrackInfo2 info) {
        pendingItem = null;
        trackInfoLoader = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    showTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog(2). Listener and bitrate lines appear only for a
     * non-null info that is not the object returned by TrackInfo2.empty(). For example, item
     * title "A" with song title "S" gives "A", two line separators, then "S". Artist, album and
     * year are always cleared, so those rows are hidden.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String newline = System.getProperty("line.separator");

        // The test is by identity with the object returned by TrackInfo2.empty(), not by content.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String streamTitle = info.getSongTitle();

            if (streamTitle.length() > 0)
                trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            // A non-zero stream status gives the online text; current and unique listeners, peak,
            // maximum and bitrate follow on separate lines.
            trackInfoShoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online :
                R.string.metadata_status_offline);

            trackInfoShoutcast = trackInfoShoutcast + newline +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) +
                newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The helpers' first step after the progress dialog goes: as in showTrackInfoAndOpen, no fetch
     * is pending any more.
     */
    void clearTrackInfo() {
        pendingItem = null;
        trackInfoLoader = null;
    }

    /**
     * The helpers' step after the fields are filled: as in showTrackInfoAndOpen, the info dialog
     * (prepared from the fields in onPrepareDialog) starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The helpers' step before dialog 2 is shown; showTrackInfoAndOpen does nothing there.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable with the inactive tint; SHUFFLE keeps the current
     * drawable and applies the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null)
            return;

        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                shuffleIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent tint,
     * OFF the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon == null)
            return;

        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both mode icons from the stored preferences rather than from any playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the mode on this screen's playlist and reshuffles it when switching to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from this screen's,
            // so a shared instance is not shuffled twice and both stay in the same order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                }
                else
                    servicePlaylist.shuffle();
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        updateShuffleIcon(shuffleMode);

        // The mode is written to preferences so new screens and the next start use it; a null or
        // empty text means no toast.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    /**
     * Points the service at a newly loaded or expanded playlist while keeping its current track.
     * If the service's playlist is the same one but another instance, the current index is matched
     * by item and URI; a service holding an unrelated playlist is left alone.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.prepare();

                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        if (!servicePlaylist.isSameAs(newPlaylist))
                            return;

                        int currentIndex = servicePlaylist.getCurrentIndex();

                        // The service's index is kept only when the item there matches. Otherwise
                        // the service's current item is searched for, by equality then by URI: if
                        // the playing track moved from index 4 to 5, the new playlist's cursor
                        // becomes 5.
                        if ((currentIndex == -1) || !newPlaylist.isValidIndex(currentIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();

                            if (audioItem != null) {
                                currentIndex = newPlaylist.indexOf(audioItem);

                                if (currentIndex == -1)
                                    currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                            else
                                currentIndex = -1;
                        }

                        if (newPlaylist.isValidIndex(currentIndex))
                            newPlaylist.setCurrentIndex(currentIndex);
                    }

                    // The new playlist takes over the service's playback state, so the list marks
                    // the playing row correctly.
                    newPlaylist.playerState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the waiting request, then makes sure external-storage write permission is granted
     * before the sound is set. The menu group is reused as the permission request code, so the
     * answer returns to onRequestPermissionsResult with the same number.
     */
    private void setRingtoneWithPermission(int type, int index) {
        ringtoneType = type;
        pendingTrackIndex = index;
        String permissionType = "android.permission.WRITE_EXTERNAL_STORAGE";

        int permissionCheck = ContextCompat.checkSelfPermission(this, permissionType);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the request waits for OK in a dialog; cancel or
            // back clears the waiting request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType)) {
                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio64581.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    ringtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
        else {
            // Permission already held: the group maps to its RingtoneManager type, for example 3
            // to TYPE_ALARM, and the waiting request is cleared straight away.
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            ringtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage and an index that is valid in the current playlist. Live
     * streams are refused. A ringtone is refused when hasTelephony is false, but notification and
     * alarm sounds are allowed on any device. The service receives the item together with the
     * playlist folder it lives in.
     */
    private void setRingtoneOrSound(int index, int type) {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // sent.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentAudioItem = playlist.isValidIndex(index)
                    ? playlist.getItem(index) : null;

                if (currentAudioItem != null) {
                    if (currentAudioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        // Notification and alarm sounds pass on any device, while a ringtone needs
                        // telephony.
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM",
                                currentAudioItem);
                            setRingtoneIntent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            setRingtoneIntent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(setRingtoneIntent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message,
                                         final DialogInterface.OnClickListener yesAction,
                                         final DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesAction)
            .setNegativeButton(android.R.string.cancel, yesAction)
            .setOnCancelListener(cancelAction)
            .create()
            .show();
    }


    /**
     * Records the waiting request first, so it is still known when onActivityResult(50) runs after
     * the settings screen closes.
     */
    private void showWriteSettingsRationale(final int type, final int index) {
        ringtoneType = type;
        pendingTrackIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent
                                = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the write-settings page for this app's
                            // package.
                            writeSettingsIntent.setData(Uri.parse("package:telvadex.app"));
                            startActivityForResult(writeSettingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            ringtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ringtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * A null URI gives false, so a stream without a URI opens dialog 2 with empty info instead of
     * fetching.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && (!uri.equals(lastTrackInfoHtml));
    }

    /**
     * Re-finds the seek bar on each call and does nothing without one. When the service plays this
     * playlist it draws position, duration and title and wires seeking; otherwise it shows the
     * idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached yet or the current text
                // is no_track, so a title set by a broadcast is kept.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                else if ((statusText == null)
                    || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                // -1 from the service means no position, drawn as 0 and "0:00"; the duration uses
                // the same fallback.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String timeString = formatTime(pos);
                    setCurrentTimeText(timeString);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int dur = audioService.getDuration();
                String durString = "0:00";
                if (dur != -1)
                    durString = formatTime(dur);
                setTotalTimeText(durString);

                boolean playing = audioService.isPlaying();
                // While playing, progressUpdater is scheduled one second ahead and keeps
                // rescheduling itself.
                if (playing) {
                    // It's playing, so keep the progress display updated.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only user drags seek, and only when the service still plays this playlist;
                    // the time text follows the drag in either case.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(position);
                            setCurrentTimeText(formatTime(position));
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            //Update the play/pause buttons to reflect current playback state
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // The idle title is no_track, and the list is redrawn so no row stays marked as
            // playing.
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
            if (abstractAdapter != null)
                abstractAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws position and time once a second while the service reports playing; it stops by not
     * rescheduling itself once playback stops or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }            
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose referenced service is an
            // AudioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Controls are drawn first, and the time blinks when the service is paused on this
            // playlist.
            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that isSameAs this screen's becomes the shared
                // instance. An empty or missing one is replaced by this screen's playlist; a
                // different non-empty one is left as it is.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's instance of this playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Pending autoplay runs here, once the service can receive the play intent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference and other code still
            // checks it for null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The shared cache record file is selected, then mergeAndDeleteFile is given this
            // screen's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio64581_cache.dat");

            // Each connection starts a fresh sync task, which onStop cancels.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio64581.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if (!"telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "telvadex.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            boolean updateService = true;

            if ("telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when a service is bound and either has no playlist
                // or already holds this one. Only then is the service pointed at the loaded
                // playlist, so a different playlist it is playing is left alone.
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;

                // The stored preference modes override those read from the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio64581_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist, now carrying the preference modes, is written back
                    // through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls and restarts the blink when the service is paused on
                    // this playlist.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startTitleBlink();
                }
                return;
            }

            if ("telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
                return;
            }

            // Handled like a load, except that no save is requested here because the expand
            // request already asked the manager to save, and the refresh animation is stopped.
            if ("telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio64581_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAction();
                return;
            }

            // Only the ERROR broadcast reads a status; PLAYLIST_SAVED needs no action.
            // ERROR_EXPANDING stops the refresh animation, other statuses do nothing, and a status
            // that is not a PlaylistStatus constant makes valueOf throw.
            if (!"telvadex.app.Audio64581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "telvadex.app.Audio64581.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = receivedIntent
                    .getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            //Update UI elements based on intents from the player.
            String action = receivedIntent.getAction();

            // Every broadcast, errors included, is ignored unless the service is playing this
            // playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = receivedIntent
                    .getStringExtra("telvadex.app.extra.STATE");
                receivedIntent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        //Reset UI elements
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked unless it already shows no_track.
                        if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    // While preparing, the pause button is shown and position is reset, so the
                    // controls look busy before sound starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        //Set Play icon
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    // Playing redraws everything, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        //Set Pause icon
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn so row indicators follow the new
                // state.
                RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
                if (abstractAdapter != null)
                    abstractAdapter.notifyDataSetChanged();
            }
            else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                //Update seek position
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = receivedIntent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            }
            else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = receivedIntent
                    .getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; non-empty text while the service is stopped and a
                // real title shows becomes blank. For example, "Song" arriving after stop, with
                // "Old" on screen, clears the title.
                if ((status != null) && (status.length() != 0)) {
                    if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track))))
                        status = "";
                }
                else
                    status = getString(R.string.no_track);

                setTrackTitle(status);
            }
            else if (!"telvadex.app.broadcast.TRACK_CHANGED".equals(action)
                && "telvadex.app.broadcast.ERROR".equals(action)) {
                String errorMessage
                    = receivedIntent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player's state on a
     * background thread, reading this activity's fields from there. The main thread redraws the
     * list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio64581 activity;

        @Override
        final protected Object doInBackground(Object[] parms) {
            boolean metadataChanged = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCachingAllowed();
                boolean preparing = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, currentAudioItem is AudioItem.empty()
                    // and no item counts as the current track.
                    AudioItem currentAudioItem = isThisPlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i<count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentAudioItem);

                            // Only tracks the cache service already knows are checked; unknown
                            // URIs are skipped.
                            if (audioCacheService.isItemKnown(uri)) {
                                CacheItem item = audioCacheService.getCacheItem(uri);

                                // A cached flag survives only while caching is allowed and the
                                // file exists; a DOWNLOADED record without the flag gets the flag
                                // or falls back to NONE, and is counted as a change either way.
                                if (item.cached) {
                                    if (!(cachingEnabled && isCacheFileReady(item.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        metadataChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && isCacheFileReady(item.fileName))
                                        audioCacheService.setItemFlag(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    metadataChanged = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // With auto-download on, queued cacheable non-stream tracks are
                                // started.
                                if (preparing && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                                        audioCacheService.download(audioItem.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!(isThisPlaylist && sameTrack)) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        metadataChanged = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING from the service's
                            // streaming flag, or PAUSED when paused; a stopped service leaves its
                            // record alone.
                            if (isThisPlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState newState = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setItemStatus(uri, newState);
                                    metadataChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    metadataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service: just check the downloaded flags.
                    int count = playlist.size();

                    for (int i=0; i<count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (audioCacheService.isItemKnown(uri)) {
                                CacheItem item = audioCacheService.getCacheItem(uri);

                                if (item.cached) {
                                    if (!(cachingEnabled && isCacheFileReady(item.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        metadataChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && isCacheFileReady(item.fileName))
                                        audioCacheService.setItemFlag(uri, true);
                                    else {
                                        audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.NONE);
                                    }

                                    metadataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(metadataChanged);
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only for a task that was not cancelled
            // and changed at least one record.
            Boolean metadataChanged = (Boolean)result;

            if (!isCancelled()) {
                if (metadataChanged && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
