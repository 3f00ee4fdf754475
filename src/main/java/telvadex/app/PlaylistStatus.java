/*
 * Names the steps and outcomes of a playlist manager's load, expand and save jobs, stored and sent
 * by name.
 */
package telvadex.app;

/**
 * The state of a playlist manager's last job (load, expand or save). Managers store its name in
 * their SharedPreferences and send it as the STATUS extra.
 */
public enum PlaylistStatus
{
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
  ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
