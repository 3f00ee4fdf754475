package telvadex.app;

import android.content.DialogInterface;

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
	public final void onLoadError(String content, int dialogStatus)
	{
		// Only the positive and neutral buttons keep the dialog's content in lastMetadataHtml. Any
		// other close leaves the earlier value.
		switch (dialogStatus)
		{
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				owner.lastMetadataHtml = content;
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
