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
 * PlaylistManager is an IntentService that can asynchronously handle the
 * loading/expanding/saving of a Playlist off of the UI thread. Operations are
 * initiated by sending an Intent to this service. Clients of this service can
 * query the current status and the current playlist.
 */
public class Audio62401_PlaylistManager extends IntentService {
	/** Names the worker thread of this service */
	public Audio62401_PlaylistManager() {
		// IntentService runs every queued intent one at a time on this single worker thread, so
		// load, expand and save never overlap with each other.
		super("Audio62401_PlaylistManager");
	} // ctor

	/**
	 * Creates an intent to load a playlist from a file
	 * 
	 * @param context
	 *            is the activity or application that calls startService or is
	 *            calling this method to create an intent
	 * @param filename
	 *            is the name of the playlist file
	 * @return the intent, ready to be passed to startService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit intent that targets this class, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio62401_PlaylistManager.class);
		intent
				.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent falls back to DateUtils.DAY_IN_MILLIS (86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent()

	/** The activity action to expand a playlist */
	private static final String ACTION_EXPAND = "telvadex.app.Audio62401.PlaylistManager.action.EXPAND";
	/** The activity action to load a playlist from a file */
	private static final String ACTION_LOAD = "telvadex.app.Audio62401.PlaylistManager.action.LOAD";
	/** The activity action to save a playlist to a file */
	private static final String ACTION_SAVE = "telvadex.app.Audio62401.PlaylistManager.action.SAVE";
	/** The activity action to cancel the current load/expand operation */
	private static final String ACTION_CANCEL = "telvadex.app.Audio62401.PlaylistManager.action.CANCEL";
	
	/** The name of the broadcast to be sent when an operation fails or is cancelled */
	private static final String BROADCAST_ERROR = "telvadex.app.Audio62401.PlaylistManager.broadcast.ERROR";
	/** The name of the broadcast to be sent when a playlist is expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** The name of the broadcast to be sent when a playlist is loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** The name of the broadcast to be sent when a playlist cannot be loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** The name of the broadcast to be sent when a playlist is saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "telvadex.app.Audio62401.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Gets the string that prefixes the actions and broadcasts of this service.
	 * 
	 * @return the string
	 */
	public static String getBroadcastNamePrefix() {
		// Matches the ACTION_ and BROADCAST_ names. The EXTRA_ names start with
		// "telvadex.app.PlaylistManager." instead, so this prefix does not match them.
		return "telvadex.app.Audio62401.PlaylistManager.";
	} // getBroadcastNamePrefix()

	/** Extra to hold the file name of a playlist */
	private static final String EXTRA_FILENAME = "telvadex.app.PlaylistManager.extra.FILENAME";

	/** Extra to hold the maximum age, in milliseconds, for a cached playlist */
	private static final String EXTRA_MAX_AGE_MILLISECS = "telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** 
	 * Extras that reference the string array resources used to expand a
	 * loaded playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "telvadex.app.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Like EXTRA_FILES_RES_ID, these default to 0 when the intent does not carry them.
	 */
	private static final String EXTRA_TITLES_RES_ID = "telvadex.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** 
	 * Extra that holds the resource ID of the string array describing the
	 * track types in the playlist being expanded.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** 
	 * An activity sends ACTION_EXPAND with this option to tell the manager
	 * that it should save the playlist after expanding it. 
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra to hold the status name in broadcasts */
	private static final String EXTRA_STATUS = "telvadex.app.PlaylistManager.extra.STATUS";

	/** Extra to hold the playlist's identifier in broadcasts */
	private static final String EXTRA_PLAYLIST_ID = "telvadex.app.PlaylistManager.extra.PLAYLIST_ID";

	/** Name of this service's shared preferences */
	private static final String PREFS_NAME = "telvadex.app.Audio62401.PlaylistManager";
	
	/** Map key for this service's shared preferences */
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Gets the current status saved in shared preferences.
	 * 
	 * @param context is the context from which to get shared preferences
	 * @return the saved status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returned when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a constant name.
		// setStatus only ever writes name() values.
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	} // getStatus(ContextWrapper)

	/**
	 * Saves the status in shared preferences.
	 * 
	 * @param status is the enum value to save
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcastError reports this status even if the preferences
		// cannot be written.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit() writes synchronously, so getStatus called from another thread sees the
				// new value once this returns.
				editor.commit();
			}
		} // status was saved in the Editor
	} // setStatus(PlaylistStatus)

	/**
	 * Gets a Boolean flag saying whether this service is expanding a playlist.
	 * 
	 * If the status (as saved preferences) is EXPANDING then this service is
	 * busy expanding a playlist.
	 * 
	 * @param context is the context from which to get shared preferences
	 * 
	 * @return true if this service is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the saved preferences rather than the instance field, so it works without a
		// service instance. The saved value outlives the service, so it names the last status set,
		// not necessarily work still running.
		return PlaylistStatus.EXPANDING == getStatus(context);
	} // isExpanding(ContextWrapper)

	/**
	 * Gets a Boolean flag saying whether this service is saving or expanding a
	 * playlist.
	 * 
	 * If the status (as saved preferences) is SAVING or EXPANDING then this
	 * service is saving or expanding a playlist.
	 * 
	 * @param context is the context from which to get shared preferences
	 * 
	 * @return true if this service is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	} // isSavingOrExpanding(ContextWrapper)

	/**
	 * Gets a Boolean flag saying whether this service is loading or expanding a
	 * playlist.
	 * 
	 * If the status (as saved preferences) is LOADING or EXPANDING then this
	 * service is loading or expanding a playlist.
	 * 
	 * @param context is the context from which to get shared preferences
	 * 
	 * @return true if this service is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	} // isLoadingOrExpanding(ContextWrapper)

	/** The current status of this instance */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist()
	
	/** 
	 * The playlist that is currently loaded.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // setCurrentPlaylist(Playlist)

	/** 
	 * Flag saying whether a Cancel action was submitted. In any operation, the
	 * code should regularly check the flag and, if set, cancel the operation at
	 * the next opportunity. 
	 */
	private volatile boolean cancelled = false;
	
	/** 
	 * The object that loads a playlist from a file or saves a playlist to a
	 * file.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	
	/** 
	 * The object that expands a playlist loaded into memory.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/** 
	 * A broadcast manager so the service can send broadcasts. 
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** 
	 * Called from the Android runtime when this service is created. 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers registered within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	} // onCreate()
	
	/** 
	 * Called from the Android runtime when this service is about to be
	 * destroyed. The job of the method is to stop any work that's in progress.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	} // onDestroy()

	/**
	 * Broadcasts an error. The error can be the result of several different
	 * problems, each corresponding to a different status value. The process is:
	 * <ol>
	 * <li>Create the generic error intent.</li>
	 * <li>Put the current status into the intent.</li>
	 * <li>If the filename is not null it is appended to the intent.</li>
	 * <li>If the identifier is not null it is appended to the intent.</li>
	 * <li>Broadcast the intent.</li>
	 * </ol>
	 * 
	 * @param filename
	 *            the name of the playlist file involved
	 * @param identifier
	 *            is the playlist's identifier
	 */
	private void broadcastError(final String filename, final String identifier) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the instance field, so callers call setStatus first to report the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (identifier != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, identifier);
		}
		broadcastManager.sendBroadcast(intent);
	} // broadcastError(String, String)

	/**
	 * Loads or expands a playlist in a new thread, off of the UI thread, or
	 * saves the present playlist. Does the following:
	 * <ol>
	 * <li>Determine which activity is being requested.</li>
	 * <li>Do the requested activity:</li>
	 * <ol type="a">
	 * <li>Get into the right state.</li>
	 * <li>Check the state.</li>
	 * <li>Do the work.</li>
	 * <li>Check the state some more.</li>
	 * <li>Update the status and notify any dependent object.</li>
	 * </ol>
	 * </ol>
	 * 
	 * @param intent
	 *            describes the operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			// Gather information about the Intent
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before anything else, so getStatus reports LOADING for the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				
				// Get some information about the desired playlist
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Should be the maximum age of a cached playlist
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				
				// The playlist's name must be present
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} // filename is null
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Check whether it was cancelled
				if (cancelled ||
					(fileLoader != null && fileLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					// CANCEL arrives through onStartCommand while this thread works. Checking the
					// flags after loading keeps a cancelled load from replacing currentPlaylist,
					// even if a playlist came back.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} // it was cancelled
				
				// It was loaded if playlist is not null
				if (playlist != null) {
					// The status stays as loadPlaylist left it (FRESH) on success.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} // loaded
				// Not loaded - error message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a concurrent setCurrentPlaylist does not
				// change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				// There must be a playlist to expand
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} // playlist is null
				/*
				 * In case the thread gets cancelled save this playlist's
				 * identifier...
				 */
				final String playlistIdentifier = playlist.id;
				// All four array IDs have to be supplied. 0 is not a valid resource ID, and
				// getStringArray throws Resources.NotFoundException for it.
				final int itemFilesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int itemTitlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int itemDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the "" test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Make sure it hasn't been cancelled
				Playlist expandedPlaylist = null;
				// A cancel that arrives before expansion starts skips the work, and
				// expandedPlaylist stays null.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander per intent, kept in the field so onStartCommand and
							// onDestroy can cancel the current one.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = 
										resources.getStringArray(itemFilesResId);
								final String[] titles =
										resources.getStringArray(itemTitlesResId);
								final String[] descriptions =
										resources.getStringArray(itemDescriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// Copy other data
								playlistExpander.description = playlist.description;
								playlistExpander.location = playlist.location;
								playlistExpander.author = playlist.author;
								playlistExpander.notes = playlist.notes;
								// Expand the playlist
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}
				// Expansion can be cancelled while it runs; its result is then discarded and
				// currentPlaylist is kept.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdentifier);
					return;
				}
				if (expandedPlaylist != null) {
					// EXPANDED is saved before AudioService and the receivers are told.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers see the expanded playlist through
						// getCurrentPlaylist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its own
						// broadcast.
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdentifier);
				} // not cancelled
				return;
			} else if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none is loaded, this ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Not used; CANCEL is handled in onStartCommand(Intent, int, int).
			} // which action #3
		} // intent is not null
	} // onHandleIntent(Intent)

	/**
	 * Tries to load a playlist from a file.
	 * 
	 * @param filename is the name of the file to read
	 * 
	 * @param maxAgeMillisecs is the maximum accepted age of the file's playlist; 0 or less accepts any age
	 * 
	 * @return an initialized Playlist instance or <b>null</b> if it could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL handled in onStartCommand can mark it cancelled.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				fileLoader.open(this,
						filename);
				// Check whether it's been cancelled or failed
				if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
					// Example: saved at 1,000,000 and now 1,090,000 gives an age of 90,000 ms,
					// which is fresh under a one-day limit of 86,400,000 ms. A negative age (saved
					// time after now) counts as stale.
					long age = now - fileLoader.timestamp;
					// A limit of 0 or less disables the freshness check.
					if (maxAgeMillisecs > 0L) {
						if (age < 0L || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						} // if it's stale
					} // checking for freshness
					playlist = fileLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} // not cancelled
				if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch has to come before the IOException catch because
				// FileNotFoundException is its subclass. The other order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	} // loadPlaylist(String, long)

	/** 
	 * Cancels whatever the service is doing at the moment.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives. The worker handles intents one after
		// another, so a CANCEL seen only in onHandleIntent would wait until the current work
		// ended.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service, so its onDestroy cancels any expander still running.
				stopSelf();
			} 
		} // intent is not null
		// The superclass still queues the intent, including CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand(Intent, int, int)

	/**
	 * Writes a playlist out to a named file.
	 * 
	 * @param playlist is the playlist to write out
	 * 
	 * @param filename is the name of the file to which to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error report below.
					return;
				} catch (IOException ioe) {
					// A failed write falls through to the error report.
					ioe.printStackTrace();
				}
			} else {
				return;
			} // fileLoader is not null
		} // filename is okay
		// Reached on bad arguments or a failed write; both report ERROR_SAVING with the filename.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist(Playlist, String)
	
}
