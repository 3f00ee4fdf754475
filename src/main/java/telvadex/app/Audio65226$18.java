package telvadex.app;

final class Audio65226$18
	implements Runnable
{
	final Audio65226 this$0;
	final AudioItem val$item;
	
	Audio65226$18 (Audio65226 audio65226, AudioItem audioitem)
	{
		this$0 = audio65226;
		val$item = audioitem;
	}

	@Override
	public final void run ()
	{
		// Fallback when there is no track info. Unlike the listener, it prepares the dialog before
		// the fields are filled.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		// Same empty values as the null case in Audio65226$17.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
