/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix(). Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the isLoading, isSaving and isExpanding helpers. Results go
 * out as local broadcasts carrying file name, playlist ID or status extras. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which the expand and save actions read. Cancel
 * intents are caught in onStartCommand on the main thread and flag the loader and expander that
 * the worker thread checks afterwards.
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

/**
 * Intent service class that loads, expands and saves playlists used by the
 * {@link Audio115927} activity and the background service {@link AudioService}.
 */
public class Audio115927_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "telvadex.app.Audio115927.PlaylistManager.";
	}

	static Intent createLoadIntent(Context pContext, String pFileName) {
		// Builds the intent that loads the playlist without an age limit
		Intent playlistManagerIntent =
				new Intent(getActionPrefix() + "action.LOAD", null, pContext,
						Audio115927_PlaylistManager.class);
		playlistManagerIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", pFileName);
		// Putting 0 explicitly matters: a missing extra falls back to 24 hours in onHandleIntent,
		// while 0 skips the expiry check in loadPlaylist, which applies it only to limits above 0.
		playlistManagerIntent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return playlistManagerIntent;
	}

	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expansion
	 * and read by the EXPAND and SAVE actions and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio115927_PlaylistManager() {
		super("Audio115927_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into the
	 * loader and expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Returns the playlist, or null after setting NOT_FOUND, ERROR_LOADING or STALE, or when the
	 * loader was cancelled; the caller tells these cases apart through status and its cancellation
	 * checks.
	 */
	private Playlist loadPlaylist(String pFileName, long maxAgeMillisecs) {
		storage = new Playlist.PlaylistLoader();
		// Loads the playlist file using the newly created helper
		if (storage != null) {
			try {
				// The current time is read before the file is opened, so time spent reading does
				// not count toward the playlist's age.
				long now = System.currentTimeMillis();
				storage.open(this, pFileName);
				if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.hasFailed()) return null;
				// Example: now at 10,000 ms and a stored timestamp of 4,000 ms give an age of
				// 6,000 ms, which is stale under a 5,000 ms limit; a negative age, from a
				// timestamp in the future, is stale too.
				long timeStamp = now - storage.timestamp;
				// If maximum allowed age is > 0 implements rules for expiry here
				if (maxAgeMillisecs > 0 && (timeStamp < 0 || timeStamp > maxAgeMillisecs)) {
					// Stale playlist detected
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is told about the playlist before this method returns, while
				// currentPlaylist is only set by onHandleIntent after its cancellation check.
				final Playlist playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Passes the freshly loaded playlist on
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component with a ContextWrapper can poll it;
	 * the result is UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper pWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				pWrapper.getSharedPreferences("telvadex.app.Audio115927.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status =
					PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper pWrapper) {
		PlaylistStatus status = readStatus(pWrapper);
		// EXPANDING counts as both loading and saving in these checks.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper pWrapper) {
		PlaylistStatus status = readStatus(pWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper pWrapper) {
		return readStatus(pWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * No playlist, or a null or empty file name, ends as ERROR_SAVING with an error broadcast
	 * before any storage is created.
	 */
	private void savePlaylist(Playlist pPlaylist, String pFileName) {
		boolean badPlaylistOrFileName = pPlaylist == null || pFileName == null
				|| "".equals(pFileName);
		if (badPlaylistOrFileName) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(pPlaylist);
		if (storage != null) {
			try {
				// Attempts to save it to the specified file name
				storage.save(this, pFileName);
				setStatus(PlaylistStatus.SAVED);
				// PLAYLIST_SAVED is sent only after save returns without an IOException.
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", pFileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pFileName, null);
			}
		}
	}

	static void setCurrentPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}

	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences prefs =
				getSharedPreferences("telvadex.app.Audio115927.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", pStatus.name());
				// commit writes synchronously on the calling thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is obtained here, before any intent is handled, because every
		// result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastError(String pFileName, String pStatusString) {
		Intent message = new Intent();
		message.setAction(getActionPrefix() + "broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
		if (pFileName != null)
			message.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", pFileName);
		if (pStatusString != null)
			message.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", pStatusString);
		broadcastManager.sendBroadcast(message);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a running or pending loader
		// is marked CANCELLED and a pending or running expander is cancelled, which the worker
		// thread then sees through isCancelled.
		if (status != PlaylistStatus.SAVING) if (storage != null)
			if (storage.isRunning() || storage.isPending())
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) if (expander.isPending() || expander.isRunning()) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent != null) {
			final String action = pIntent.getAction();
			// LOAD fails at once on a missing file name; otherwise it ends with an ERROR broadcast
			// for cancellation, PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName =
						pIntent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 hours, that is 86,400,000 ms.
				final long maxAgeMillisecs =
						pIntent.getLongExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24l * 60l * 60l * 1000l);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over the result, so a
					// playlist loaded just before a cancel is dropped and currentPlaylist keeps
					// its old value.
					if (cancelRequested
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							// By this point we have a playlist, then sends broadcast message!
							if (playlist != null) {
								Intent intent = new Intent();
								intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
								intent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intent);
							}
						} else {
							Intent intent = new Intent();
							intent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							intent.putExtra("telvadex.app.PlaylistManager.extra.STATUS", status.name());
							intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from the last load or expansion; with none it ends
				// in ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist extendedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of these IDs names a string array resource read below; an absent extra
					// yields 0.
					int filesRes =
							pIntent.getIntExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes =
							pIntent.getIntExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsRes =
							pIntent.getIntExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesRes =
							pIntent.getIntExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = pIntent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the flag and a file name other than the
					// empty string.
					boolean shouldSave =
							!"".equals(fileName)
									&& (pIntent.getBooleanExtra(
											"telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander =
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesRes);
								final String[] titles = resources.getStringArray(titlesRes);
								final String[] descriptions = resources.getStringArray(descsRes);
								final String[] types = resources.getStringArray(typesRes);
								// Metadata is copied from the source playlist so the expanded one
								// keeps its author, category, description and version.
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.version = playlist.version;
								extendedPlaylist =
										expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checks for a cancellation issued while expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (extendedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (extendedPlaylist != null) {
							// By this point we have a playlist, then sends broadcast message!
							Intent intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// goes out, so a receiver calling getCurrentPlaylist gets the new one.
							currentPlaylist = extendedPlaylist;
							intent.putExtra("telvadex.app.PlaylistManager.extra.PLAYLIST_ID", extendedPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Checks save after expanding flag, and if set, saves the
						// expanded playlist into filename
						if (shouldSave) savePlaylist(extendedPlaylist, fileName);
					} else {
						// Sets status to error expanding and sends broadcast message
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Sets status to error expanding and sends broadcast message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes currentPlaylist under the file name from the intent; savePlaylist
				// reports a missing playlist or name as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						pIntent.getStringExtra("telvadex.app.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		// CANCEL is caught here on the main thread because onHandleIntent runs intents in order
		// and would only reach it after the current work finished.
		if (pIntent != null
				&& (getActionPrefix() + "action.CANCEL").equals(pIntent.getAction())) {
			// Flags the cancellation and stops any running load, save or expansion
			cancelRequested = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

}
