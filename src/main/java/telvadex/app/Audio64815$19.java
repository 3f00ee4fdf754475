/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package telvadex.app;

import android.widget.Toast;

final class Audio64815$19 implements Runnable {

  final Audio64815 audio;


  Audio64815$19(Audio64815 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
