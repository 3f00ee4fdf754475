package telvadex.app;

final class Audio62582$16 implements DialogHost.DialogListener {
	final Audio62582 owner;
	final AudioItem item;

	Audio62582$16(Audio62582 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Only codes ERROR_BAD_PAGE and ERROR_NOT_LOADED store the URL. Any other code leaves
		// lastBadHtml unchanged.
		if (code != DialogHost.ERROR_BAD_PAGE
				&& code != DialogHost.ERROR_NOT_LOADED) return;
		this.owner.lastBadHtml = url;
	} // onLoadError(String, int)

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	} // onTrackInfo(TrackInfo2)
	
} // Audio62582$16
