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
public class Audio62582_PlaylistManager extends IntentService {
	/**
	 * The prefix for all action constants. Actions for this class begin with
	 * this prefix.
	 */
	private static final String PLAYLIST_MANAGER = "telvadex.app.Audio62582.PlaylistManager.";

	/**
	 * The action when we want to load a playlist
	 */
	private static final String ACTION_LOAD = PLAYLIST_MANAGER + "action.LOAD";

	/**
	 * The filename of the playlist.
	 */
	private static final String EXTRA_FILENAME = "telvadex.app.PlaylistManager.extra.FILENAME";

	/**
	 * The action when we want to expand a playlist
	 */
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER
			+ "action.EXPAND";

	/**
	 * The resource ID of the array that contains the names of the files to be
	 * expanded.
	 */
	private static final String EXTRA_FILES_RES_ID = "telvadex.app.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource ID of the array that contains the titles of the files to be
	 * expanded.
	 */
	private static final String EXTRA_TITLES_RES_ID = "telvadex.app.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The resource ID of the array that contains the descriptions of the files
	 * to be expanded.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource ID of the array that contains the track types of the files
	 * to be expanded.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether the playlist should be saved after it is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The action when we want to save a playlist
	 */
	private static final String ACTION_SAVE = PLAYLIST_MANAGER + "action.SAVE";

	/**
	 * The action when we want to cancel any task
	 */
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER
			+ "action.CANCEL";

	/**
	 * An extra containing the maximum age in milliseconds of the playlist to
	 * be loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The name of the {@link PlaylistStatus} of the last operation.
	 */
	private static final String EXTRA_STATUS = "telvadex.app.PlaylistManager.extra.STATUS";

	/**
	 * The ID of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "telvadex.app.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The prefix for all broadcast actions.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST = PLAYLIST_MANAGER
			+ "broadcast.";

	/**
	 * Broadcast action when the playlist is loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST
			+ "PLAYLIST_LOADED";

	/**
	 * Broadcast action when the playlist is not loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action when the playlist is saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST
			+ "PLAYLIST_SAVED";

	/**
	 * Broadcast action when the playlist is expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST
			+ "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action when the playlist encounters an error.
	 */
	private static final String ACTION_ERROR = PLAYLIST_MANAGER_BROADCAST
			+ "ERROR";

	/**
	 * The volatile playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The volatile playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The playlist status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Cancel indicator
	 */
	private volatile boolean cancelled;

	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Get the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so every instance of this service and every caller in the app share it.
		// onHandleIntent replaces it after a successful load or expansion.
		return currentPlaylist;
	}

	/**
	 * Set the current playlist
	 * @param playlist
	 *            the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Broadcaster for local broadcasts.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio62582_PlaylistManager() {
		// IntentService uses this name for its worker thread, where onHandleIntent handles one
		// intent at a time.
		super(Audio62582_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Get whether the playlist is being expanded.
	 * 
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio62582_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the playlist is currently being loaded or expanded.
	 * 
	 * @return true if the playlist is currently being loaded or expanded.
	 * @see #isSavingOrExpanding
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading, so callers waiting for a load also wait while an
		// expansion runs.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the playlist is currently being saved or expanded.
	 * 
	 * @return true if the playlist is currently being saved or expanded.
	 * @see #isLoading
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create a loading intent for the specified file
	 * 
	 * @param context
	 *            the context
	 * @param filename
	 *            the filename to be loaded
	 * @return the intent containing information about the loading operation.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist. A load intent without this extra
		// would be limited to one day by onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio62582_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the prefix of the actions
	 * @return the prefix of the actions
	 */
	public static String getActionPrefix() {
		// The broadcast actions start with the same prefix, so a receiver can match all of this
		// service's actions and broadcasts by it.
		return PLAYLIST_MANAGER;
	}

	/**
	 * Get the status of the playlist from the last operation.
	 * 
	 * @param context
	 *            the context for accessing its settings.
	 * @return the status of the last operation on the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Status is read from shared preferences, not the status field, so it can be queried
		// without a running service instance and it survives process restarts.
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"telvadex.app.Audio62582.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// The stored string must be the name of a PlaylistStatus constant. valueOf throws
				// IllegalArgumentException for any other value.
				storedStatus = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}

	/**
	 * Save the specified status in the shared preferences
	 * @param aStatus
	 *            the status
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// The field is used by broadcastError and onDestroy. The preference copy is used by
		// getStatus.
		status = aStatus;

		SharedPreferences preferences = getSharedPreferences(
				"telvadex.app.Audio62582.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Load the specified media file.
	 * 
	 * @param aFilename
	 *            the filename of the playlist to be loaded
	 * @param maxAgeMs
	 *            the maximum age (0 means not applicable). If the file is older
	 *            than this age, return null.
	 * @return the loaded media file, or null if an error occurred.
	 */
	private Playlist loadPlaylist(String aFilename, long maxAgeMs) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();

				loader.open(this, aFilename);

				// Age is measured from before the load, so time spent loading does not count.
				// Example: with maxAgeMs 86,400,000 (one day) and a file timestamped two days
				// before start, age is 172,800,000, so the result is STALE and null. A timestamp
				// later than start gives a negative age, which is also STALE unless maxAgeMs is 0
				// or less.
				long age = start - loader.timestamp;
				// If the loader was cancelled, the status stays as the caller set it (LOADING) and
				// null is returned; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if ((maxAgeMs <= 0L) || ((age >= 0L) && (age <= maxAgeMs))) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFound) {
				// A missing file gets its own status, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Save the current playlist to the specified file.
	 * 
	 * @param aCurrentPlaylist
	 *            the playlist to be saved
	 * @param filename
	 *            the filename of the playlist to be saved
	 */
	private void savePlaylist(Playlist aCurrentPlaylist, String filename) {
		// No playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (aCurrentPlaylist != null
				&& (filename != null) && !"".equals(filename)) {
			// Save the playlist now
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aCurrentPlaylist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error path below, which every other outcome reaches.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// If we got here, there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcast the specified error status
	 * @param filename
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra comes from the status field, so callers must call setStatus before
		// this.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create broadcast instance now
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while the worker may still be inside onHandleIntent. The volatile
	 * loader, expander and status fields make the worker's latest values visible here.
	 */
	@Override
	public void onDestroy() {
		// We only cancel if we are not saving
		if (status == PlaylistStatus.SAVING) {
		} else if (loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status, including SAVING.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * In this method, decide what you want to do for the specified intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) { // should always be true
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Handle the loading request
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Without the extra the limit defaults to one day. createLoadIntent always sets 0,
				// which turns the limit off.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist aPlaylist = loadPlaylist(filename, maxAgeMs);

					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was loaded.
					if (cancelled
							|| ((loader != null) && loader.isCancelled() || ((expander != null) && expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (aPlaylist != null) {
						if (aPlaylist != null) {
							// Notify the broadcaster
							Intent outIntent = new Intent();
							outIntent
									.setAction(ACTION_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = aPlaylist;
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID,
									aPlaylist.id);
							broadcaster.sendBroadcast(outIntent);
						}
					} else {
						Intent outIntent = new Intent();
						outIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(outIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Handle the expand request
				Playlist aCurrentPlaylist = currentPlaylist;
				if (aCurrentPlaylist != null) {
					// Get the ID of the playlist for error-handling
					// purposes
					String aPlaylistId = aCurrentPlaylist.id;

					// @formatter:off
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each resource ID defaults to 0 when its extra is missing. getStringArray
					// below throws Resources.NotFoundException for an ID that names no array.
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// @formatter:on
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the extra set to true and a non-empty filename.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist aPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								aCurrentPlaylist.id);
					} else {
						if (aCurrentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(
										aCurrentPlaylist.id,
										aCurrentPlaylist.title);
								if (expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// The expander gets id and title through its constructor and
									// these four fields here, all from the current playlist.
									expander.description = aCurrentPlaylist.description;
									expander.author = aCurrentPlaylist.author;
									expander.imageUrl = aCurrentPlaylist.imageUrl;
									expander.dateCreated = aCurrentPlaylist.dateCreated;

									// Expand the specified playlist.
									aPlaylist = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}

					// As in the load path, cancellation wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylistId);
					} else if (aPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(aCurrentPlaylist);

						if (aPlaylist != null) {
							// Notify the broadcaster
							Intent outIntent = new Intent();
							outIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = aPlaylist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID,
									aPlaylist.id);
							broadcaster.sendBroadcast(outIntent);
						}

						// Runs after the EXPANDED broadcast. The status then moves to SAVING and
						// ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded playlist now
							savePlaylist(aPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, aPlaylistId);
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. Setting it here first makes isSavingOrExpanding
				// true before its argument checks run.
				setStatus(PlaylistStatus.SAVING);

				// Handle the save request
				final Playlist aCurrentPlaylist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(aCurrentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent sees intents
	 * only in queue order after the current one finishes. Handling cancel here lets it interrupt a
	 * running load or expansion.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which also cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, which does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
