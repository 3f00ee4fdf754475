/*
 * Runnable that closes dialog 3, then shows dialog 2 for the item with only its title and
 * description filled in and every other track-info field set empty.
 */
package telvadex.app;

final class Audio65226$18
	implements Runnable
{
	final Audio65226 owner;
	final AudioItem item;
	
	Audio65226$18 (Audio65226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
