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
	public final void onLoadError (String url, int code)
	{
		// Only codes ERROR_NOT_LOADED and ERROR_BAD_PAGE record url; any other code leaves
		// lastMetadataUrl unchanged.
		if (code != DialogHost.ERROR_BAD_PAGE && code != DialogHost.ERROR_NOT_LOADED)
		{
			return;
		} else
		{
			owner.lastMetadataUrl = url;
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
