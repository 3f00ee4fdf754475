package telvadex.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset path (relative to the playlist folder) for a file
 * track, otherwise the http URL of the file, stream or feed.
 */
public class AudioItem implements Parcelable
{
  private static final AudioItem EMPTY = new AudioItem("", "", "", null);
  
  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    public AudioItem createFromParcel(Parcel paramParcel)
    {
      AudioItem localAudioItem = new AudioItem(paramParcel.readString(), paramParcel.readString(), paramParcel.readString(), null);
      String str = paramParcel.readString();
      localAudioItem.type = str == null ? null : TrackType.valueOf(str);
      localAudioItem.artist = paramParcel.readString();
      localAudioItem.album = paramParcel.readString();
      localAudioItem.year = paramParcel.readString();
      return localAudioItem;
    }
    
    public AudioItem[] newArray(int paramInt)
    {
      return new AudioItem[paramInt];
    }
  };
  
  public String title;
  public String description;
  public String uri;
  public TrackType type;
  public String artist;
  public String album;
  public String year;
  
  public AudioItem(String paramTitle, String paramDescription, String paramUri, TrackType paramType)
  {
    title = paramTitle;
    description = paramDescription;
    uri = paramUri;
    type = paramType;
  }
  
  /**
   * The shared "no item" placeholder; it is the same as no playlist track.
   */
  public static AudioItem empty()
  {
    return EMPTY;
  }
  
  /**
   * Null-safe: two nulls are the same, a null and an item are not.
   */
  public static boolean areSame(AudioItem paramAudioItem1, AudioItem paramAudioItem2)
  {
    return paramAudioItem1 == paramAudioItem2 || (paramAudioItem1 != null && paramAudioItem1.isSameAs(paramAudioItem2));
  }
  
  /**
   * Same track: same type and same uri.
   */
  public boolean isSameAs(AudioItem paramAudioItem)
  {
    return paramAudioItem != null && type == paramAudioItem.type && (uri == null ? paramAudioItem.uri == null : uri.equals(paramAudioItem.uri));
  }
  
  public boolean isAsset()
  {
    return type == TrackType.FILE;
  }
  
  /**
   * A remote audio file, which can be downloaded into the cache.
   */
  public boolean isCacheable()
  {
    return type == TrackType.URL;
  }
  
  /**
   * True when uri is a web address worth sharing.
   */
  public boolean isRemote()
  {
    return type != null && type != TrackType.FILE;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeString(title);
    paramParcel.writeString(description);
    paramParcel.writeString(uri);
    paramParcel.writeString(type == null ? null : type.name());
    paramParcel.writeString(artist);
    paramParcel.writeString(album);
    paramParcel.writeString(year);
  }
}
