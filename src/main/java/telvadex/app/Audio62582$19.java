/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package telvadex.app;

import android.widget.Toast;

final class Audio62582$19 implements Runnable {
	final Audio62582 owner;

	Audio62582$19(Audio62582 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	} // run()
	
} // Audio62582$19
