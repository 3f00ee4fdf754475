package telvadex.app;

import android.widget.Toast;

final class Audio65226$19
	implements Runnable
{
	final Audio65226 this$0;
	
	Audio65226$19 (Audio65226 audio65226)
	{
		this$0 = audio65226;
	}

	@Override
	public final void run ()
	{
		// Dialog 3 is removed before the toast. A duration of 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
