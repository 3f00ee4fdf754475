package telvadex.app;

/** Receives the result of a track info request and the
	path reported for certain load errors. */
final class Audio62399$16 implements DialogHost.DialogListener {
	final Audio62399 activity;
	final AudioItem item;

	Audio62399$16(Audio62399 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Only codes ERROR_BAD_PAGE and ERROR_NOT_LOADED keep the reported URL.
		switch (code) {
		// Other codes leave lastUrl unchanged, keeping any URL stored by an earlier error.
		case DialogHost.ERROR_BAD_PAGE:
		case DialogHost.ERROR_NOT_LOADED:
			activity.lastUrl = url;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}
}
