package telvadex.app;

/**
 * Dialog listener bound to one activity and track item.
 */
final class Audio64581$16 implements DialogHost.DialogListener {
    final Audio64581 activity;
    final AudioItem item;

    Audio64581$16(Audio64581 audio64581, AudioItem audioItem) {
        this.activity = audio64581;
        this.item = audioItem;
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only codes ERROR_NOT_LOADED and ERROR_BAD_PAGE store the URL. Other codes leave
        // lastTrackInfoHtml as it was.
        switch (code) {
            case DialogHost.ERROR_NOT_LOADED:
            case DialogHost.ERROR_BAD_PAGE:
                activity.lastTrackInfoHtml = url;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        activity.showTrackInfoAndOpen(item, result);
    }
}
