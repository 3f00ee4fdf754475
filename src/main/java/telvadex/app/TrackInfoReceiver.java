/*
 * When track info loads, fills the owner's track-info fields from the item's title and description
 * and the received artist, album and year. It then updates the views, sets showingTrackInfo,
 * prepares the dialog and swaps dialog 3 for dialog 2.
 */
package telvadex.app;

final class TrackInfoReceiver implements TrackInfoListener
{
    final Audio74897 owner;
    final AudioItem item;
    
    TrackInfoReceiver( Audio74897 _owner, AudioItem _item )
    {
        owner = _owner;
        item = _item;
    }
    
	@Override
	public final void onTrackInfoLoaded( TrackInfo receivedTrackInfo )
	{
        owner.removeDialog( 3 );
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, giving the same fields as
        // TrackInfoFallback.
        if ( receivedTrackInfo != null )
        {
            owner.trackInfoArtist = receivedTrackInfo.artist;
            owner.trackInfoAlbum = receivedTrackInfo.album;
            owner.trackInfoYear = receivedTrackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";            
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog( 2 );
	}
}
