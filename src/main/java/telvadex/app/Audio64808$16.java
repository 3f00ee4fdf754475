package telvadex.app;

final class Audio64808$16 implements DialogHost.DialogListener
{
	final AudioItem item;
	final Audio64808 outer;

	Audio64808$16(final Audio64808 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onLoadError(final String url, final int code)
	{
		// ERROR_NOT_LOADED and ERROR_BAD_PAGE keep the URL; any other code leaves lastBadHtml as it
		// was.
		switch (code)
		{
			case DialogHost.ERROR_NOT_LOADED:
			case DialogHost.ERROR_BAD_PAGE:
				outer.lastBadHtml = url;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}
}
