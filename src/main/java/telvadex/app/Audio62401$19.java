/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package telvadex.app;

import android.widget.Toast;

final class Audio62401$19
  implements Runnable
{
  final Audio62401 owner;
  
  Audio62401$19(Audio62401 owner)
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
