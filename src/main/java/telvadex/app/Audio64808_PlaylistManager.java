/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each step writes its
 * PlaylistStatus both to the status field and to private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE then work on, so a load (or a setCurrentPlaylist call) must come first for those actions to
 * succeed. A CANCEL intent is acted on in onStartCommand on the main thread, which marks the
 * volatile cancelled flag, loader and expander so the worker sees it.
 */
package telvadex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio64808_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by static callers; replaced only after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Variables maintained by the service.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every LOAD or EXPAND this service instance
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; failure broadcasts send it as the reason, and onDestroy reads
     * it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every result goes out through it, so receivers must register with the
     * same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio64808_PlaylistManager() {
        super(Audio64808_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request; onHandleIntent reads back the same FILENAME and MAX_AGE_MILLISECS
     * extras set here.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        // Create an intent to load a playlist using the intent service.
        Intent toIntent = new Intent("telvadex.app.Audio64808.PlaylistManager.action.LOAD", null /*to URI*/,
                context, Audio64808_PlaylistManager.class);
        toIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", playlistFileName);
        // A maximum age of 0 disables the staleness check.
        toIntent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return toIntent;
    }

    /**
     * Every action and broadcast name this class uses begins with this prefix.
     */
    public static String getActionPrefix() {
        return "telvadex.app.Audio64808.PlaylistManager.";
    }

    /**
     * Opens the file with a fresh PlaylistLoader kept in the loader field, so onStartCommand can
     * cancel it mid-read, and returns the playlist only when it was read and is not stale. Every
     * other outcome returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING on cancellation, for onHandleIntent to report.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist newlyLoadedPlaylist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before opening, so the age is measured from the moment the load started.
                long timeBefore = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Calculate the age of the playlist file and report it as stale
                    // when it is older than the allowed maximum age.
                    long playlistAgeMilliSecs = (timeBefore - loader.timestamp);
                    // Example with the one-day default of 86,400,000 ms: a file stamped two days
                    // before the load has age 172,800,000, which is larger, so STALE is set and
                    // null returned. A timestamp later than the start gives a negative age and is
                    // also stale. A maximum of 0 or less skips the check entirely.
                    if (maxAgeMilliSecs > 0L && (playlistAgeMilliSecs < 0L ||
                            playlistAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    newlyLoadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent makes it current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(newlyLoadedPlaylist);
                }
                // When the loader was cancelled, this returns null and leaves the status as it was;
                // a failure without throwing sets ERROR_LOADING. The caller checks for cancellation.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newlyLoadedPlaylist;
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        // Reached after an exception, when newlyLoadedPlaylist is still null.
        return newlyLoadedPlaylist;
    }

    /**
     * Returns UNKNOWN until setStatus has written a value; any ContextWrapper works because the
     * preferences file belongs to the app, not to one service instance.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper
                .getSharedPreferences("telvadex.app.Audio64808.PlaylistManager",
                        MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // Stored values are enum names written by setStatus, so valueOf maps them back to the
            // constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers tell failure kinds apart by the STATUS extra, which carries the current status;
     * the file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent toIntent = new Intent();
        toIntent.setAction("telvadex.app.Audio64808.PlaylistManager.broadcast.ERROR");
        toIntent.addCategory(Intent.CATEGORY_DEFAULT);
        toIntent.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            toIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            toIntent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(toIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio64808_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it and broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty file name, or an IOException leaves errorOccurred true, which
     * sets ERROR_SAVING and sends an ERROR broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean errorOccurred = true;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before writing so onDestroy does not cancel the loader while the file
            // is written.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now marks this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // Cleared right after save returns, so only an exception from save reaches the
                    // error path.
                    errorOccurred = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent toIntent = new Intent();
                    toIntent.setAction("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    toIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    toIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(toIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status and persists its enum name; commit writes synchronously, so a
     * static isLoading call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences("telvadex.app.Audio64808.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service has no usable Context in its constructor, so the manager is obtained here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // Cancel any playlist loaders or expanders that may be processing
        // a long running request on a separate thread than the service itself.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // The loader is marked cancelled only when status is not SAVING and the loader is
            // pending or running, so a save in progress runs to its end.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action. Each branch
     * first persists an in-progress status, then replaces it with a final status and broadcasts
     * the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("telvadex.app.Audio64808.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before any check so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(
                        "telvadex.app.PlaylistManager.extra.FILENAME");
                // In milli-seconds, the maximum age of the playlist file, after which
                // the file is reported as stale instead of being loaded.
                long maxAgeMilliSecs = intent.getLongExtra(
                        "telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once with ERROR_LOADING and an ERROR
                // broadcast without a file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // An intent without MAX_AGE_MILLISECS gets one day; intents from createLoadIntent
                // carry 0, which turns the staleness check off.
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Cancellation is checked before the null result because a cancelled load also
                // returns null; the expander field is checked too, so a cancelled earlier
                // expansion marks this load cancelled as well.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The status set by loadPlaylist, such as NOT_FOUND or STALE, goes out as the
                // reason in PLAYLIST_NOT_LOADED.
                if (loadedPlaylist == null) {
                    Intent toIntent = new Intent();
                    toIntent.setAction("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    toIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    toIntent.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
                    toIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(toIntent);
                } else {
                    // Broadcast an intent to indicate that the playlist has been loaded.
                    if (loadedPlaylist != null) {
                        Intent toIntent = new Intent();
                        toIntent.setAction("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        toIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Make the newly loaded playlist globally available.
                        setCurrentPlaylist(loadedPlaylist);
                        // Broadcast the file name and the id of the loaded playlist.
                        toIntent.putExtra(
                                "telvadex.app.PlaylistManager.extra.FILENAME", fileName);
                        toIntent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(toIntent);
                    }
                }
            } else if ("telvadex.app.Audio64808.PlaylistManager.action.EXPAND".equals(action)) {
                // Persisted first, so isLoading, isSaving and isExpanding all report true until
                // the expansion ends.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist with the items in the given string array resources.
                final Playlist playlistToExpand = currentPlaylist;
                // Expansion needs a current playlist; without one it fails with ERROR_EXPANDING.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Sent with the cancel and error broadcasts below.
                final String currentPlaylistId = playlistToExpand.id;
                boolean continueSaveAfterExpanding = false;
                Playlist newlyExpandedPlaylist = null;
                // Four string-array resource ids name the files, titles, descriptions and track
                // types that expand receives in that order.
                final int filesArrayResId = intent.getIntExtra(
                        "telvadex.app.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayResId = intent.getIntExtra(
                        "telvadex.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayResId = intent.getIntExtra(
                        "telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayResId = intent.getIntExtra(
                        "telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra(
                        "telvadex.app.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, so the save flag is honoured and savePlaylist
                // then reports ERROR_SAVING; only an empty name turns saving off.
                if (!"".equals(saveFileName)) {
                    continueSaveAfterExpanding = intent.getBooleanExtra(
                            "telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // A CANCEL that arrived before this point skips building and reports
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so onStartCommand can cancel it
                        // mid-run; it is given the current playlist's id and title, and the lines
                        // below copy its other metadata.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            expander.language = playlistToExpand.language;
                            newlyExpandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns because a cancel from the main thread can land
                // while it runs; a cancel wins over any playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                // On success the expanded playlist becomes current and PLAYLIST_EXPANDED is sent;
                // the optional save then writes it to saveFileName, replacing EXPANDED with SAVED
                // or ERROR_SAVING.
                if (newlyExpandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    // Broadcast an intent to indicate that the expanded playlist is now available.
                    if (newlyExpandedPlaylist != null) {
                        Intent toIntent = new Intent();
                        toIntent.setAction("telvadex.app.Audio64808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        toIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newlyExpandedPlaylist);
                        toIntent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID",
                                newlyExpandedPlaylist.id);
                        broadcastManager.sendBroadcast(toIntent);
                    }
                    if (continueSaveAfterExpanding) {
                        savePlaylist(newlyExpandedPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("telvadex.app.Audio64808.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; a null current playlist or a missing file
                // name ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the specified file.
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "telvadex.app.PlaylistManager.extra.FILENAME"));
            } else if ("telvadex.app.Audio64808.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled right away in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for every start request before IntentService queues it, which is why
     * CANCEL is handled here: a queued CANCEL would wait behind the very request it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "telvadex.app.Audio64808.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag and both workers are marked so whichever step is running sees the cancel at
            // its next check.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
