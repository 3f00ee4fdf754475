package telvadex.app;

final class Audio64815$16 implements DialogHost.DialogListener {

  final Audio64815 audio;
  final AudioItem item;


  Audio64815$16(Audio64815 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoadError(String url, int code) {
    // Only codes ERROR_BAD_PAGE and ERROR_NOT_LOADED record the URL. Other codes are ignored.
    if(code == DialogHost.ERROR_BAD_PAGE || code == DialogHost.ERROR_NOT_LOADED) {
      audio.lastBadHtml = url;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackinfo2) {
    audio.showTrackInfo(item, trackinfo2);
  }
}
