/*
 * Runs playlist jobs as an IntentService, which handles LOAD, EXPAND and SAVE intents one at a
 * time on a worker thread and reports each outcome through local broadcasts. Each step's progress
 * goes through setStatus into shared preferences, so other components can poll it with readStatus
 * and its helpers without holding the service. The static currentPlaylist links the jobs: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE need an earlier
 * LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it sets
 * flags that the worker checks after loading or expanding.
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

public class Audio74897_PlaylistManager extends IntentService {

	public Audio74897_PlaylistManager() {
		super("Audio74897_PlaylistManager");
	}
	
	/**
	 * Preferences file shared by setStatus and readStatus; the key "STATUS" holds a PlaylistStatus
	 * constant name.
	 */
	private static final String sharedPreferencesName = "telvadex.app.Audio74897.PlaylistManager";

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the loader that savePlaylist created, so it is not
		// marked cancelled and the save is not interrupted.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("telvadex.app.Audio74897.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns
			// off the age check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation overrides any result, including a loaded playlist, and is reported as
			// an error with status CANCELLED_LOADING.
			if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent
								.setAction("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers can fetch it through
						// getCurrentPlaylist.
						Audio74897_PlaylistManager.currentPlaylist = playlist;
						playlistLoadedIntent
								.putExtra(
										"telvadex.app.PlaylistManager.extra.FILENAME",
										filename);
						playlistLoadedIntent
								.putExtra(
										"telvadex.app.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						this.broadcastManager
								.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// The STATUS extra carries whatever loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(
							"telvadex.app.PlaylistManager.extra.STATUS",
							this.status.name());
					playlistNotLoadedIntent.putExtra(
							"telvadex.app.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager
							.sendBroadcast(playlistNotLoadedIntent);
				}
			}

		} else if ("telvadex.app.Audio74897.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand = Audio74897_PlaylistManager.currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = playlistToExpand.id;
			// Callers must supply all four array ids; a missing extra gives 0, which is not a
			// resource id that getStringArray can resolve.
			final int filesResId = intent
					.getIntExtra(
							"telvadex.app.PlaylistManager.extra.FILES_RES_ID",
							0);
			final int titlesResId = intent
					.getIntExtra(
							"telvadex.app.PlaylistManager.extra.TITLES_RES_ID",
							0);
			final int descriptionsResId = intent
					.getIntExtra(
							"telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			final int trackTypesResId = intent
					.getIntExtra(
							"telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			final String filename = intent
					.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test; savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent
							.getBooleanExtra(
									"telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

			Playlist expandedPlaylist = null;

			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				expandedPlaylist = null;
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the id and title only; the remaining metadata is
					// copied onto it below before expand runs over the four resource arrays.
					this.expander = new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.title);
					if (this.expander != null) {
						final String[] files = resources
								.getStringArray(filesResId);
						final String[] titles = resources
								.getStringArray(titlesResId);
						final String[] descriptions = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						Playlist.PlaylistExpander expander = this.expander;
						expander.description = playlistToExpand.description;
						expander.category = playlistToExpand.category;
						expander.author = playlistToExpand.author;
						expander.language = playlistToExpand.language;
						expandedPlaylist = expander
								.expand(files, titles,
										descriptions, trackTypes).build();
					}
				}
			}

			// An expander cancelled from onStartCommand during expand wins over any built result.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion; currentPlaylist
				// is replaced with the expanded one just below.
				AudioService
						.onPlaylistExpanded(playlistToExpand);
				if (expandedPlaylist != null) {
					final Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent
							.setAction("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio74897_PlaylistManager.currentPlaylist = expandedPlaylist;
					playlistExpandedIntent
							.putExtra(
									"telvadex.app.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// Saving happens after PLAYLIST_EXPANDED is sent, so receivers see that broadcast
				// before PLAYLIST_SAVED or a save error.
				if (saveAfterExpanding) {
					this.savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if ("telvadex.app.Audio74897.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent
					.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING inside
			// savePlaylist.
			this.savePlaylist(Audio74897_PlaylistManager.currentPlaylist, filename);
		} else if ("telvadex.app.Audio74897.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Taken before open, so time spent reading the file does not count toward the
				// playlist's age.
				final long currentTimeMillisecs = System
						.currentTimeMillis();
				this.loader.open(this,
						filename);

				// A cancelled load that has not failed returns null with status still LOADING;
				// onHandleIntent's cancellation check then reports it.
				if (this.loader.isCancelled()
						|| this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: now 100000, timestamp 40000 gives age 60000, well under the one-day
				// default, so the playlist is FRESH; a timestamp later than now gives a negative
				// age and counts as STALE, and maxAgeMillisecs of 0 skips the test entirely.
				final long playlistAge = currentTimeMillisecs
						- this.loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			String statusName = sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * These helpers read preferences rather than the status field, so they work from any component
	 * with a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates both the in-memory field, used by broadcastError, and preferences; commit writes
	 * synchronously, so pollers see the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				sharedPreferencesName, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always sent; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("telvadex.app.Audio74897.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("telvadex.app.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			errorIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (id != null) {
			errorIntent.putExtra(
					"telvadex.app.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Reuses the loader field for writing, which is why onDestroy checks for SAVING before
	 * cancelling it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again here because the EXPAND path calls this method while the status is EXPANDED.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this,
					filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction("telvadex.app.Audio74897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(
					"telvadex.app.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Max age 0 means loadPlaylist accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				"telvadex.app.Audio74897.PlaylistManager.action.LOAD", null,
				ctx, Audio74897_PlaylistManager.class);
		intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio74897_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
	 * expander that is busy on the worker thread; the CANCEL intent is still passed to super and
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "telvadex.app.Audio74897.PlaylistManager.action.CANCEL".equals(intent
						.getAction())) {
			// Nothing here clears this flag, so any later intent handled by this same instance
			// also finds it set.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Common prefix of the action strings this class uses.
	 */
	public static String getActionPrefix() {
		return "telvadex.app.Audio74897.PlaylistManager.";
	}

	/**
	 * Volatile because the main thread writes these in onStartCommand and onDestroy while the
	 * worker thread reads them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared by every job and by the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

}
