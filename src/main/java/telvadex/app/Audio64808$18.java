/*
 * Shows the track-info dialog for an item without looked-up details: it dismisses dialog 3, sets
 * only title and description from the item, blanks the other fields, refreshes views and shows
 * dialog 2.
 */
package telvadex.app;

final class Audio64808$18 implements Runnable
{
	final AudioItem item;
	final Audio64808 outer;

	Audio64808$18(final Audio64808 audio64808, final AudioItem audioItem)
	{
		this.outer = audio64808;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
