/*
 * Closes dialog 3 and tells the user, with a long toast, that track info could not be fetched.
 */
package telvadex.app;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio62872 audio;

    TrackInfoErrorRunnable(Audio62872 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
