/*
 * Runs once track info has loaded for one item: it closes dialog 3, fills the owner's track-info
 * fields from the item and the loaded info, refreshes the views and shows dialog 2.
 */
package telvadex.app;

final class Audio62401$17
  implements TrackInfoListener
{
  final Audio62401 owner;
  final AudioItem item;
  
  Audio62401$17(Audio62401 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with the artist, album and year fields left blank.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.stopTitleBlink();
    owner.showDialog(2);
  }
}
