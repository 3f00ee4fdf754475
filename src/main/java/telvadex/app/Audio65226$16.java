package telvadex.app;

final class Audio65226$16
	implements DialogHost.DialogListener
{
	final Audio65226 owner;
	final AudioItem item;
	
	Audio65226$16 (Audio65226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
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
			owner.lastMetadataUrl = s;
			return;
		}
	}
	
	@Override
	public final void onTrackInfo (TrackInfo2 status)
	{
		// Passes on the item captured when this listener was created.
		owner.showTrackInfo(item, status);
	}
}
