package telvadex.app;

import android.content.DialogInterface;

final class Audio62582$16 implements DialogHost.DialogListener {
	final Audio62582 owner;
	final AudioItem item;

	Audio62582$16(Audio62582 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadError(String html, int button) {
		// Only the neutral and positive buttons store the text. Any other button leaves lastBadHtml
		// unchanged.
		if (button != DialogInterface.BUTTON_NEUTRAL
				&& button != DialogInterface.BUTTON_POSITIVE) return;
		this.owner.lastBadHtml = html;
	} // onLoadError(String, int)

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	} // onTrackInfo(TrackInfo2)
	
} // Audio62582$16
