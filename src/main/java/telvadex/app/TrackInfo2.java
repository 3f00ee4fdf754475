/*
 * Parses one stream status page into listener counts, bitrate and song title. parse strips the
 * HTML tags and splits the remaining text into seven comma-separated fields. It rejects the whole
 * page with null if a field is missing or one of the six numbers is not an integer. empty()
 * returns one shared instance with all numbers 0 and a title of "", meant for identity checks.
 */
package telvadex.app;

/**
 * A live stream's status as its server's status page (7.html) gives it: one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * inside HTML tags. A stream status of 0 means the stream is offline.
 */
public class TrackInfo2 {
  /**
   * The shared instance is built once, with every count 0 and songTitle "".
   */
  private static final TrackInfo2 EMPTY = new TrackInfo2();

  public int currentListeners;
  public int streamStatus;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String songTitle = "";

  /** The shared "no stream data" value; callers compare it by identity. */
  public static TrackInfo2 empty() {
    return EMPTY;
  }

  /** The song now playing, "" when there is none; never null. */
  public String getSongTitle() {
    return songTitle;
  }

  /**
   * Parses a status page; null when the page does not hold the status line. The song title may
   * itself contain commas.
   */
  static TrackInfo2 parse(String html) {
    // The split limit of 7 keeps every comma after the sixth inside fields[6]. For example,
    // "<body>3,1,10,100,5,128,A, B</body>" gives the title "A, B".
    String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    TrackInfo2 info = new TrackInfo2();
    try {
      // Each number is trimmed before parsing, so " 3" is accepted. The first bad number discards
      // the partly filled object.
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.streamStatus = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    // The title is not trimmed, so the blanks around it are kept.
    info.songTitle = fields[6];
    return info;
  }
}
