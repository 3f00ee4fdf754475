/*
 * Closes dialog 3, fills the activity's track info fields from the item alone with blank tag
 * values, refreshes the views and opens dialog 2.
 */
package telvadex.app;

/** Shows track information with empty tag values. */
final class Audio62398$18 implements Runnable {
	final Audio62398 activity;
	final AudioItem item;

	Audio62398$18(Audio62398 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Prepare and show track information dialog.
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast get empty strings, so no earlier track's values remain
		// in them.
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
