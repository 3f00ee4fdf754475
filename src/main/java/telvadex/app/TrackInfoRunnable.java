/*
 * Opens dialog 2 with only the item's title and description, leaving artist, album, year and the
 * shoutcast field empty.
 */
package telvadex.app;

final class TrackInfoRunnable implements Runnable {
    final Audio62872 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio62872 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, unlike TrackInfoCallback,
        // which prepares it after updating the views.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
