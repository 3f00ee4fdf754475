package telvadex.app;

/**
 * Dialog callbacks bound to one audio item.
 */
final class Audio62401$16
  implements DialogHost.DialogListener
{
  final Audio62401 owner;
  final AudioItem item;
  
  Audio62401$16(Audio62401 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the HTML; every other code is ignored.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    owner.lastHtml = paramString;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 status)
  {
    // Shows the dialog for the item captured at creation, not for whatever item is current.
    owner.showTrackInfo(item, status);
  }
}
