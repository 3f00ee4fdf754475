/*
 * Runnable that shows dialog 2 for an item with no loaded details: only title and description are
 * filled, while the other track fields are blanked.
 */
package telvadex.app;

final class Audio62582$18 implements Runnable {
	final Audio62582 owner;
	final AudioItem item;

	Audio62582$18(Audio62582 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// Unlike the loaded-info listener, this prepares the dialog before the fields are set.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	} // run()
	
} // Audio62582$18
