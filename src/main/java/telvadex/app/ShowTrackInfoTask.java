package telvadex.app;

/**
 * Task class to show the track info dialog for an audio item.
 */
final class ShowTrackInfoTask implements Runnable {

	final AudioItem item;

	ShowTrackInfoTask(Audio115927 pHolder, AudioItem pItem) {
		this.holder = pHolder;
		item = pItem;
	}

	private final Audio115927 holder;

	@Override
	public final void run() {
		// Closes dialog 3 and shows dialog 2 using only the item's title and description.
		holder.removeDialog(3);
		holder.clearTrackInfo();
		// Resets current display
		holder.prepareTrackInfoDialog();
		// Sets track info properties and their respective views
		holder.trackInfoTitle = item.title;
		// Fields without a source are blanked so values from a previous track don't show.
		holder.trackInfoArtist = "";
		holder.trackInfoAlbum = "";
		holder.trackInfoYear = "";
		holder.trackInfoShoutcast = "";
		holder.trackInfoDescription = item.description;
		// Now is safe to call method to update the view with meta tag details
		holder.updateTrackInfoViews();
		holder.showingTrackInfo = true;
		// Now displays track info dialog
		holder.showDialog(2);
	}

}
