package telvadex.app;

final class TrackDialogListener implements DialogHost.DialogListener {
    final /* synthetic */ Audio62872 audio;
    final /* synthetic */ AudioItem item;

    TrackDialogListener(Audio62872 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoadError(String url, int type) {
        // Types -3 and -1 both record the URL as the last bad one. Every other type is ignored.
        switch (type) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
            default:
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 myInfo) {
        this.audio.showTrackInfo(this.item, myInfo);
    }
}
