/*
 * Reads the podcast player type from the app's private shared preferences and falls back to
 * streaming when nothing is stored.
 */
package telvadex.app;

import android.content.Context;

/**
 * The user's podcast settings, kept in the "telvadex.app.PodcastPreferences" preferences.
 */
public class PodcastPreferences
{
  static final String PREFS_NAME = "telvadex.app.PodcastPreferences";
  static final String PLAYER_TYPE = "telvadex.app.PodcastPreferences.PLAYER_TYPE";
  
  /**
   * The stored player type; STREAM when none is stored.
   */
  public static PlayerType getPlayerType(Context context)
  {
    String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PLAYER_TYPE, PlayerType.STREAM.name());
    // valueOf throws IllegalArgumentException if the stored name is not a PlayerType constant.
    return PlayerType.valueOf(name);
  }
}
