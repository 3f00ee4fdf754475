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
	public final void onTrackInfoReceived(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio74356.access$5400(owner);
		owner.trackInfoTitle = item.title;
		// Without info, the artist, album and year are blanked so nothing from a previous track
		// stays. Title and description always come from the item.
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
		Audio74356.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio74356.access$5600(owner);
		owner.showDialog(2);
	}
}
