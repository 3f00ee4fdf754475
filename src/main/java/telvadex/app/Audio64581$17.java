/*
 * Callback for finished track info loading: it closes dialog 3, fills the activity's track info
 * fields from the result and the item, then opens dialog 2.
 */
package telvadex.app;

final class Audio64581$17 implements TrackInfoListener {
    final Audio64581 activity;
    final AudioItem item;

    Audio64581$17(Audio64581 audio64581, AudioItem audioItem) {
        this.activity = audio64581;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {

            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;

        } else {

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;

        // Prepared only after the fields are set and the views updated.
        activity.prepareTrackInfoDialog();

        activity.showDialog(2);
    }
}
