/*
 * Fills the track-info fields from loaded track details and shows dialog 2 after removing dialog
 * 3. Title and description come from the item, and artist, album and year come from trackinfo.
 * When trackinfo is null, they are set to empty strings.
 */
package telvadex.app;

final class Audio64815$17 implements TrackInfoListener {

  final Audio64815 audio;
  final AudioItem item;


  Audio64815$17(Audio64815 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo) {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    if(trackinfo != null) {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else{
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
