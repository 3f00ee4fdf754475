/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3, every other
 * field blank; unlike the loaded path, it prepares the dialog before the fields are set.
 */
package telvadex.app;

final class Audio64815$18 implements Runnable {

  final Audio64815 audio;
  final AudioItem item;


  Audio64815$18(Audio64815 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
