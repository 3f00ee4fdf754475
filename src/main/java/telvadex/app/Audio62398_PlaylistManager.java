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

/** Manages the loading, expanding and saving of playlists. */
public class Audio62398_PlaylistManager extends IntentService {
	/** The intent action prefix. */
	private static final String actionPrefix = "telvadex.app.Audio62398.PlaylistManager.";

    /** The intent action to load a playlist. */
	private static final String actionLoad = actionPrefix + "action.LOAD";

    /** The intent action to save a playlist. */
	private static final String actionSave = actionPrefix + "action.SAVE";

    /** The intent action to expand a playlist. */
	private static final String actionExpand =
		actionPrefix + "action.EXPAND";

    /** The intent action to cancel loading or expanding of a playlist. */
	private static final String actionCancel =
		actionPrefix + "action.CANCEL";

    /** The intent actions for playlist broadcasts. */

	private static final String broadcastError = actionPrefix +
		"broadcast.ERROR";

    private static final String broadcastLoaded = actionPrefix +
		"broadcast.PLAYLIST_LOADED";

    private static final String broadcastNotLoaded = actionPrefix +
		"broadcast.PLAYLIST_NOT_LOADED";

    private static final String broadcastSaved = actionPrefix +
		"broadcast.PLAYLIST_SAVED";

    private static final String broadcastExpanded = actionPrefix +
		"broadcast.PLAYLIST_EXPANDED";

    /** The prefix of the intent extra parameters. */
	private static final String extraPrefix = "telvadex.app.PlaylistManager.extra.";

	/** The name of the playlist file to load or save. */
	private static final String extraFilename = extraPrefix + "FILENAME";

    /** The playlist ID sent with broadcasts. */
	private static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";

    /** The current status sent with broadcasts. */
	private static final String extraStatus = extraPrefix + "STATUS";

    /** A boolean field indicating whether to save an expanded playlist (optional). */
	private static final String extraSaveAfterExpanding = extraPrefix +
		"SAVE_AFTER_EXPANDING";

    /** Set only when loading a playlist.
     * The maximum age in milliseconds allowed for the loaded
     * playlist file. Zero or less disables the age check. */
	private static final String extraMaxAgeSinceLastLoad = extraPrefix +
		"MAX_AGE_MILLISECS";

    /** Set only when expanding a playlist.
     * The resource ID of a string array of track files. */
	private static final String extraFilesResId = extraPrefix +
		"FILES_RES_ID";

    /** Set only when expanding a playlist.
     * The resource ID of a string array of track titles. */
	private static final String extraTitlesResId = extraPrefix +
		"TITLES_RES_ID";

    /** Set only when expanding a playlist.
     * The resource ID of a string array of track descriptions. */
	private static final String extraDescriptionsResId =
		extraPrefix + "DESCRIPTIONS_RES_ID";

    /** Set only when expanding a playlist.
     * The resource ID of a string array of track types. */
	private static final String extraTrackTypesResId =
		extraPrefix + "TRACK_TYPES_RES_ID";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value persisted by setStatus; the static readers use the preferences, not this
	 * field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance. Load and expand replace it on
	 * success; save and expand read it.
	 */
	private static Playlist lastPlaylist;
	
	// These shared preferences maintain the current status
	// of this service.
	private static final String statusSharedPrefsKey =
		"telvadex.app.Audio62398.PlaylistManager";

	private static final String sharedPrefsStatusKey = "STATUS";

    public Audio62398_PlaylistManager() {
        super("Audio62398_PlaylistManager");
    }
    
    /** Returns true while a playlist is being loaded or expanded. */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts because an expand may be followed by a save of the result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING;
    }


	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(statusSharedPrefsKey, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(sharedPrefsStatusKey)) {
				String value = prefs.getString(sharedPrefsStatusKey,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);	
			}
		}
		return status;
	}

    
    /** Returns true while a playlist is being expanded. */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service that always skips the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of zero disables the age check.
        Intent intent = new Intent(
        	Audio62398_PlaylistManager.actionLoad, null, context,
        	Audio62398_PlaylistManager.class);
    	intent.putExtra(extraFilename, filename);
    	intent.putExtra(extraMaxAgeSinceLastLoad, 0L);
		return intent;
    }
	static void setCurrentPlaylist(Playlist playlist) {
		Audio62398_PlaylistManager.lastPlaylist = playlist;
	}

    
    /** Returns the last used playlist, if any. */
    static Playlist getCurrentPlaylist() {
    	return Audio62398_PlaylistManager.lastPlaylist;
    }

	/** Loads a playlist from the specified file.
	 * If maxAge is greater than zero and the file is older than
	 * maxAge milliseconds (or dated in the future), the status is
	 * set to stale and no playlist is returned. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward its age.
				long current = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel no status is set here and null is returned, so the caller's status
				// stays; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the playlist file.
					long age = current - loader.timestamp;
					// Example: maxAge 86400000 and timestamp 7200000 ms before current give age
					// 7200000, so the file loads. A future date gives a negative age and is stale.
					if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is not cancelled then.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending())) {
			// Cancel.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (expander != null &&
        	(expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
		super.onDestroy();
	}
    @Override
    protected void onHandleIntent(Intent intent) {
        // The service can be restarted with a null intent.
        if (intent == null) return;
        final String action = intent.getAction();
        if (Audio62398_PlaylistManager.actionLoad.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(extraFilename);
        	// Without the extra a one-day limit applies; createLoadIntent always sends zero
        	// instead.
        	final long maxAge = intent.getLongExtra(extraMaxAgeSinceLastLoad,
        			DateUtils.DAY_IN_MILLIS);
        	Playlist playlist = null;
        	// A null or empty filename is reported as ERROR_LOADING without trying to load.
        	if (filename != null && !"".equals(filename)) {
        		playlist = loadPlaylist(filename, maxAge);
        	} else {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	// Checked after loading finishes, so a playlist loaded before the cancel arrived is
        	// dropped and lastPlaylist stays unchanged.
        	if (cancelled ||
        		loader != null && loader.isCancelled() ||
        		expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
    		if (playlist != null) {
    			if (playlist != null) {
        			Intent broadcastIntent = new Intent();
        	        broadcastIntent.setAction(broadcastLoaded);
        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        // lastPlaylist is replaced only by a successful, uncancelled load.
        	        Audio62398_PlaylistManager.lastPlaylist = playlist;
        	        broadcastIntent.putExtra(extraFilename, filename);
        			broadcastIntent.putExtra(extraPlaylistId,
        					playlist.id);
        			broadcaster.sendBroadcast(broadcastIntent);
    			}
    			return;
			} else {
				// Tell receivers that no playlist was loaded.
    			Intent broadcastIntent = new Intent();
    	        broadcastIntent.setAction(
    	        	broadcastNotLoaded);
    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
    			// ERROR_LOADING.
    			broadcastIntent.putExtra(extraStatus,
    				status.name());
   				broadcastIntent.putExtra(extraFilename, filename);
    			broadcaster.sendBroadcast(
    				broadcastIntent);
    			return;
			}
    	} else if (Audio62398_PlaylistManager.actionExpand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
    		String parentId = null;
    		// Expanding needs a previously loaded playlist; without one the error broadcast
    		// carries no ID.
    		Playlist parent = Audio62398_PlaylistManager.lastPlaylist;
    		if (parent != null) {
    			parentId = parent.id;
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
			// Each ID must name a string array, since all four are passed to getStringArray.
			int filesResId = intent.getIntExtra(
				extraFilesResId, 0);
			int titlesResId = intent.getIntExtra(
				extraTitlesResId, 0);
			int descriptionsResId = intent.getIntExtra(
				extraDescriptionsResId, 0);
			int trackTypesResId = intent.getIntExtra(
				extraTrackTypesResId, 0);
			String filename = intent.getStringExtra(extraFilename);
			boolean saveAfterLoading = false;
			// A null filename gets through here, but savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename) &&
				intent.getBooleanExtra(
				extraSaveAfterExpanding, false)) {
				saveAfterLoading = true;
			}
			Playlist playlist = null;
			if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, parent.id);
			} else if (parent != null) {
				Resources resources =
					getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(parent.id, parent.title);
					if (expander != null) {
						String trackFiles[] = resources.getStringArray(
							filesResId);
						String trackTitles[] = resources.getStringArray(
							titlesResId);
						String trackDescriptions[] =
							resources.getStringArray(descriptionsResId);
						String trackTypes[] =
							resources.getStringArray(trackTypesResId);
						// The expander starts from the parent's arrays; the resource arrays are
						// then passed to expand.
						expander.files =
							parent.trackFiles;
						expander.titles =
							parent.trackTitles;
						expander.descriptions =
							parent.trackDescriptions;
						expander.types =
							parent.trackTypes;
						playlist = expander.expand(
							trackFiles, trackTitles,
							trackDescriptions, trackTypes).
							build();
					}
				}
			}
			
        	// Cancellation during expansion wins over any playlist that was built.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, parentId);
        		return;
        	}
        	
    		if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the audio service that the playlist has
    			// been expanded.
    			AudioService.onPlaylistExpanded(parent);
    			if (playlist != null) {
	    			Intent broadcastIntent = new Intent();
	    	        broadcastIntent.setAction(
	    	        	broadcastExpanded);
	    	        broadcastIntent.addCategory(
	    	        	Intent.CATEGORY_DEFAULT);
	    	        // The expanded playlist replaces the parent, so a later save writes the
	    	        // expanded one.
	    	        Audio62398_PlaylistManager.lastPlaylist = playlist;
	    			broadcastIntent.putExtra(extraPlaylistId,
	    				playlist.id);
	    			broadcaster.sendBroadcast(
	    				broadcastIntent);
    			}
				// Runs after the expanded broadcast, so the status then moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterLoading) {
					savePlaylist(playlist, filename);
				}
			} else {
				// Report that no playlist was expanded.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, parentId);
			}
			return;
    	} else if (Audio62398_PlaylistManager.actionSave.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(extraFilename);
        	// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        	savePlaylist(Audio62398_PlaylistManager.lastPlaylist, filename);
        	return;
        } else if (Audio62398_PlaylistManager.actionCancel.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        	return;
		}
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so it can stop work onHandleIntent is
			// already doing. The cancel intent is still queued and ignored there.
			if (Audio62398_PlaylistManager.actionCancel.equals(action)) {
				// Never cleared in this instance, so later loads with a filename handled by it
				// report CANCELLED_LOADING.
				cancelled = true;
				// Try to cancel everything.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		        if (expander != null) {
		        	expander.cancel();
		        }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Always carries the current status; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename,
		String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			broadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraStatus, status.name());
		if (filename != null) {
				broadcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
				broadcastIntent.putExtra(extraPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);				
	}

	/** Saves the specified playlist to the specified file and
	 * broadcasts the outcome.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
						
			// Reinitialize the loader for saving purposes.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
				return;
			}
			// Notify receivers that the playlist has been saved.
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(
	        	broadcastSaved);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(extraFilename, filename);
			broadcaster.sendBroadcast(
				broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(statusSharedPrefsKey, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(sharedPrefsStatusKey, status.name());
				editor.commit();
			}
		}
	}
	public static String getActionPrefix() {
		return actionPrefix;
	}


}
