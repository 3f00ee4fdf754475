package telvadex.app;

/** Shows track information when it becomes available. */
final class Audio62398$17 implements TrackInfoListener {
	final Audio62398 activity;
	final AudioItem item;

	Audio62398$17(Audio62398 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		// Show track information dialog.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info blanks the tag fields instead of keeping those of a previously shown track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// Make sure any previously obtained values are removed.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Every field is assigned before the views refresh, so the refresh reads this item's
		// values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
