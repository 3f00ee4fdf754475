package telvadex.app;

final class Audio65226$17
	implements TrackInfoListener
{
	final Audio65226 this$0;
	final AudioItem val$item;
	
	Audio65226$17 (Audio65226 audio65226, AudioItem audioitem)
	{
		this$0 = audio65226;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded (TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info, the fields are set to empty strings so the views never receive
			// null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
