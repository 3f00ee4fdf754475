/*
 * Handles a finished track-info lookup for one item: it dismisses dialog 3, fills the outer
 * activity's track-info fields from the result, or blanks for a null result, takes title and
 * description from the item, refreshes the views and shows dialog 2.
 */
package telvadex.app;

final class Audio64808$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio64808 outer;

	Audio64808$17(final Audio64808 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
