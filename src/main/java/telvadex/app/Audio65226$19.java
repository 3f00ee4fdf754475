/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package telvadex.app;

import android.widget.Toast;

final class Audio65226$19
	implements Runnable
{
	final Audio65226 owner;
	
	Audio65226$19 (Audio65226 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
