/*
 * An IntentService that loads, expands and saves a single playlist, handling one queued intent at
 * a time on its worker thread and reporting each outcome as a local broadcast. Static helpers
 * build intents and read the progress status, which setStatus writes to shared preferences so
 * other components can query it. A successful load or expand stores its result in the static
 * currentPlaylist, and later EXPAND and SAVE requests take that as their input, so a load must
 * come first. Cancel requests are caught in onStartCommand on the main thread and set volatile
 * flags that the worker checks after each long step.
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

import telvadex.app.Playlist.PlaylistExpander;
import telvadex.app.Playlist.PlaylistLoader;

public class Audio65226_PlaylistManager extends IntentService
{
	/**
	 * Every broadcast action below starts with this prefix, which getActionPrefix exposes; extras
	 * use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "telvadex.app.Audio65226.PlaylistManager.";
	private static final String EXTRA_PREFIX = "telvadex.app.PlaylistManager.";

	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR        = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS           = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME         = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default freshness limit, 24*3600*1000 = 86,400,000 ms, used when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final int MAX_AGE_MILLISECS = 24 * 3600 * 1000;  // 24 hours

	private static final String PREFS_NAME = "telvadex.app.Audio65226.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; broadcastLoaded and broadcastExpanded assign it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio65226_PlaylistManager() 
	{
		super("Audio65226_PlaylistManager");
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Set before any intent is handled, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
	 * so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio65226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(Audio65226_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	/**
	 * Keeps the in-memory status and persists its enum name with commit, which writes
	 * synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
	        {
	        	editor.putString(KEY_STATUS, newStatus.name());
	        	editor.commit();
	        }
		}
	}	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise maps the stored name back to the
	 * enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				String playlistStatusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
			}
		}
		
		return playlistStatus;
	}
	
	/**
	 * Also true for EXPANDING, so an expansion counts as part of loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	/**
	 * EXPANDING also counts as saving, since an EXPAND request can end by saving its result.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	/**
	 * Sends the current status with the failure so receivers can tell a cancellation from an
	 * error, which is why callers set the status first; file name and id are added only when
	 * known.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
    	if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
	}	

	static Playlist getCurrentPlaylist()
	{
		return Audio65226_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio65226_PlaylistManager.currentPlaylist = playlist;
	}	

    @Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING) // always complete the save process
		{
			if (loader != null) 
			{
				if (loader.isRunning() || loader.isPending()) 
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is asked to cancel whatever the status is.
		if (expander != null) 
		{
			if (expander.isPending() || expander.isRunning()) 
				expander.cancel();
		}
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// Status stays LOADING during the read; loadPlaylist replaces it with FRESH, STALE,
			// NOT_FOUND or ERROR_LOADING unless the open is cancelled.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to 24 hours; a value of 0 or less turns the age check
			// off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			if (fileName != null && !"".equals(fileName))
			{
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Any of the three cancel signals wins over the result, even when a playlist was
				// read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
				{
    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    		broadcastError(fileName, null);
    	    		
					return;
				}

				// A null result here means not found, stale or failed; the NOT_LOADED broadcast
				// carries the status loadPlaylist set, so receivers see which.
				if (playlist != null) 
				{
					// broadcastLoaded also makes this playlist the current one, the input for
					// later EXPAND and SAVE.
					this.broadcastLoaded(playlist, fileName);
				}
				else
				{
					this.broadcastNotLoaded(fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		}		
		
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion starts from whatever the last load or expand stored; with none, the
			// request ends in ERROR_EXPANDING with no id.
			final Playlist basePlaylist = Audio65226_PlaylistManager.getCurrentPlaylist();
			final String playlistId = basePlaylist == null? null : basePlaylist.id;
			Playlist expandedPlaylist = null;

			if (basePlaylist != null)
			{
	    		// Each extra names a string-array resource; the four arrays are read together and
	    		// passed to expand in this order.
	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saving needs a non-empty name; a null name still yields true here when the flag
	    		// is set, and savePlaylist then reports ERROR_SAVING.
	    		final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
	    		
	    		// A cancel received before expansion starts skips the work.
	    		if (cancelled) 
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, basePlaylist.id);
	    		}
	    		else if (basePlaylist != null)
				{
	        		final Resources resources = getResources();
	        		if (resources != null)
	        		{
	        			// Stored in the field before expanding so a cancel from onStartCommand or
	        			// onDestroy can reach it while expand runs.
	        			this.expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
	        			if (this.expander != null)
	        			{
	            			final String[] files = resources.getStringArray(filesResId);
	            			final String[] titles = resources.getStringArray(titlesResId);
	            			final String[] descriptions = resources.getStringArray(descriptionsResId);
	            			final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
			        		// Carries the base playlist's metadata over to the expander before
			        		// building.
			        		expander.author = basePlaylist.author;
			        		expander.category = basePlaylist.category;
			        		expander.language = basePlaylist.language;
			        		expander.imageUrl = basePlaylist.imageUrl;
			        		
			        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        			}
	        		}
				}
				
	    		// A cancel during expand discards the result and returns before any save.
	    		if (this.expander != null && this.expander.isCancelled()) 
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, basePlaylist.id);
	    			
	    			return;
	    		}

				if (expandedPlaylist != null)
				{
		    		setStatus(PlaylistStatus.EXPANDED);
		    		// AudioService is given the base playlist, while the broadcast below publishes
		    		// the expanded one and makes it current.
		    		AudioService.onPlaylistExpanded(basePlaylist);
		    		
		    		this.broadcastExpanded(expandedPlaylist);
		    		
		    		// The save reports through its own SAVED or error broadcast.
		    		if (saveAfterExpanding) 
		    		{
		    			savePlaylist(expandedPlaylist, fileName);
		    			return;
		    		}
				}
				else
				{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
				}
			}
			else
			{
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
			}
		}
		
		// Saves whatever playlist is current; with none, or with a null or empty name,
		// savePlaylist reports ERROR_SAVING.
		if (ACTION_SAVE.equals(action))
		{
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	final Playlist basePlaylist = Audio65226_PlaylistManager.getCurrentPlaylist();
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		
    		savePlaylist(basePlaylist, fileName);
		}
		
		if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand()
		}
	}
	
    /**
     * Reads the file through a new loader kept in the field so a cancel can reach it, and returns
     * the playlist only when it opened, was not cancelled and is fresh enough; failures and
     * staleness leave their reason in status and return null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	
        this.loader = new PlaylistLoader();
        
        if (loader != null)
        {
	        try
	        {
	        	// Time is taken before opening, so a slow read does not add to the measured age.
	        	final long now = System.currentTimeMillis();
	        	
				loader.open(this, fileName);

				if (loader.isCancelled() || loader.hasFailed())
				{
					// A cancelled open returns null without changing status; the caller turns it
					// into CANCELLED_LOADING.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				else
				{
					// Example: timestamp 10,000 and now 100,000 give age 90,000 ms, fresh under
					// the 86,400,000 default; a timestamp later than now gives a negative age and
					// is treated as stale.
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) // clock adjusted to past or too old 
					{
			    		setStatus(PlaylistStatus.STALE);
			    		
						return null; // don't return stale playlists
					}
					else
					{
						// FRESH is set only after getPlaylist returns, and AudioService is told
						// before the caller broadcasts.
						playlist = loader.getPlaylist(this);
			    		
			    		setStatus(PlaylistStatus.FRESH);
			    		
			    		AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
	        catch (FileNotFoundException e)
	        {
	    		// NOT_FOUND is kept apart from other I/O errors so receivers can tell a missing
	    		// file.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        
        return playlist;
    }
        

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect at once instead of waiting behind the running request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// The loader is cancelled by setting its state directly, the expander through
				// cancel().
				if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel(); 
				
				stopSelf();
			}
		}

	    // Still passed to the superclass, so the CANCEL intent is also queued, and onHandleIntent
	    // then does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * Wraps the playlist in a new loader to write it; SAVING is set again because the expand path
	 * calls this while status is EXPANDED, and onDestroy does not cancel the loader while saving.
	 */
	private void savePlaylist(Playlist basePlaylist, String fileName)
	{
		if (basePlaylist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(basePlaylist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
    	    		
    	    		// SAVED is set only after save returns without an IOException.
    	    		setStatus(PlaylistStatus.SAVED);

    	    		this.broadcastSaved(fileName);
        		}
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		    		
    	    		// the following lines will be executed if an error was thrown
    	    		setStatus(PlaylistStatus.ERROR_SAVING);
    	    		broadcastError(fileName, null);
				}
			}
		}
		else
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
		}
	}	
	
	// send "intent" with an action. Action broadcasted by intent is found by "context"
	private void broadcastLoaded(Playlist playlist, String fileName)
	{
		// A null playlist sends nothing and leaves the current playlist unchanged.
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Stored before sending so a receiver reacting to the broadcast finds it through
			// getCurrentPlaylist.
			Audio65226_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);        		
		}
	}

	private void broadcastNotLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that explains the failure, such as STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	
	
	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The expanded playlist replaces the base one as current, so a later SAVE writes the
			// expanded version.
			Audio65226_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);        		
		}
	}	

	private void broadcastSaved(String playlistFileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);        		
	}
	
}
