/*
 * The four kinds of playlist track, parsed from resource strings, with a single test for the one
 * kind that gets no tags and no cache.
 */
package telvadex.app;

import java.util.Locale;

/**
 * The kind of a playlist track, as named in the R.array.*_track_types strings: "file" is an asset
 * bundled with the app, "url" a remote audio file, "live" a live stream and "podcast" an RSS feed
 * whose items become url tracks when the playlist is expanded.
 */
public enum TrackType
{
  FILE, URL, LIVE, PODCAST;
  
  /**
   * Parses a *_track_types string such as "live"; case and surrounding blanks do not matter.
   */
  public static TrackType parse(String name)
  {
    // Locale.US keeps the uppercasing fixed in locales such as Turkish, where "file" would
    // otherwise become "FİLE". An unknown name throws IllegalArgumentException from valueOf.
    return valueOf(name.trim().toUpperCase(Locale.US));
  }
  
  /**
   * A live stream has a status page (7.html) instead of tags, and is never cached.
   */
  public boolean isLiveStream()
  {
    return this == LIVE;
  }
}
