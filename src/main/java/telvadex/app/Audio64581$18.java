/*
 * Opens the track info dialog for an item with no looked-up details: dialog 3 is removed, the
 * title and description come from the item, every other field is emptied, and dialog 2 is shown.
 */
package telvadex.app;

final class Audio64581$18 implements Runnable {
    final Audio64581 activity;
    final AudioItem item;

    Audio64581$18(Audio64581 audio64581, AudioItem audioItem) {
        this.activity = audio64581;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled.
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
