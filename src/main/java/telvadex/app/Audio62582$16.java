package telvadex.app;

import android.content.DialogInterface;

final class Audio62582$16 implements DialogHost.DialogListener {
	final Audio62582 owner;
	final AudioItem item;

	Audio62582$16(Audio62582 arg1, AudioItem arg2) {
		super();
		this.owner = arg1;
		this.item = arg2;
	}

	@Override
	public final void a(String html, int button) {
		// Only the neutral and positive buttons store the text. Any other button leaves dialogText
		// unchanged.
		if (button != DialogInterface.BUTTON_NEUTRAL
				&& button != DialogInterface.BUTTON_POSITIVE) return;
		this.owner.dialogText = html;
	} // a(String, int)

	@Override
	public final void a(TrackInfo2 trackInfo) {
		Audio62582.access$3300(this.owner, this.item, trackInfo);
	} // a(TrackInfo2)
	
} // Audio62582$16
