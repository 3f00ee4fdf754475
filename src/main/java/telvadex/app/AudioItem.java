/*
 * A Parcelable value passed between screens and the player; CREATOR rebuilds it from the fields
 * writeToParcel writes. For playback an item is identified by type plus uri (isSameAs, areSame),
 * and the type alone decides whether it is a bundled asset, cacheable or shareable. The tag fields
 * artist, album and year travel in the parcel but are not set by the constructor.
 */
package telvadex.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset path (relative to the playlist folder) for a file
 * track, otherwise the http URL of the file, stream or feed.
 */
public class AudioItem implements Parcelable
{
  /**
   * Empty strings and a null type, so isAsset, isCacheable and isRemote are all false for it.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", null);
  
  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    public AudioItem createFromParcel(Parcel parcel)
    {
      // Reads must follow writeToParcel's order exactly: title, description, uri, type name,
      // artist, album, year.
      AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
      String typeName = parcel.readString();
      // The type travels as its enum name, with null kept as null.
      item.type = typeName == null ? null : TrackType.valueOf(typeName);
      item.artist = parcel.readString();
      item.album = parcel.readString();
      item.year = parcel.readString();
      return item;
    }
    
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
  
  public String title;
  public String description;
  public String uri;
  public TrackType type;
  public String artist;
  public String album;
  public String year;
  
  public AudioItem(String title, String description, String uri, TrackType type)
  {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.type = type;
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
  public static boolean areSame(AudioItem first, AudioItem second)
  {
    // For example areSame(null, null) is true, while areSame(null, x) and areSame(x, null) are
    // false.
    return first == second || (first != null && first.isSameAs(second));
  }
  
  /**
   * Same track: same type and same uri.
   */
  public boolean isSameAs(AudioItem other)
  {
    // Title, description and tags are ignored, so the same uri with different types counts as
    // different tracks.
    return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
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
    // Any non-null type other than FILE counts, URL included; a null type does not.
    return type != null && type != TrackType.FILE;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(title);
    parcel.writeString(description);
    parcel.writeString(uri);
    parcel.writeString(type == null ? null : type.name());
    parcel.writeString(artist);
    parcel.writeString(album);
    parcel.writeString(year);
  }
}
