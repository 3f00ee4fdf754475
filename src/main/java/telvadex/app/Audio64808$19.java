/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package telvadex.app;

import android.widget.Toast;

final class Audio64808$19 implements Runnable
{
	final Audio64808 outer;

	Audio64808$19(final Audio64808 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
