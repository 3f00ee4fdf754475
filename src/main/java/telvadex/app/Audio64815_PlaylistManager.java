package telvadex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a {@link Playlist}
 */

public class Audio64815_PlaylistManager extends IntentService
{
	/**
	 * Also names the worker thread, because the constructor passes it to IntentService.
	 */
	private static final String LOG_TAG = "Audio64815_PlaylistManager";

	/**
	 * Prefix of the actions handled and broadcast by this service.
	 */
	private static final String ACTION_PREFIX = "telvadex.app.Audio64815.PlaylistManager.";
	
	/**
	 * Name of the preferences file holding the last saved status.
	 */
	private static final String PREFERENCES = "telvadex.app.Audio64815.PlaylistManager";
	
	
	/**
	 * Request actions handled by this service.
	 */
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	
	/**
	 * Notification actions.
	 * 
	 * These are set as the 'action' field of broadcast intents to receivers.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	
	/**
	 * Intent extras.
	 */
	private static final String EXTRA_FILENAME =
		"telvadex.app.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS =
		"telvadex.app.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
		"telvadex.app.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
		"telvadex.app.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		"telvadex.app.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Preference keys.
	 */
	private static final String KEY_STATUS = "STATUS";
		
	
	/**
	 * The current overall playlist. As of now, this gets set by 1) loading a playlist, or 
	 * 2) expanding an existing playlist.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Used for saving state within the service. State changes on starting certain actions, 
	 * or on completing or cancelling those actions.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flags whether this service has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Does the work of actually loading the playlist data.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Does the work of actually expanding the playlist data. This is really an expander/
	 * builder.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate, so every broadcast in this class depends on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	
	public Audio64815_PlaylistManager()
	{
		super(LOG_TAG);
	}
	
	/**
	 * Builds an explicit intent for this service. Max age 0 skips the age check in loadPlaylist,
	 * because that check only runs for a positive max age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio64815_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		
		// Set max age to 0 so that no matter the age of the playlist, it'll always get loaded.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Loads playlist data this manager's loader's filename, within some maximum age.
	 * 
	 * @catches FileNotFoundException If the playlist file can't be found.
	 * @catches IOException If the playlist file can't be read.
	 * 
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return result;
		
		try
		{
			long startTimestamp = System.currentTimeMillis();
			loader.open(this, filename);
			
			// A cancelled loader returns null without changing status, so the status stays LOADING
			// unless onHandleIntent overwrites it; a failed one sets ERROR_LOADING.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			
			// Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which
			// is fresh under the one-day default. A negative age means the file is dated after the
			// load began; it is treated as stale too.
			long age = startTimestamp - loader.timestamp;
			
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			// The playlist is built only after the age check passes, so a stale file never becomes
			// the result.
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException e)
		{
			// Returns null, so onHandleIntent reports PLAYLIST_NOT_LOADED with this status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Returns this service's last saved status, or {@link PlaylistStatus#UNKNOWN} if no status
	 * has ever been saved.
	 *  
	 * @return The last saved status.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// Reads the persisted value rather than the field, so it works without a service instance.
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name; setStatus only ever writes name().
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}

		return result;
	}
	
	
	/**
	 * The current status name lets receivers tell which step failed. A null filename or playlist
	 * id is left out of the intent.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Static, so it is shared by every instance and by callers outside the service.
	 */
	static void setCurrentPlaylist (Playlist currentPlaylist)
	{
		Audio64815_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, fails before the status becomes SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field, so onDestroy and a cancel request act on this saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast that playlist has been saved.
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * Updates the field first, then persists it. commit writes synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so an in-progress value stays until the next
	 * setStatus call.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	/**
	 * Get the service set up.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Forcefully cancel current work if stopping this service before work is done.
	 */
	@Override
	public void onDestroy()
	{
		// Don't forcefully cancel if in the process of saving.
		if (status != PlaylistStatus.SAVING)
		{
			// Loader cancellation is skipped while saving; the expander is cancelled regardless.
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override protected void onHandleIntent (Intent intent)
	{
		// IntentService runs this on its worker thread, one intent at a time.
		if (intent != null)
		{
			Playlist playlist;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// The one-day default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to a max age of one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation wins even if a playlist was built; the current playlist is then
				// left unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander
					!= null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Notify that loading from file is complete.
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before broadcasting, so receivers that call
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader was
					// busy.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				playlist = null;
				
				Playlist curPlaylist = getCurrentPlaylist();
				
				if (curPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = curPlaylist.id;
				
		        int filesResourceId, titlesResourceId, descriptionsResourceId;
		        int trackTypesResourceId;
		        boolean saveAfter = false;
		        String filename;

		        // All four array ids must be sent. A missing one stays 0, and getStringArray
		        // rejects 0 with Resources.NotFoundException.
		        filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        
		        titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        
		        descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        
		        trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        
		        filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename passes this test. If saving is requested, savePlaylist then sets
		        // ERROR_SAVING.
		        if (!"".equals(filename))
		        	saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        
		        if (cancelled)
		        {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, curPlaylist.id);
		        }
		        
		        // Expand playlist with data from strings in res/strings.xml.
				else if (curPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(curPlaylist.id,
							curPlaylist.location);
						if (expander != null)
						{
							String[] file_strings = resources.getStringArray(filesResourceId);
							String[] title_strings = resources.getStringArray(titlesResourceId);
							String[] description_strings = resources.getStringArray(
								descriptionsResourceId);
							String[] track_types = resources.getStringArray(trackTypesResourceId);
							
							// Carry the current playlist's details over to the expander.
							expander.title = curPlaylist.title;
							expander.author = curPlaylist.author;
							expander.description = curPlaylist.description;
							expander.version = curPlaylist.version;
							
							playlist = expander.expand(file_strings, title_strings,
								description_strings, track_types).build();
						}
					}
				}
		        
		        // The cancel check runs after build, so a cancelled expansion discards its result.
		        if (expander != null && expander.isCancelled())
		        {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
					return;
		        }
		        else
		        {
		        	if (playlist != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		AudioService.onPlaylistExpanded(curPlaylist);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// is sent.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs on the same worker thread, so the status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(playlist, filename);
						}
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
		        	}
		        }
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if there is none, the result is
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Handles cancel requests right away instead of queueing them behind the current work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Written here on the main thread and read by the worker thread, which is why the flag
			// and the work fields are volatile.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent still goes to super and is queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
