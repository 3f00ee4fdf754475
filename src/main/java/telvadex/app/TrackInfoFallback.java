/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, then removes dialog 3 and shows dialog 2, the same fields TrackInfoReceiver
 * sets when no info arrives.
 */
package telvadex.app;

final class TrackInfoFallback implements Runnable
{
    final Audio74897 owner;
    final AudioItem item;
    
    TrackInfoFallback( Audio74897 _owner, AudioItem _item )
    {
        owner = _owner;
        item = _item;
    }
    
	@Override
	public final void run()
	{
        owner.removeDialog( 3 );
        owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are set; TrackInfoReceiver prepares it
        // after updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";            
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
	}
}
