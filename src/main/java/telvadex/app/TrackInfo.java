/*
 * Immutable holder of three tag strings that are never null.
 */
package telvadex.app;

/**
 * The tags of an audio file or stream, read through MediaMetadataRetriever; a missing tag is "".
 */
public class TrackInfo {
  public final String artist;
  public final String album;
  public final String year;

  public TrackInfo(String artist, String album, String year) {
    // Mapping null to "" here lets readers show each field without a null check.
    this.artist = artist == null ? "" : artist;
    this.album = album == null ? "" : album;
    this.year = year == null ? "" : year;
  }
}
