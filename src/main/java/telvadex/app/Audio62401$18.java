/*
 * Fallback that opens dialog 2 for one item without any loaded info, using only its title and
 * description; the blink is stopped before the fields are filled.
 */
package telvadex.app;

final class Audio62401$18
  implements Runnable
{
  final Audio62401 owner;
  final AudioItem item;
  
  Audio62401$18(Audio62401 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.stopTitleBlink();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
