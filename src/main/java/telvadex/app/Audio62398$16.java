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
	public final void onLoadError(String cachedFilePath, int result) {
		// Only result codes -3 and -1 keep the reported path.
		switch (result) {
		// Any other result code leaves lastBadHtml unchanged, so a path stored by an earlier error
		// survives.
		case -3:
		case -1:
			activity.lastBadHtml = cachedFilePath;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}
}
