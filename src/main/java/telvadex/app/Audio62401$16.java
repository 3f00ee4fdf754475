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
  public final void onLoadError(String url, int code)
  {
    // Only codes ERROR_BAD_PAGE and ERROR_NOT_LOADED store the URL; every other code is ignored.
    if ((code != DialogHost.ERROR_BAD_PAGE) && (code != DialogHost.ERROR_NOT_LOADED)) {
      return;
    }
    owner.lastHtml = url;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 status)
  {
    // Shows the dialog for the item captured at creation, not for whatever item is current.
    owner.showTrackInfo(item, status);
  }
}
