/*
 * Runnable that closes dialog 3, then shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and shoutcast.
 */
package telvadex.app;

final class Audio74356$18
	implements Runnable
{
	final Audio74356 owner;
	final AudioItem item;
	
	Audio74356$18(Audio74356 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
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
