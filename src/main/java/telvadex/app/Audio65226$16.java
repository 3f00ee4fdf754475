package telvadex.app;

final class Audio65226$16
	implements DialogHost.DialogListener
{
	final Audio65226 this$0;
	final AudioItem val$item;
	
	Audio65226$16 (Audio65226 audio65226, AudioItem audioitem)
	{
		this$0 = audio65226;
		val$item = audioitem;
	}

	@Override
	public final void onLoadError (String s, int i)
	{
		// Only results -1 and -3 record s; any other result leaves lastMetadataUrl unchanged.
		if (i != -3 && i != -1)
		{
			return;
		} else
		{
			this$0.lastMetadataUrl = s;
			return;
		}
	}
	
	@Override
	public final void onTrackInfo (TrackInfo2 trackinfo2)
	{
		// Passes on the item captured when this listener was created.
		this$0.showTrackInfo(val$item, trackinfo2);
	}
}
