package telvadex.app;

/**
 * Fills the track info fields for one item and shows dialog 2 once lookup finishes.
 */
final class Audio62401$17
  implements TrackInfoListener
{
  final Audio62401 owner;
  final AudioItem item;
  
  Audio62401$17(Audio62401 paramAudio62401, AudioItem paramAudioItem)
  {
    owner = paramAudio62401;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (paramTrackInfo != null)
    {
      owner.trackInfoArtist = paramTrackInfo.artist;
      owner.trackInfoAlbum = paramTrackInfo.album;
      owner.trackInfoYear = paramTrackInfo.year;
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
