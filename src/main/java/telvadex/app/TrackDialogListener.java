package telvadex.app;

final class TrackDialogListener implements DialogHost.DialogListener {
    final Audio62872 audio;
    final AudioItem item;

    TrackDialogListener(Audio62872 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Codes ERROR_BAD_PAGE and ERROR_NOT_LOADED both record the URL as the last bad one. Every
        // other code is ignored.
        switch (code) {
            case DialogHost.ERROR_BAD_PAGE:
            case DialogHost.ERROR_NOT_LOADED:
                this.audio.lastBadHtml = url;
            default:
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 myInfo) {
        this.audio.showTrackInfo(this.item, myInfo);
    }
}
