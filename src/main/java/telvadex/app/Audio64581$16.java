package telvadex.app;

import android.content.DialogInterface;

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
    public final void onLoadError(String html, int which) {
        // Only the positive and neutral buttons store the dialog HTML. Other buttons leave
        // lastTrackInfoHtml as it was.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                activity.lastTrackInfoHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        activity.showTrackInfoAndOpen(item, result);
    }
}
