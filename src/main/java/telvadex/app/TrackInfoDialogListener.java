package telvadex.app;

final class TrackInfoDialogListener implements DialogHost.DialogListener {

	final AudioItem item;

	TrackInfoDialogListener(Audio115927 pHolder, AudioItem pItem) {
		this.holder = pHolder;
		item = pItem;
	}

	private final Audio115927 holder;

	@Override
	public final void onTrackInfo(final TrackInfo2 pTrackInfo) {
		holder.showTrackInfoDialog(item, pTrackInfo);
	}

	@Override
	public final void onLoadError(String pBadHtml, int pErrorStatus) {
		// Only statuses -3 and -1 keep the bad HTML on the holder. All other statuses are ignored.
		switch (pErrorStatus) {
		case -3:
		case -1:
			holder.lastBadHtml = pBadHtml;
		}
	}

}
