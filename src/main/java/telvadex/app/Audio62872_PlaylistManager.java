/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by LOAD, EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static readStatus, isLoading, isSaving and
 * isExpanding checks can see progress from any context. Results go out as local broadcasts that
 * carry the filename, the playlist id or the status name. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is acted on in onStartCommand on the main thread, where it flags
 * the running loader or expander.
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

public class Audio62872_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance, which stops once its queue is empty; other
	 * classes read and replace it through the static accessors.
	 */
	private static Playlist currentPlaylist;

	static Intent loadIntent(Context context, String filename) {

		Intent intent = new Intent("telvadex.app.Audio62872.PlaylistManager.action.LOAD", null, context, Audio62872_PlaylistManager.class);

		intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is; an
		// intent built without this extra gets one day instead.
		intent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	public static String getActionPrefix() {

		return "telvadex.app.Audio62872.PlaylistManager.";
	}

	public Audio62872_PlaylistManager() {

		super("Audio62872_PlaylistManager");
	}

	/**
	 * Returns the opened playlist only when it is fresh, otherwise null with the reason left in
	 * status: NOT_FOUND, ERROR_LOADING, STALE, or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		loader = new Playlist.PlaylistLoader();

		if (loader == null) return null;

		Playlist playlist = null;

		long modified;

		try {

			// Holds the current time at first and becomes the playlist's age once the saved
			// timestamp is subtracted below.
			modified = System.currentTimeMillis();

			loader.open(this, filename);

			// A cancel leaves the status unchanged, so it stays LOADING and the caller reports that;
			// a failure sets ERROR_LOADING.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;

			// With the one-day default of 86,400,000 ms, a file saved 2 hours ago gives 7,200,000
			// and is fresh, one saved 25 hours ago gives 90,000,000 and is STALE, and a timestamp
			// ahead of the clock gives a negative age and is also STALE.
			modified -= loader.timestamp;

			// With a positive maximum age, a playlist saved too long ago (or in the future) is stale.
			if (maxAgeMillisecs <= 0 || (modified >= 0 && modified <= maxAgeMillisecs)) {

				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before the caller sets currentPlaylist and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

			} else setStatus(PlaylistStatus.STALE);

		} catch (FileNotFoundException e) {

			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when none is stored; setStatus
	 * writes name() values, which valueOf maps back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("telvadex.app.Audio62872.PlaylistManager", MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {

			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sends the status field as it is at call time, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent intent = new Intent();

		intent.setAction("telvadex.app.Audio62872.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) intent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlistID);

		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A missing playlist or a null or empty filename fails straight to ERROR_SAVING; otherwise
	 * success broadcasts PLAYLIST_SAVED with the filename and an IOException ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// Kept in the loader field so onStartCommand and onDestroy can reach the save in
			// progress.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) return;

			try {

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field and commits synchronously, so a readStatus call made right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = getSharedPreferences("telvadex.app.Audio62872.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here, and isSaving below counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so the write is not marked cancelled; in any
		// other state a pending or running loader is cancelled, and a pending or running expander
		// is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		String action = intent.getAction();

		if ("telvadex.app.Audio62872.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
			// Without this extra, playlists older than one day are treated as stale.
			long maxAgeMillisecs = intent.getLongExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {

				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);

				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A CANCEL that arrived during the load takes precedence over any result, including a
			// loaded playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);

			} else {

				if (playlist != null) {

					if (playlist != null) {

						Intent broadcast = new Intent();

						broadcast.setAction("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

				} else {

					Intent broadcast = new Intent();

					// Reached on NOT_FOUND, STALE or ERROR_LOADING; the status extra tells
					// receivers which.
					broadcast.setAction("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			}

		} else if ("telvadex.app.Audio62872.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;

			if (playlist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);

				return;
			}

			Playlist basePlaylist = playlist;
			String playlistID = playlist.id;
			// Each array id defaults to 0 when missing, and Resources.getStringArray throws for an
			// id that does not exist, so the caller must supply all four.
			int filesArrayId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsArrayId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesArrayId = intent.getIntExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
			// A null filename still enables saving when the flag is set; savePlaylist then reports
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
				broadcastError(null, playlist.id);
					
				playlist = null;
					
			} else {
				
				if (playlist != null) {

					Resources resources = getResources();
					Playlist expandedPlaylist = null;

					if (resources != null) {

						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;

						// The expander is seeded with the current playlist's id, title,
						// description, image, author and category, and takes its tracks from the
						// four resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {
							
							files = resources.getStringArray(filesArrayId);
							titles = resources.getStringArray(titlesArrayId);
							descriptions = resources.getStringArray(descriptionsArrayId);
							trackTypes = resources.getStringArray(trackTypesArrayId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					playlist = expandedPlaylist;
				}
			}

			// A cancel during the expand discards the result, and currentPlaylist keeps the
			// unexpanded playlist.
			if (expander != null && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistID);
	
			} else {
				
				if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the unexpanded basePlaylist, while currentPlaylist and
					// the broadcast get the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);

					if (playlist != null) {

						Intent broadcast = new Intent();

						broadcast.setAction("telvadex.app.Audio62872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Saving runs in the same request, after the EXPANDED broadcast, and moves the
					// status on to SAVED or ERROR_SAVING.
					if (save) savePlaylist(playlist, filename);
					
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistID);
				}
			}

		} else if ("telvadex.app.Audio62872.PlaylistManager.action.SAVE".equals(action)) {

			// SAVING is set before currentPlaylist is read; a null playlist or filename makes
			// savePlaylist switch it to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);

		} else if ("telvadex.app.Audio62872.PlaylistManager.action.CANCEL".equals(action)) {

			// Nothing to do here, cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the running loader or expander at once instead of waiting behind the current request.
		if (intent != null && "telvadex.app.Audio62872.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();

			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
