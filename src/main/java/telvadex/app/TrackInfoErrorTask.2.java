package telvadex.app;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. Unlike the other handlers, it does not open dialog 2.
 */
final class TrackInfoErrorTask implements Runnable
{
    final Audio74897 owner;
    
    TrackInfoErrorTask( Audio74897 _owner )
    {
        owner = _owner;
    }
    
	@Override
	public final void run()
	{
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
