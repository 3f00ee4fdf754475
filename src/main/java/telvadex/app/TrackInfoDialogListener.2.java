package telvadex.app;

import android.content.DialogInterface;

/**
 * Passes dialog results to the owner. Only the positive or neutral button stores the HTML, so any
 * other button leaves lastBadHtml unchanged.
 */
final class TrackInfoDialogListener implements TrackInfoDialog.DialogListener
{
    final Audio74897 owner;
    final AudioItem item;
    
    TrackInfoDialogListener( Audio74897 _owner, AudioItem _item )
    {
        owner = _owner;
        item = _item;
    }
    
	@Override
	public final void onResult( String html, int which )
	{
	    if ( which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL )
            owner.lastBadHtml = html;
	}
	
	@Override
	public final void onTrackInfo( ParsedTrackInfo parsedTrackInfo )
	{
        owner.showParsedTrackInfo( item, parsedTrackInfo );
	}
}
