package telvadex.app;

final class Audio64815$16 implements DialogHost.DialogListener {

  final Audio64815 audio;
  final AudioItem item;


  Audio64815$16(Audio64815 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoadError(String str, int i) {
    // Only result codes -3 and -1 record the string. Other codes are ignored.
    if(i == -3 || i == -1) {
      audio.lastBadHtml = str;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackinfo2) {
    audio.showTrackInfo(item, trackinfo2);
  }
}
