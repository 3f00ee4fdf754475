/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package telvadex.app;

import android.widget.Toast;

final class Audio64581$19 implements Runnable {
    final Audio64581 activity;

    Audio64581$19(Audio64581 audio64581) {
        this.activity = audio64581;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
