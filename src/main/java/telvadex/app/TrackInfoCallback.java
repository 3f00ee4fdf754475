/*
 * Copies a track lookup result into the track-info fields of Audio62872, removing dialog 3 first
 * and showing dialog 2 only after the fields and views are set.
 */
package telvadex.app;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio62872 audio;
    final AudioItem item;

    TrackInfoCallback(Audio62872 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
