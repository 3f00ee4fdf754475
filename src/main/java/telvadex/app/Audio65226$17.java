/*
 * Listener that, once track info arrives, closes dialog 3, fills the owner's track-info fields
 * from the item and the loaded info, refreshes the views and then shows dialog 2.
 */
package telvadex.app;

final class Audio65226$17
	implements TrackInfoListener
{
	final Audio65226 owner;
	final AudioItem item;
	
	Audio65226$17 (Audio65226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded (TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings rather than null.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
