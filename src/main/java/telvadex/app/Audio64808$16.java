package telvadex.app;

import android.content.DialogInterface;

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
	public final void onLoadError(final String item, final int buttonId)
	{
		// Positive and neutral keep the returned text; any other button leaves lastBadHtml as it
		// was.
		switch (buttonId)
		{
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				outer.lastBadHtml = item;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		// Uses the AudioItem field, which the String parameter of onLoadError shadows.
		outer.showTrackInfo(item, trackInfo);
	}
}
