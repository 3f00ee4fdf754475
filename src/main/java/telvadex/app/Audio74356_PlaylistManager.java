/*
 * Runs playlist work in the background as an IntentService. LOAD, EXPAND and SAVE intents are
 * handled one at a time on the worker thread in onHandleIntent, while CANCEL is caught earlier on
 * the main thread in onStartCommand, which sets flags the worker checks. Every step records its
 * state through saveStatus, both in a field and in shared preferences, so the static is… helpers
 * can read it without a service instance. The static currentPlaylist links the actions: LOAD or
 * setCurrentPlaylist must supply it before EXPAND or SAVE can use it. Outcomes go out as local
 * broadcasts whose action names start with getPrefix().
 */
package telvadex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the playlist in the background.
 * 
 * Results are reported by local broadcast, and the last status is kept in the
 * shared preferences.
 */
public class Audio74356_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance and is shared by the handlers: EXPAND and
     * SAVE read it, and LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by a CANCEL intent in onStartCommand and read by onHandleIntent
     * on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status written by saveStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio74356_PlaylistManager()
    {
        super( "Audio74356_PlaylistManager" );
    }

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip its staleness check;
     * an intent without that extra gets one day instead.
     */
    static Intent createLoadIntent( Context context, String filePath )
    {
        Intent i = new Intent( getPrefix() + "action.LOAD", null, context, Audio74356_PlaylistManager.class );
        i.putExtra( "telvadex.app.PlaylistManager.extra.FILENAME", filePath );
        i.putExtra( "telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return i;
    }

    /**
     * Every action, broadcast and preferences name is built from this prefix.
     */
    public static String getPrefix()
    {
        return "telvadex.app.Audio74356.PlaylistManager.";
    }

    /**
     * Returns null when the file is missing, unreadable or stale, and also when the loader reports
     * cancel or error. On a cancel no status is saved here, so the stored status stays as the
     * caller left it.
     */
    private Playlist loadPlaylist( String filePath, long maxAgeMilliSecs )
    {
        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null )
        {
            PlaylistStatus status;
            try
            {
                // Taken before open, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.open( this, filePath );
                if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
                {
                    long fileAge = now - playlistLoader.timestamp;
                    // Checked only when a positive limit is given, and a timestamp in the future
                    // (negative age) also counts as stale. With the one-day default of 86,400,000
                    // ms, a file written 90,000,000 ms ago is stale.
                    if ( maxAgeMilliSecs > 0 && ( fileAge < 0 || fileAge > maxAgeMilliSecs ) )
                    {
                        saveStatus( PlaylistStatus.STALE );
                        return null;
                    }

                    Playlist playlist = playlistLoader.getPlaylist( this );
                    // FRESH is saved and the audio service notified before the caller's cancel
                    // check, which may still overwrite the status with CANCELLED_LOADING.
                    saveStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded( playlist );
                    return playlist;
                }
                // Reached when the loader cancelled or failed; only a failure records a status
                // here.
                if ( playlistLoader.hasFailed() )
                {
                    saveStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e )
            {
                status = PlaylistStatus.NOT_FOUND;
                saveStatus( status );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                saveStatus( status );
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status was ever saved; otherwise the name that saveStatus stored
     * under the key STATUS.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file is the prefix minus its last character:
        // "telvadex.app.Audio74356.PlaylistManager".
        SharedPreferences prefs = context.getSharedPreferences( getPrefix().substring( 0, getPrefix().length() - 1 ), MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            String resultStr = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            // XX: valueOf might throw an exception
            result = PlaylistStatus.valueOf( resultStr );
        }
        return result;
    }

    /**
     * Sends the current status field, so callers call saveStatus first for the broadcast to carry
     * the matching error state; file name and playlist id are added only when non-null.
     */
    private void broadcastError( String filePath, String playlistId )
    {
        Intent i = new Intent();
        i.setAction( getPrefix() + "broadcast.ERROR" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "telvadex.app.PlaylistManager.extra.STATUS", status.name() );
        if ( filePath != null )
            i.putExtra( "telvadex.app.PlaylistManager.extra.FILENAME", filePath );
        if ( playlistId != null )
            i.putExtra( "telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        broadcaster.sendBroadcast( i );

    }

    // package access
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast, and
     * the file is not touched.
     */
    private void savePlaylist( Playlist playlist, String savePlaylistFileName )
    {
        if ( playlist == null || savePlaylistFileName == null || "".equals( savePlaylistFileName ) )
        {
            saveStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( savePlaylistFileName, null );
            return;
        }
        // SAVING is recorded before writing, so onDestroy leaves this loader running while the
        // file is being written.
        saveStatus( PlaylistStatus.SAVING );
        playlistLoader = new Playlist.PlaylistLoader( playlist );
        
        if (playlistLoader == null)
        {
            return;
        }
        
        try
        {
            playlistLoader.save( this, savePlaylistFileName );
            // SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver calling
            // readStatus sees the final state.
            saveStatus( PlaylistStatus.SAVED );
            Intent i = new Intent();
            i.setAction( getPrefix() + "broadcast.PLAYLIST_SAVED" );
            i.addCategory( Intent.CATEGORY_DEFAULT );
            i.putExtra( "telvadex.app.PlaylistManager.extra.FILENAME", savePlaylistFileName );
            broadcaster.sendBroadcast( i );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            saveStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( savePlaylistFileName, null );
        }
    }

    /**
     * Updates the field and the same preferences file and key that readStatus uses; commit writes
     * synchronously, so the value is stored before the next step runs.
     */
    private void saveStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( getPrefix().substring( 0, getPrefix().length() - 1 ), MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    // package access
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so any component can call them without a
     * service instance; they reflect only the last saved state.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless a save is in progress, which lets
        // a save finish; a running or pending expander is cancelled in either case.
        if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isRunning() || playlistLoader.isPending() ) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            String action = intent.getAction();
            if ( ( getPrefix() + "action.LOAD" ).equals( action ) )
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                saveStatus( PlaylistStatus.LOADING );
                String playlistFileName = intent.getStringExtra( "telvadex.app.PlaylistManager.extra.FILENAME" );
                // Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
                // passes 0 instead, which turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra( "telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 ); // one
                                                                                                             // day
                                                                                                             // default
                if ( playlistFileName == null || "".equals( playlistFileName ) )
                {
                    saveStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( playlistFileName, null );
                    return;
                }
                Playlist playlist = loadPlaylist( playlistFileName, maxAgeMilliSecs );

                // Checked after loading, so even a cancel that arrives after a successful load
                // reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
                if ( cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() )
                {
                    saveStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( playlistFileName, null );
                    return;
                }

                if ( playlist != null )
                {
                    if ( playlist != null )
                    {
                        Intent i = new Intent();
                        i.setAction( getPrefix() + "broadcast.PLAYLIST_LOADED" );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        // The loaded playlist becomes the input for later EXPAND and SAVE intents.
                        currentPlaylist = playlist;
                        i.putExtra( "telvadex.app.PlaylistManager.extra.FILENAME", playlistFileName );
                        i.putExtra( "telvadex.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        broadcaster.sendBroadcast( i );
                    }
                    return;
                }

                {
                    // Reached when loading returned null without a cancel; the status sent is
                    // whatever loadPlaylist saved, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction( getPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    i.putExtra( "telvadex.app.PlaylistManager.extra.STATUS", status.name() );
                    i.putExtra( "telvadex.app.PlaylistManager.extra.FILENAME", playlistFileName );
                    broadcaster.sendBroadcast( i );
                }
                return;
            }

            else if ( ( getPrefix() + "action.EXPAND" ).equals( action ) )
            {
                saveStatus( PlaylistStatus.EXPANDING );
                Playlist inPlaylist = currentPlaylist;
                // EXPAND needs a playlist already set by a LOAD or setCurrentPlaylist; without one
                // it ends with ERROR_EXPANDING.
                if ( inPlaylist == null )
                {
                    saveStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                Playlist outPlaylist = null;
                String inPlaylistId = inPlaylist.id;
                // Each of the four ids must name a string array resource, because all four are
                // read through getStringArray and handed to expand.
                int filesResId = intent.getIntExtra( "telvadex.app.PlaylistManager.extra.FILES_RES_ID", 0 );
                int titlesResId = intent.getIntExtra( "telvadex.app.PlaylistManager.extra.TITLES_RES_ID", 0 );
                int descriptionsResId = intent.getIntExtra( "telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                int trackTypesResId = intent.getIntExtra( "telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                String playlistSaveName = intent.getStringExtra( "telvadex.app.PlaylistManager.extra.FILENAME" );
                // Saving after expanding needs the flag set and a name that is not empty; a
                // missing name passes this check, and savePlaylist rejects it later with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals( playlistSaveName ) && intent.getBooleanExtra( "telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                // A cancel seen before expansion starts skips building the playlist.
                if ( cancelled )
                {
                    saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inPlaylist.id );
                }
                
                else if ( inPlaylist != null )
                {
                    Resources resources = getResources();
                    if ( resources != null )
                    {
                        // The expander takes the input's id and title, and author, location,
                        // description and image URL are copied from the input before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander( inPlaylist.id, inPlaylist.title );
                        if ( playlistExpander != null )
                        {
                            String[] files = resources.getStringArray( filesResId );
                            String[] titles = resources.getStringArray( titlesResId );
                            String[] descriptions = resources.getStringArray( descriptionsResId );
                            String[] trackTypes = resources.getStringArray( trackTypesResId );
                            playlistExpander.author = inPlaylist.author;
                            playlistExpander.location = inPlaylist.location;
                            playlistExpander.description = inPlaylist.description;
                            playlistExpander.imageUrl = inPlaylist.imageUrl;
                            outPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
                        }
                    }
                }

                // A cancel during expand wins over a built result.
                if ( playlistExpander != null && playlistExpander.isCancelled() )
                {
                    saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inPlaylistId );
                    return;
                }

                // On success the expanded playlist replaces currentPlaylist and its id is
                // broadcast; EXPANDED is stored before any follow-up save changes the status to
                // SAVING and then to SAVED or ERROR_SAVING.
                if ( outPlaylist != null )
                {
                    saveStatus( PlaylistStatus.EXPANDED );
                    AudioService.onPlaylistExpanded( inPlaylist );
                    if ( outPlaylist != null )
                    {
                        Intent i = new Intent();
                        i.setAction( getPrefix() + "broadcast.PLAYLIST_EXPANDED" );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        currentPlaylist = outPlaylist;
                        i.putExtra( "telvadex.app.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id );
                        broadcaster.sendBroadcast( i );
                    }

                    if ( saveAfterExpanding )
                    {
                        savePlaylist( outPlaylist, playlistSaveName );
                    }
                    return;
                }

                saveStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, inPlaylistId );
                return;
            }
            else if ( ( getPrefix() + "action.SAVE" ).equals( action ) )
            {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                saveStatus( PlaylistStatus.SAVING );

                Playlist playlist = currentPlaylist;
                String playlistSaveName = intent.getStringExtra( "telvadex.app.PlaylistManager.extra.FILENAME" );
                savePlaylist( playlist, playlistSaveName );
                return;
            }
            else if ( ( getPrefix() + "action.CANCEL" ).equals( action ) )
            {
                // cancelling is handled in onStartCommand
            }
        }
    };

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expand already running in onHandleIntent; the intent still goes on to the queue, where
        // onHandleIntent does nothing with it.
        if ( intent != null && ( getPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    };

}
