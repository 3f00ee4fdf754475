/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time and reporting each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll
 * progress through readStatus and the isLoading, isExpanding and isSaving helpers. The loaded or
 * expanded playlist is kept in a static field, and expand and save act on whatever that field
 * holds, so a successful load or a setCurrentPlaylist call must come first. Cancel intents are
 * acted on in onStartCommand on the main thread, which flags the running loader or expander
 * directly instead of waiting behind it in the queue.
 */
package telvadex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio64581_PlaylistManager extends IntentService {

	/**
	 * Shared by the action names, the preferences name and the broadcast actions; the extras use
	 * their own prefix below.
	 */
	private static final String	ACTION_PREFIX				= "telvadex.app.Audio64581.";

	/**
	 * Preferences file holding only the "STATUS" key, written by setStatus and read by readStatus.
	 */
	private static final String					PREFS_NAME					= ACTION_PREFIX + "PlaylistManager";

	private static final String					ACTION_LOAD					= ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String					ACTION_EXPAND				= ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String					ACTION_SAVE					= ACTION_PREFIX + "PlaylistManager.action.SAVE";
	/**
	 * Package-visible so callers can build a cancel intent; its real handling happens in
	 * onStartCommand, not onHandleIntent.
	 */
	static final String							ACTION_CANCEL				= ACTION_PREFIX + "PlaylistManager.action.CANCEL";

	/**
	 * Public so receivers can match every broadcast of this service by this one prefix.
	 */
	public static final String					BROADCAST_ACTION_PREFIX		= ACTION_PREFIX + "PlaylistManager.broadcast.";
	static final String							BROADCAST_PLAYLIST_LOADED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String							BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String							BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String							BROADCAST_PLAYLIST_SAVED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String							BROADCAST_ERROR				= BROADCAST_ACTION_PREFIX + "ERROR";
	
	static final String						EXTRA_PREFIX				= "telvadex.app.PlaylistManager.extra.";
	public static final String					EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	public static final String					EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String							EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	static final String							EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	static final String							EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	static final String							EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String							EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	static final String							EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String 						EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Applies only when a load intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the staleness check off.
	 */
	private static final long					DEFAULT_MAX_AGE_MILLISECS	= 86400000;		// 24 hours in milliseconds

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; written after a successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist						currentPlaylist;

	private LocalBroadcastManager	broadcastManager;

	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus				status						= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean					cancelled;

	/**
	 * Gives the common prefix of every ACTION_* and BROADCAST_* name, for callers that match by
	 * prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * The string names the worker thread that runs onHandleIntent.
	 */
	public Audio64581_PlaylistManager() {
		super("Audio64581_PlaylistManager");
	}

	/**
	 * Receivers learn which step failed from EXTRA_STATUS, since this is called only after
	 * setStatus has stored an error or cancelled state; filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio64581_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Audio64581_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Audio64581_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Returns null if the playlist could not be loaded or is stale. */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		
		// Null comes back on cancel, failure, staleness or a missing file, each leaving a
		// different status; only a fresh playlist sets FRESH and is handed to AudioService.
		Playlist playlist = null;
		
		// Kept in the field before open so a cancel on the main thread can flag this loader while
		// it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		
		try {
			// Taken before open, so time spent reading the file does not count toward the
			// playlist's age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled open returns null without touching status, so it stays LOADING; a failed
			// one sets ERROR_LOADING.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			long dateCreatedMillis = loader.timestamp;
			// Example: max age 86400000 and a timestamp 90000000 ms ago give age 90000000, which
			// is over the limit, so STALE; a future timestamp gives a negative age and is stale
			// too; max age 0 skips the test.
			long age = currentTimeMillis - dateCreatedMillis;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// The playlist is built only after the cancel, failure and age checks pass.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}

		return playlist;
	}

	/** Saves the playlist to the given file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save the playlist under. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// The do-while(false) lets each failure break to the shared error tail below, while
		// success returns early and skips it.
		do {
			// Null playlist, null filename or empty filename end in ERROR_SAVING with an error
			// broadcast.
			if (playlist == null || filename == null || "".equals(filename))
				break;
			
			setStatus(PlaylistStatus.SAVING);
			
			// This loader wraps the given playlist for writing; onDestroy will not cancel it while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast so a receiver that reads the status sees
				// the final value.
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			
		} while (false);
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then the name is persisted with commit, which writes synchronously,
	 * so readStatus reads the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Reads the status stored in the preferences file. */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN when the preferences or the key are absent; the stored string is always a
		// constant name from setStatus, so valueOf maps it back.
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return returnedStatus;
		if (!sharedPreferences.contains("STATUS"))
			return returnedStatus;

		returnedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return returnedStatus;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
	 * both return true.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Creates an intent to be used with startService() to load the playlist from the specified file. */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component sends it to this service; max age 0 means any age loads.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio64581_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		// Obtained before any intent is handled, because every outcome path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader still reading is marked cancelled, but a running save is left alone when status
		// is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is stored before the filename is checked, so even a bad request passes
			// through LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, playlists older than 24 hours count as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loadPlaylist returns, so a cancel that arrived during open wins over
			// any result; this also replaces the LOADING left by a cancelled open.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			if (playlist != null) {

				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {

				// Reached with STALE, NOT_FOUND or ERROR_LOADING; receivers tell them apart by
				// EXTRA_STATUS.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			// A local snapshot, so a setCurrentPlaylist during expansion does not change which
			// playlist is expanded.
			final Playlist unexpandedPlaylist = currentPlaylist;
			
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}

			// Each extra must name a string-array resource; the default 0 does not resolve, and
			// getStringArray then throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Needs the flag and a filename that is not empty; a null filename still reaches
			// savePlaylist, which ends in ERROR_SAVING.
			final boolean doSave = !"".equals(saveToFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			// Each early exit breaks out to the shared cancel and null-result checks below.
			do {
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					
					break;
				}
				else if (unexpandedPlaylist == null)
					break;
				
				final Resources resources = getResources();
				if (resources == null)
					break;

				// Stored in the field before expanding so a cancel from the main thread can reach
				// it mid-run.
				expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
				if (expander == null)
					break;

				// Four parallel arrays, passed to expand in the order files, titles, descriptions,
				// track types.
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);

				// Carry over dateCreated, path, encryptionModulus, and imageUrl from the unexpanded playlist to
				// the expander.
				expander.dateCreated = unexpandedPlaylist.dateCreated;
				expander.path = unexpandedPlaylist.path;
				expander.encryptionModulus = unexpandedPlaylist.encryptionModulus;
				expander.imageUrl = unexpandedPlaylist.imageUrl;

				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

			} while (false);
			
			// Tested before the null result so an expander cancelled mid-run reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);

				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the unexpanded playlist, before currentPlaylist is replaced
            // below.
            AudioService.onPlaylistExpanded(unexpandedPlaylist);

			if (expandedPlaylist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast so receivers see the expanded playlist through
				// getCurrentPlaylist.
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// Saving follows the expanded broadcast, so status then moves from EXPANDED to SAVING
			// and then SAVED or ERROR_SAVING.
			if (doSave) {
				savePlaylist(expandedPlaylist, saveToFilename);
			}

		}
		else if (ACTION_SAVE.equals(action)) {
			
			// A null currentPlaylist makes savePlaylist store ERROR_SAVING and broadcast an error.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {

		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel flags the running
		// loader or expander at once; passing it to super still queues it, and onHandleIntent
		// ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stopping leads to onDestroy, which also cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

}
