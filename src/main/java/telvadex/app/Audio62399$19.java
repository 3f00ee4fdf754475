package telvadex.app;

import android.widget.Toast;

/** Called when an error fetching track info occurs.
	Shows a toast. */
final class Audio62399$19 implements Runnable {
	final Audio62399 activity;

	Audio62399$19(Audio62399 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as on the success paths.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
