/*
 * Fills the holder's track info fields from a loaded track info result and the audio item, then
 * shows the track info dialog after removing dialog 3.
 */
package telvadex.app;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;

	TrackInfoLoadedListener(Audio115927 pHolder, AudioItem pItem) {
		this.holder = pHolder;
		item = pItem;
	}

	private final Audio115927 holder;

	@Override
	public final void onTrackInfoLoaded(TrackInfo pTrackInfo) {
		holder.removeDialog(3);
		holder.clearTrackInfo();
		// Sets the fields rendered by the track info dialog
		holder.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than null, while title and
		// description always come from the item.
		if (pTrackInfo != null) {
			holder.trackInfoArtist = pTrackInfo.artist;
			holder.trackInfoAlbum = pTrackInfo.album;
			holder.trackInfoYear = pTrackInfo.year;
		} else {
			holder.trackInfoArtist = "";
			holder.trackInfoAlbum = "";
			holder.trackInfoYear = "";
		}
		holder.trackInfoShoutcast = "";
		holder.trackInfoDescription = item.description;
		holder.updateTrackInfoViews();
		holder.showingTrackInfo = true;
		// Resets current display
		holder.prepareTrackInfoDialog();
		// Now displays the track info dialog
		holder.showDialog(2);
	}

}
