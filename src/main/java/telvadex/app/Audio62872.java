/*
 * Shows an audio playlist in a RecyclerView and controls a bound AudioService by sending it
 * intents for play, pause, stop, previous and next. It reflects the service's state in a seek bar,
 * time labels, a track title and the shuffle and repeat indicators. When the resource arrays are
 * not expandable, onCreate builds the playlist from them directly. Otherwise it asks
 * Audio62872_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the
 * result, merges it with the service's playlist and refreshes the adapter. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop undoes these,
 * so the two must stay paired. Once the cache service connects, PlaylistCacheTask reconciles each
 * track's cache state with files on disk and with the player in the background, while a per-track
 * context menu routes by group id to track info, ringtone setting, sharing and cache actions.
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
import android.support.v7.app.AlertDialog;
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
 * Passes itself three times to the PlaylistAdapter constructor in refreshAdapter, so the adapter's
 * track taps and row context menus come back to onTrackSelected and onCreateTrackMenu, while the
 * control bar buttons use onClick.
 */
public class Audio62872 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * A value of -1 means no title style is chosen yet. onCreate replaces it with
     * AppTitles.getDefaultTitleId, and the share paths pass it to AppTitles.getTitle when they
     * have no track text.
     */
    int themeStyle = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch color is not -1, and painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. Most uses check it for
     * null directly or through isPlayingCurrentPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. A null value means it is not
     * registered, so onStart registers it again after a stop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The activity's own playlist. PlaylistManagerReceiver replaces it with a loaded or expanded
     * playlist. audioConnection replaces it with the service's playlist object when the two are
     * the same.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheApi cacheApi;
    /**
     * A static helper shared by all instances. isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the return value of bindService, so onStop unbinds the cache service only when the
     * bind was accepted.
     */
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. The cache actions in onContextItemSelected call it directly when it
     * is set, and otherwise start AudioCacheService with an equivalent intent. The cancel action
     * is the exception and needs the bound service.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded through the
     * playlist manager. It is saved across recreation and decides the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
     * starts the animation once it finds the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * When true, the next refreshAdapter or service connection plays track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * -1 in both fields means no ringtone request is waiting for a permission result.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position of the pending ringtone request, paired with pendingRequestCode.
     * setRingtoneOfType reads it when the storage permission result arrives.
     */
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is open, and cleared by that dialog's OK and cancel. It is
     * saved so a recreated activity knows the dialog was showing, and then loads the playlist with
     * a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * At most one reconciliation task is held. A new one starts on each cache service connection,
     * and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 when there is none. refreshAdapter
     * or the service connection consumes it by playing that track and resetting it to -1.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstLaunch = true;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of stacking another toast.
     */
    private Toast toast = null;

    /**
     * Color for active controls and text. applyTheme overwrites it from the theme or the toolbar
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Inactive color for the shuffle and repeat indicators in their off state. applyTheme derives
     * it from accentColor.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested stops onStart from
     * binding a second time before the connection arrives. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Inflated once per DIALOG_TRACK_INFO creation in onCreateDialog and filled from the trackInfo
     * fields in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it live
     * from the view, onPrepareDialog applies it after setting the description, and it is reset to
     * 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. A null or empty value hides that row's heading, divider line
     * and text view. All of these are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Switches for the context menu entries. Each is checked both when the menu is built and again
     * when its item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, share becomes an always-visible toolbar action with its own icon. When false, the
     * share item is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Last text passed to setTrackTitle. It is saved and restored, and several paths compare it
     * with the no_track string to decide whether to replace or blank the title.
     */
    private String statusText;
    /**
     * Visibility to apply on the next blink tick. The runnable applies it and then flips it, so
     * each tick alternates the current time label between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Blinks the current time label while playback is paused. It is started on a Paused state, and
     * stopped by stopTitleBlink and in onStop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when a background task's callback posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose info is being fetched. It is saved as a Parcelable so the fetch can resume after
     * recreation, and nulled when the info is shown, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream whose location equals this value is not queried. Empty info is shown for it
     * instead. It is volatile and round-trips through the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured at the end of onCreate. It stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    // Updates the seek bar and the current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition reports -1 when there is no position. The bar then receives
                // -1, which ProgressBar clamps to its minimum, and the label shows 0:00 instead of
                // formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The runnable reposts itself only while playing, so the one-second loop ends on
                // its own after a pause or stop. updatePlayerUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Produces "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbarColor of -1 means the swatch has no color, so the bar keeps its background.
     * textColor goes to applyTheme, where -1 means "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62872_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Wires the controls, restores the saved state and then chooses how the playlist arrives. If
     * the manager is not already loading, an expandable playlist is loaded asynchronously and a
     * plain one is built at once from resource arrays. If the manager is loading, onCreate only
     * restores the flags and the spinner.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the app bar
        setToolbarTitle(R.string.Audio62872_activity_title);

        boolean restoredShowingTrackInfo = false;

        // Set up music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own root view instead
            // of taking the stub's id. onToolbarSwatchReady relies on that id to find the bar.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons are looked up only if they are still null. updatePlayPauseButtons uses the
        // same lazy lookup, because it may run before or after this point.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Marks the list as fixed-size, so RecyclerView does not re-measure itself when the
        // adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps any style already chosen and only fills in the default when the value is still -1.
        if (themeStyle == -1) {
            themeStyle = AppTitles.getDefaultTitleId(Audio62872.this);
        }

        // Restore saved settings
        if (savedInstanceState != null) {
            // Restores the dialog, title and refresh flags. Each key here must match a key written
            // in onSaveInstanceState.
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored info fetch counts as showing track info, so the playlist load below uses
            // a max age of 0 instead of one day.
            if (pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored text is written to the title view at once, so the bar does not flash
            // "no track" before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we launched from a notification, get the intent
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // When the "AutoPlayTrack" extra is absent, -1 means "no track to play on connect".
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, for example during recreation, no second load starts.
        // Otherwise expandability is decided from the track type and file arrays.
        if (!Audio62872_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio62872_track_types, R.array.Audio62872_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Expandable playlists load from the stored JSON file. The age limit is one day
                // (86,400,000 ms) unless track info was showing, in which case 0 is passed.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (restoredShowingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, using the saved shuffle and repeat modes and this class as owner, and
                // shown through refreshAdapter.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio62872/playlist_467161_477809_62872";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio62872_track_files,
                        R.array.Audio62872_track_titles,
                        R.array.Audio62872_track_descriptions,
                        R.array.Audio62872_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start during loading, the flags come from the arrays. After recreation
            // the restored bundle values are kept. The spinner is shown only while the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio62872_track_types, R.array.Audio62872_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio62872_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the hardware volume keys control the music stream
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout. onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // With -1, applyTheme takes colors from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * With textColor -1, the accent becomes the toolbar theme's foreground color. If the theme
     * attribute does not resolve (0), the accent keeps its previous value. Any other value becomes
     * the accent directly. iconColor starts as the accent and becomes the theme's inactive variant
     * of it. Playback buttons and text get the accent, and shuffle and repeat get iconColor until
     * their update methods recolor them.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView1 = (TextView) findViewById(R.id.track_title);
        if (titleView1 != null) {
            titleView1.setTextColor(accentColor);
        }
        TextView titleView2 = (TextView) findViewById(R.id.time_current);
        if (titleView2 != null) {
            titleView2.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share either becomes an always-shown action with its own icon or is removed from the
        // menu entirely.
        if (shareAsAction) {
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

        // The refresh item is kept only for expandable playlists and remembered so start and
        // stopRefreshAnimation can expand or collapse its action view. A request made before the
        // menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called each time a managed dialog is about to show. For the info dialog it fills the rows
     * from the trackInfo fields. For the progress dialog it starts the fetch for pendingTrackItem,
     * chosen by track type, and stores the task in currentTask so a cancel can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // header.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same pattern is repeated for artist, album, year, shoutcast and description.
                // Each row's heading, divider and text are shown together when its string is
                // non-empty and hidden with GONE otherwise, so no empty gap is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out. Scrolling at once would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // For live streams, a location different from lastBadHtml is queried through
                // DialogHost. A matching or null location skips the query and shows empty info at
                // once.
                if (track.type.isLiveStream()) {
                    if (isDifferentFromLastBad(track.uri)) {
                        pendingTrackItem = track;

                        DialogHost task = new DialogHost(new TrackDialogListener(this, track));
                        currentTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = track;
                TrackInfoCallback resultHandler = new TrackInfoCallback(this, track);
                // Asset tracks are opened inside the APK. The path gets the playlist folder as a
                // prefix when one is set, for example folder "music" and uri "a.mp3" give
                // "music/a.mp3".
                if (track.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(resultHandler);
                    currentTask = task;
                    try {
                        String location = track.uri;
                        String folder = playlist.folder;
                        String trackPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        return;
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the task and pending track are cleared
                        // before the fallback runnable is posted, so a later cancel has no task to
                        // stop.
                        ioe.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                // Any other track is read from its uri by StreamTrackInfoTask.
                StreamTrackInfoTask task = new StreamTrackInfoTask(resultHandler);
                currentTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // With no pending track the progress dialog has nothing to wait for, so its removal is
            // posted to run after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the saved modes. Only SEQUENTIAL maps to shuffle off,
     * and any other shuffle mode maps to on. OFF and unmatched repeat modes map to repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int index = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int index = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for a null location, so a live stream without a uri is treated like the last
     * bad one and is not queried.
     */
    private boolean isDifferentFromLastBad(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Clears the task state immediately, then posts the UI work to the main-thread handler. That
     * work removes the progress dialog, fills the fields, scrolls to the top and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfoFields(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info request, as showTrackInfo does first: no task runs and no item waits.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info shows from the top of the dialog, as in showTrackInfo.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The inline track-info path does nothing at this step, so neither does this.
     */
    void prepareTrackInfoDialog() {
    }

    private void setTrackInfoFields(AudioItem item, TrackInfo2 result) {
        String shoutcastInfo;
        // Real stream metadata is told apart from the shared TrackInfo2.empty() instance by
        // reference. For example, item "Radio X" and song "Tune" give the title "Radio X", a blank
        // line, then "Tune".
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title);
            // Builds five lines: online or offline from a non-zero streamStatus, current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each through its
            // format string.
            shoutcastInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    newline + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // Without metadata, the shoutcast text is empty so onPrepareDialog hides that row.
            // Artist, album and year are always emptied here, so those rows stay hidden.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Dialogs are created once per id until removeDialog discards them. The info dialog clears
     * showingTrackInfo on both OK and cancel, so a later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory1 = LayoutInflater.from(this);
                trackInfoView = factory1.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return dlgBuilder.create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog creates a fresh one. With no task running, the cancel has
                // no further effect.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Ids for the two managed dialogs. onCreateDialog and onPrepareDialog switch on them and pass
     * any other id to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the track position as the item id, which is
     * the contract onContextItemSelected decodes. Nothing is added for an invalid index. The
     * ringtone entry also requires a phone service.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 is the track info action. It is added only when the item exists, and the
                // header then shows the track's title.
                int groupId = 6;

                menu.add(
                        groupId,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(
                            1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item added in onCreateTrackMenu uses the track position as its item id and the
        // action as its group id. So the position comes from getItemId and the action from
        // getGroupId. An id of -1 is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            // Stores the track as pending and shows the progress dialog. onPrepareDialog then
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Groups 1, 2 and 3 are ringtone, notification sound and alarm. The group number is
            // passed on as the type code, first through the WRITE_SETTINGS check and then through
            // the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, themeStyle));
                            }

                            // Sends the share text through the system chooser as plain text. No
                            // intent is built when the playlist or item is missing, so only the
                            // toast appears then.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Applies to cacheable, non-live tracks. It builds a PLAY PendingIntent for
                    // AudioService that carries the index, player type 0, playlist id, manager
                    // prefix, title and a PendingIntent that reloads the JSON playlist. The cache
                    // service fires it after the download.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Get the start play request code
                        int requestCode = IdGenerator.nextId();

                        // Create the start play intent
                        String title = audioItem.title;

                        Intent playIntent = new Intent("telvadex.app.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("telvadex.app.extra.TRACK_INDEX", position);
                        playIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("telvadex.app.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio62872_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("telvadex.app.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio62872_PlaylistManager.loadIntent(this, "Audio62872_playlist.json");
                        playIntent.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // Each request code comes fresh from IdGenerator. PendingIntents that
                        // differ only in extras would otherwise match and be reused with flags 0.
                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // DOWNLOAD intent carries the same autoplay PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntentPending);
                            } else {
                                Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(cacheIntent);
                            }
                        } else {
                            // A null PendingIntent ends the action with a toast. True is still
                            // returned, so the item counts as handled.
                            int resStringId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, resStringId, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 16:
                // Pause (16) and stop (17) act only on the track the service is currently playing
                // from this same playlist. Both reset startPosition and auto-resume before sending
                // the service action.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent playIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both simply play the chosen position.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 12 downloads a cacheable, non-live track without autoplay. Group 13
                    // cancels a download, but only while the cache service is bound, because it
                    // has no intent fallback.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("telvadex.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("telvadex.app.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Group 18 resets progress. For the track playing now it seeks to 0 and clears the
            // stored progress. For other tracks it clears the stored progress only, which needs
            // the bound cache service. The list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);

                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                // Any other group, including system entries, goes to the superclass.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false, for
     * example on a Wi-Fi-only tablet.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }

        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false; // this is a device without a phone
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), WRITE_SETTINGS is granted at install time, so only later versions ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Runs after WRITE_SETTINGS is available. It also needs WRITE_EXTERNAL_STORAGE. The menu type
     * (1 ringtone, 2 notification sound, 3 alarm) doubles as the permission request code. While a
     * request is pending, the type and the track index wait in pendingRequestCode and
     * pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the explanation is shown first. OK requests the
                // permission with pendingRequestCode as the request code. Cancel, the dismiss path
                // or any other button clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio62872.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the request goes out directly with the type as its code.
                // onRequestPermissionsResult maps the code back to a ringtone type.
                ActivityCompat.requestPermissions(Audio62872.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage already granted, the menu type maps to 1 TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION or 3 TYPE_ALARM, and the pending request is cleared because it is
            // complete.
            switch (type) {
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on which one was pressed. Back or an outside
     * touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder alertConfBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        AlertDialog confAlert = alertConfBuilder.create();
        confAlert.show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and a phone service is present. Each failure shows a toast
     * and returns. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneOfType(int trackIndex, int actionType) {
        // Make sure the external storage is available
        if (!(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            String typeLabel = getTypeLabel(actionType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that the playlist exists
        if (playlist == null) {
            int resId = R.string.error_no_playlist;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected track
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            int resId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow live streams to be set as ringtones
        if (audioItem.type.isLiveStream()) {
            String typeLabel = getTypeLabel(actionType);
            String msg = getString(R.string.unable_to_set_live_stream, typeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // A device without a phone service can't use a ringtone
        if (!hasPhoneService() && actionType == 1) {
            // actionType is compared with 1, which is RingtoneManager.TYPE_RINGTONE, so on a
            // device without a phone only ringtone requests are refused. Notification (2) and
            // alarm (4) sounds pass.
            int resId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        // Let the service set the sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE", actionType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to label strings for the error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int actionType) {
        int typeLabelId;
        switch (actionType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + actionType);
        }
        return getString(typeLabelId);
    }

    /**
     * Stores the pending request and explains the need. OK opens the system's
     * manage-write-settings screen for this package, and the return arrives in onActivityResult
     * under SETTINGS_REQUEST_CODE. Any other exit clears the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:telvadex.app"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code for the write-settings screen. It is kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE: {
                // The result code is not used. The permission is checked again, and if it is now
                // granted the pending request resumes at the storage permission step. Otherwise
                // the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from the ringtone flow. An empty grantResults array, which happens when
     * the request is interrupted, counts as denied. pendingTrackIndex is read before the pending
     * fields are cleared at the end, which happens on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        switch (item.getItemId()) {
            // Shuffle choices apply the new mode with no toast. Repeat choices need a playlist and
            // count as handled only when one exists.
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the list scroll position and player state first, then asks the
                // manager to expand the playlist again.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                int resId = R.string.no_current_track;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // When the service has prepared a track, its now-playing text is wrapped in
                // listening_to unless it is the no_track string, and a remote track adds its
                // location. Otherwise the text is built from the playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // With no usable text, the share falls back to "listening to" plus the app title.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, themeStyle));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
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
     * Builds "title (album, artist, year)" from the parts that are present; for example
     * "Song (Album, Band)". A remote track adds a space and its location. With no title, only the
     * location is used. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // With a title of "Song", album "Album", no artist and year "1999", the result is "Song
        // (Album, 1999)". Each missing part is skipped without leaving a stray comma.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String albumArtist = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    String titleInfo = title + " (";
                    if (hasAlbum) {
                        titleInfo += album;
                        if (hasArtist) {
                            titleInfo += ", " + artist;
                        }
                        if (hasAlbumArtist) {
                            titleInfo += ", " + albumArtist;
                        }
                    } else if (hasArtist) {
                        titleInfo += artist;
                        if (hasAlbumArtist) {
                            titleInfo += ", " + albumArtist;
                        }
                    } else if (hasAlbumArtist) {
                        titleInfo += albumArtist;
                    }
                    titleInfo += ")";

                    title = titleInfo;
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int resourceId = view.getId();
        // Play hands the local playlist to the service and starts at the playlist's current index,
        // or 0 without a playlist. startPosition is set to 0 so playback starts from the
        // beginning.
        if (resourceId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("telvadex.app.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resourceId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.prev) {
            // When the service is playing this playlist, it changes the track itself. Otherwise
            // only the local selection moves and the list redraws to show the new current row.
            if (isPlayingCurrentPlaylist()) {
                // Playing
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Paused or stopped
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resourceId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Playing
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Paused or stopped
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resourceId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change shows a toast naming the new mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resourceId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * If the refresh item exists its action view is expanded now. Otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view if it is present, and drops any request still waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Binds with the START action and player type 0. The request flag stops a second bind
            // from a repeated onStart before onServiceConnected arrives.
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("telvadex.app.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind the audio cache service
        if (!cacheServiceBound) {
            // bindService's return value becomes the bound flag, so a refused bind is not unbound
            // later.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered with LocalBroadcastManager only while its field is null.
            // onStop unregisters it and nulls the field, so registration happens once per start.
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

        // Create set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("telvadex.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("telvadex.app.Audio62872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls with whatever is known now. Before the service connects, this shows
        // the disabled "no track" state.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause, so refreshAdapter can restore
        // the scroll position later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to JSON unless the manager is already saving it.
        if (playlistExpandable && !Audio62872_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the task makes its loop stop at the next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clears the cached title view and seek bar references, so setTrackTitle and
        // updatePlayerUi look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so it does not report to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save task state
        if (pendingTrackItem != null) {
            // The pending track is saved only while a fetch is in progress. Its presence on
            // restore makes onCreate treat track info as showing.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info view scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY is only
        // updated here and when new info resets it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh and playlist state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // These flags let onCreate restore the refresh item and its spinner without recomputing
        // them while the manager is still loading.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh an expandable playlist from its last stored state
        if (playlistExpandable) {
            // Only an expandable playlist reacts to the manager's stored status. EXPANDED expands
            // again, SAVED loads with a one-day limit, and any other status changes nothing.
            AdHelper.reset();
            PlaylistStatus status = Audio62872_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Gives the manager a playlist shell with the path, modes and owner already set. It then
     * starts EXPAND with the four array ids, the JSON file name and a save-after-expanding flag.
     * The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("telvadex.app.Audio62872.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio62872_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Audio62872/playlist_467161_477809_62872";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio62872_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62872_track_files);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62872_track_titles);
        intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62872_track_descriptions);
        intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62872_track_types);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio62872_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("telvadex.app.Audio62872.PlaylistManager.action.LOAD",
                null, this, Audio62872_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio62872_playlist.json");
        intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("telvadex.app.Audio62872.PlaylistManager.action.SAVE",
                null, this, Audio62872_PlaylistManager.class);
        intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio62872_playlist.json");
        // The playlist travels through setCurrentPlaylist, not the intent, which carries only the
        // file name. It must therefore be set before the service is started.
        Audio62872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int resId;
            // SEQUENTIAL and unknown modes restore the plain drawable in the inactive color.
            // SHUFFLE only recolors the current drawable with the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleView.setImageDrawable(getResources().getDrawable(resId));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleView.setImageDrawable(getResources().getDrawable(resId));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        // Set the mode on the playlists (old and new)
        Playlist playlist1 = playlist;
        if (playlist1 != null) {
            // The local playlist is reordered at once when shuffle is turned on. Turning it off
            // only changes the mode field.
            playlist1.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist1.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;

            // Shuffle the service's playlist unless it already has the local order
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || !audioPlaylist.hasSameOrder(playlist))) {
                // The service's playlist is shuffled only when its order differs from the local
                // one. When both are the same object, the first shuffle already covered it, so it
                // is not shuffled twice.
                audioPlaylist.shuffle();
            }
        }

        refreshAdapter();

        updateShuffleIndicator(newMode);

        // The mode is stored by enum name under "PLAYLIST_MODE" with a synchronous commit.
        // getShuffleMode reads it back with valueOf.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int resId;
            // OFF and unknown modes use the plain drawable in the inactive color. ONE_TRACK uses
            // the repeat-one drawable. ONE_TRACK and ALL_TRACKS both end with the accent color
            // applied.
            switch (repeatMode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(resId));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(resId));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(resId));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(Audio62872.this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(resId));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Set the mode on the service
        if (audioService != null) {
            // The mode goes to the service before the local playlist, so playback in progress
            // follows it immediately. It is then stored under "REPEAT_MODE".
            audioService.setRepeatMode(newMode);
        }

        // Set the mode on the local playlist
        Playlist playlist1 = playlist;
        if (playlist1 != null) {
            playlist1.repeatMode = newMode;
        }

        // Update the indicator
        updateRepeatIndicator(newMode);

        // Save the mode
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        // Show a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayerUi() {
        // The seek bar is fetched again on every call. It stays enabled only while the service
        // plays this playlist, and otherwise the whole bar resets to the disabled "no track"
        // state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set the max duration on the seek bar
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no title is set, or the title is the no_track placeholder. A
                    // restored status text is therefore kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current seek position
                    int seekPosition = audioService.getCurrentPosition();
                    String newTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        newTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        newTime = "0:00";
                    }
                    setCurrentTimeText(newTime);

                    // Get the duration
                    int duration = audioService.getDuration();
                    // A duration of -1 means it is unknown, and the label shows 0:00. Otherwise,
                    // for example, 185000 is formatted by TimeFormatter.
                    newTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTimeText(newTime);

                    // Update the play time every second
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop. It keeps reposting only while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Drags seek the service only if it still plays this playlist, but the time label
                // follows the thumb either way. Changes made in code (fromUser false) are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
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

                String newTime;
                newTime = "0:00";
                setCurrentTimeText(newTime);
                newTime = "0:00";
                setTotalTimeText(newTime);

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // The list redraws so row highlights drop the playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button for the current playlist
        if (isPlaying && isPlayingCurrentPlaylist()) {
            // Pause is shown only when playing from this playlist, otherwise play. Exactly one of
            // the two buttons is visible.
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isPlaying) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is fully visible (-1), in the
        // activity's private preferences. It also stores the player state name and current index
        // when a playlist exists.
        if (layoutManager != null) {
            int index = 0;
            int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeIndex != -1) {
                index = completeIndex;
            }
            SharedPreferences storedSettings = getPreferences(MODE_PRIVATE);
            if (storedSettings != null) {
                SharedPreferences.Editor editor = storedSettings.edit();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Get the repeat mode from the shared preferences
        Playlist.RepeatMode repeatMode = null;
        // The stored preference wins, defaulting to OFF's name. The playlist, then the service,
        // then OFF are used only when no preferences object is returned.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            String defName = Playlist.RepeatMode.OFF.name();
            String repeatModeName = sharedPrefs.getString("REPEAT_MODE", defName);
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

    private SharedPreferences getPrefs() {
        // The shared preferences file holding the shuffle and repeat modes, separate from the
        // activity's own preferences used for the list position.
        return getSharedPreferences("telvadex.app.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Get the shuffle mode from the preferences
        Playlist.ShuffleMode shuffleMode = null;
        // Works like getRepeatMode, with "PLAYLIST_MODE" defaulting to SEQUENTIAL.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            String defName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = sharedPrefs.getString("PLAYLIST_MODE", defName);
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

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and the local playlist both exist and the service's playlist
        // isSameAs the local one. Most UI updates and the service receiver depend on this.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves even when no service is bound yet. The row's item then comes
            // from the adapter, and a missing item stops here.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Sends PLAY with the position. startPosition 0 and no auto-resume make the track
            // start from its beginning.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("telvadex.app.extra.TRACK_INDEX", position);
            startService(intent);

            // Clears the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected updates the UI. Otherwise the UI updates now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService. The UI
            // is synced first, and the time label blinks if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service already holding a non-empty playlist that is the same as ours
                    // supplies the playlist object, so both share one instance and the adapter is
                    // switched to it. A service with no playlist or an empty one receives ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Use the service's playlist if it is the same one
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.startPosition = 0;

                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // There's no playlist on the service yet, so set the
                        // local playlist on the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);
                    }

                    // If we have a pending track to play, do it now
                    if (autoPlayTrack >= 0) {
                        // A launch-requested track plays first. Otherwise a pending auto play
                        // starts track 0. Both flags are cleared afterwards so they fire only
                        // once.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;

                        // Cancel auto play
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);

                        // Cancel auto play
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // On each connection, the cache service is pointed at "audio_cache.dat" and merges
            // "Audio62872_cache.dat" into it. A new reconciliation task then starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio62872_cache.dat");

            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio62872.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Null or empty text is ignored, so callers can pass an optional message.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    private void stopTitleBlink() {
        // After stopping, the label is forced visible so a blink does not leave it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the title can still be
        // saved and compared later.
        statusText = title;

        // Look up the text view only once
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String str) {
        // Look up the text view only once
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTimeText(String str) {
        // Look up the text view only once
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Checks each playlist track against the cache from a background thread, using fields read
     * from the activity. It returns whether any entry changed, and onPostExecute redraws the list
     * only for a changed, uncancelled run.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio62872 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean dataSetChanged = false;
            // Without a playlist or a bound cache service there is nothing to check, so the result
            // stays false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // readCache gates every file check. When caching is not allowed, no file counts as
                // present.
                boolean readCache = CacheSettings.isCachingAllowed();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Get the state of the player
                    boolean playlistsEqual = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the playlists differ, the comparison target is AudioItem.empty()
                    // instead of the service's item. The current-item branches also require
                    // playlistsEqual, so they are skipped either way.
                    AudioItem currentTrack = (playlistsEqual ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Check each track with the cache
                    int numTracks = activity.playlist.size();
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;

                            // Determine if this item is the current item
                            boolean isCurrentItem = audioItem.isSameAs(currentTrack);

                            // If the track is in the cache, check if its state is still right
                            if (activity.audioCacheService.isItemKnown(itemKey)) {
                                // A track flagged as cached but with no file name, no file on disk
                                // or file checks disabled loses its cached flag.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.cached) {
                                    // A complete track whose file is gone is no longer complete
                                    boolean stopTrack = true;
                                    if (readCache && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String outPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                            File outFile = new File(outPath);
                                            if (outFile.exists()) {
                                                stopTrack = false;
                                            }
                                        }
                                    }
                                    if (stopTrack) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded tracks become complete if their file exists, otherwise NONE
                                    boolean completeCache = false;
                                    // A DOWNLOADED track whose file exists becomes flagged as
                                    // cached. Otherwise its state falls back to NONE.
                                    if (readCache && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String outPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                            File outFile = new File(outPath);
                                            if (outFile.exists()) {
                                                completeCache = true;
                                            }
                                        }
                                    }
                                    if (completeCache) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start queued downloads when allowed
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // A QUEUED, cacheable, non-live track starts downloading when
                                    // auto-download is enabled. A PLAYING or STREAMING state left
                                    // on a track the player is not on becomes STOPPED.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistsEqual || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // Set the cache state of the current item from the player
                            if (playlistsEqual && isCurrentItem) {
                                // The player's current track gets STREAMING or PLAYING from
                                // isStreaming while playing, or PAUSED. In other states it is left
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.STREAMING);
                                        dataSetChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.PLAYING);
                                        dataSetChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check each track with the cache
                    int numTracks = activity.playlist.size();
                    // Without a player, only the file checks run. Tracks still validly cached, and
                    // tracks in any state other than DOWNLOADED, are skipped with continue.
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;

                            // If the track is in the cache, check if its state is still right
                            if (activity.audioCacheService.isItemKnown(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.cached) {
                                    // A complete track whose file is gone is no longer complete
                                    boolean stopTrack = true;
                                    if (readCache && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String outPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                            File outFile = new File(outPath);
                                            if (outFile.exists()) {
                                                stopTrack = false;
                                            }
                                        }
                                    }
                                    if (stopTrack) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // Downloaded tracks become complete if their file exists, otherwise NONE
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean completeCache = false;
                                    if (readCache && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String outPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                            File outFile = new File(outPath);
                                            if (outFile.exists()) {
                                                completeCache = true;
                                            }
                                        }
                                    }
                                    if (completeCache) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every known track that reaches this point has had its flag or
                                // status rewritten, so a redraw is requested.
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the flag from doInBackground. A cancelled task never touches the adapter.
            boolean dataSetChanged = ((Boolean) result).booleanValue();

            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Registered in onStart for both the success and error broadcasts of SetRingtoneService.
     * Neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Don't display anything
            } else if ("telvadex.app.SetRingtoneService.ERROR".equals(action)) {
                // Don't display anything
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist is installed and merged with
     * the service. NOT_LOADED triggers an expansion, and errors only stop the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartPlayback compares the service with the old playlist, so it must be
                // computed before the field is replaced below.
                boolean restartPlayback = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Save some existing service values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from preferences, not from the loaded file, so the user's current
                // choice overrides what was stored with the playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio62872_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and UI as they are.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the service values to the playlist
                    playlist.repeatMode = repeatMode;
                    // mergePlaylist expects the field to already hold the new playlist, which is
                    // why the assignment comes first.
                    playlist.shuffleMode = shuffleMode;

                    // Merge the loaded playlist with any existing service playlist
                    mergePlaylist(playlist);

                    // Update the list
                    refreshAdapter();

                    // Update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Write the playlist to the file system
                    savePlaylist();

                    // Set the service playlist
                    if (restartPlayback) {
                        // Only a service that had no playlist, or had the same one, is switched to
                        // the new object, with startPosition reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayback = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Save some existing service values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Follows the same steps as the load branch, except the playlist is not saved
                // here, because expandPlaylist asked the manager to save after expanding. The
                // spinner stops even when no playlist arrives.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist newPlaylist = Audio62872_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the service values to the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the loaded playlist with any existing service playlist
                    mergePlaylist(playlist);

                    // Update the list
                    refreshAdapter();

                    // Update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't display anything
            } else if ("telvadex.app.Audio62872.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is mapped back to its enum. Only ERROR_EXPANDING needs
                    // action, stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers have already stored loadedPlaylist in the playlist field. A service playing a
     * different playlist is left alone and keeps its own. For the same playlist, the current index
     * moves to the service's track, the playback state is copied and the service is given the
     * loaded object.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        Playlist servicePlaylist;
        AudioItem trackItem;
        if (audioService != null && loadedPlaylist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An identical service playlist keeps its index as is. Otherwise the service's
                // index is trusted only if the loaded playlist holds the same item there.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // The service plays another playlist, so only continue if it's the loaded one
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the loaded playlist
                    boolean oldEqualsNew = false;
                    // For example, if the service is on index 3 but the loaded list has that track
                    // at 5, the lookup by item or by uri finds 5. An index of -1 leaves the
                    // current index untouched.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        trackItem = loadedPlaylist.getItem(trackIndex);
                        AudioItem curItem = audioService.getCurrentItem();
                        oldEqualsNew = AudioItem.areSame(trackItem, curItem);
                    }
                    if (!oldEqualsNew) {
                        // Look up the service's track in the loaded playlist
                        trackItem = audioService.getCurrentItem();

                        trackIndex = -1;
                        if (trackItem != null) {
                            trackIndex = loadedPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                String trackName = trackItem.uri;
                                trackIndex = loadedPlaylist.indexOfUri(trackName);
                            }
                        }
                    }
                    // Set the new playlist to the index, which may be -1
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Set the state to match the current state
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }

            // Put the new playlist on the service
            audioService.setPlaylist(loadedPlaylist);

            // startPosition is reset so the next play starts at the beginning of the track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter with the row layout on first use, or otherwise swaps its playlist. It
     * then scrolls to the stored list position, and finally serves any pending auto play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio62872;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences storedSettings = getPreferences(MODE_PRIVATE);
        if (storedSettings != null) {
            int index = storedSettings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Handle a pending auto play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check the loaded list against the active one
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts playback already running. The request is
                // cleared in any case.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    // Start playback at the desired track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Check the loaded list against the active one
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    // Start playback at the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update the
     * buttons, blink and title, and then redraw the list. Position, text and error broadcasts
     * update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("telvadex.app.extra.STATE");
                intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is mapped back with valueOf.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                switch (status) {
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
                        // Stopped blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, so the user sees playback
                        // starting before audio begins.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing does a full refresh, which also restarts the progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update is applied only while a seek bar reference is held. onStop
                // drops it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. While the service is
                // stopped, any other text is blanked unless the title already shows the
                // placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title empty while the service is stopped
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("telvadex.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("telvadex.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message replaces the track title. Broadcasts without a
                    // message leave the title as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
