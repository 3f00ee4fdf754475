/*
 * Listener that, once track info arrives, closes dialog 3, fills the owner's track-info fields
 * from the item and the result, and then opens dialog 2.
 */
package telvadex.app;

final class Audio74356$17
	implements TrackInfoListener
{
	final Audio74356 owner;
	final AudioItem item;
	
	Audio74356$17(Audio74356 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank rather than null.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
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
