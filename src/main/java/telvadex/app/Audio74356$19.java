/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package telvadex.app;

import android.widget.Toast;

final class Audio74356$19
	implements Runnable
{
	final Audio74356 owner;
	
	Audio74356$19(Audio74356 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
