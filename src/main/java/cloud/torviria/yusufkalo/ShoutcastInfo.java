/*
 * An immutable value. Every field is final and set once in the constructor.
 */
package cloud.torviria.yusufkalo;

/**
 * What a metadata look-up found about a track or stream: the stream server's status and listener
 * counts, the bitrate in kbps, and the song title. empty() stands for "nothing found".
 */
final class ShoutcastInfo {
  /**
   * One instance is shared by every empty() call. Sharing works because no field can change: all
   * counts and the bitrate are zero and the title is empty.
   */
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  /** 1 when the source is up, 0 when it is down. */
  final int status;
  final int currentListeners;
  final int uniqueListeners;
  final int peakListeners;
  final int maxListeners;
  final int bitrate;
  private final String songTitle;

  ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
      int maxListeners, int bitrate, String songTitle) {
    this.status = status;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    // A null title becomes an empty string, so getSongTitle never returns null.
    this.songTitle = songTitle != null ? songTitle : "";
  }

  static ShoutcastInfo empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }
}
