package telvadex.app;

/** Receives the result of a track info request and the
	file path reported for certain load errors. */
final class Audio62398$16 implements DialogHost.DialogListener {
	final Audio62398 activity;
	final AudioItem item;

	Audio62398$16(Audio62398 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Only codes ERROR_BAD_PAGE and ERROR_NOT_LOADED keep the reported URL.
		switch (code) {
		// Any other code leaves lastBadHtml unchanged, so a URL stored by an earlier error
		// survives.
		case DialogHost.ERROR_BAD_PAGE:
		case DialogHost.ERROR_NOT_LOADED:
			activity.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}
}
