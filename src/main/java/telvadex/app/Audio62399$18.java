/*
 * Closes dialog 3, stops the title blink, fills the activity's info fields from the item with
 * blank tag values, refreshes the views and opens dialog 2.
 */
package telvadex.app;

/** Shows track information with empty tag values. */
final class Audio62399$18 implements Runnable {
	final Audio62399 activity;
	final AudioItem item;

	Audio62399$18(Audio62399 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Prepare and show track information dialog.
		activity.stopTitleBlink();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		// Empty strings replace any tag values left from an earlier track.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
