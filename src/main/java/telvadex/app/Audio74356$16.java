package telvadex.app;

final class Audio74356$16
	implements DialogHost.DialogListener
{
	final Audio74356 owner;
	final AudioItem item;
	
	Audio74356$16(Audio74356 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadError(String url, int code)
	{
		// Only codes ERROR_NOT_LOADED and ERROR_BAD_PAGE keep the URL in lastMetadataHtml. Any
		// other code leaves the earlier value.
		switch (code)
		{
			case DialogHost.ERROR_NOT_LOADED:
			case DialogHost.ERROR_BAD_PAGE:
				owner.lastMetadataHtml = url;
				break;

			default:
				break;
		}										
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
}
