/*
 * Lists the ways a podcast track can be played; STREAM is the only one.
 */
package telvadex.app;

/**
 * How the audio service plays a podcast track; STREAM plays it from its URL (or its cached copy).
 */
public enum PlayerType
{
  STREAM
}
