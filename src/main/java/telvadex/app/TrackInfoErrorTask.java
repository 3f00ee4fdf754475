package telvadex.app;

import android.widget.Toast;

/**
 * Task class that closes the progress dialog and shows a message that the
 * track information could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {

	TrackInfoErrorTask(Audio115927 pHolder) {
		holder = pHolder;
	}

	private final Audio115927 holder;

	@Override
	public final void run() {
		// Closes dialog 3 before showing a long toast, with the holder serving as the toast's
		// context.
		holder.removeDialog(3);
		Toast.makeText(holder, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
