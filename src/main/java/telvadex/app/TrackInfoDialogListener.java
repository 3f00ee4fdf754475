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
	public final void onLoadError(String url, int code) {
		// Only codes ERROR_BAD_PAGE and ERROR_NOT_LOADED keep the URL on the holder. All other codes
		// are ignored.
		switch (code) {
		case DialogHost.ERROR_BAD_PAGE:
		case DialogHost.ERROR_NOT_LOADED:
			holder.lastBadHtml = url;
		}
	}

}
