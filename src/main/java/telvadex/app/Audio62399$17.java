package telvadex.app;

/** Shows track information when it becomes available. */
final class Audio62399$17 implements TrackInfoListener {
	final Audio62399 activity;
	final AudioItem item;

	Audio62399$17(Audio62399 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		// Show track information dialog.
		activity.stopTitleBlink();
		activity.infoTitle = item.title;
		// A null info blanks the tag fields instead of keeping those of a previously shown track.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			// Make sure any previously obtained values are removed.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		// Every field is assigned before the views refresh, so the refresh reads this item's
		// values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
