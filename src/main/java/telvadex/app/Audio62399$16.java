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
	public final void onLoadError(String url, int result) {
		// Only result codes -3 and -1 keep the reported path.
		switch (result) {
		// Other result codes leave lastUrl unchanged, keeping any URL stored by an earlier error.
		case -3:
		case -1:
			activity.lastUrl = url;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}
}
