/*
 * Fills the owner's track-info fields from the item's title and description plus the loaded
 * artist, album and year, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package telvadex.app;

final class Audio62582$17 implements TrackInfoListener {
	final Audio62582 owner;
	final AudioItem item;

	Audio62582$17(Audio62582 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		} // trackInfo is null
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	} // onTrackInfoLoaded(TrackInfo)
	
} // Audio62582$17
