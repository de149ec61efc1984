/*
 * Serves as the base for background metadata lookups: a subclass supplies doInBackground, which
 * can use readEmbedded, and the result reaches the listener on the main thread.
 */
package cloud.torviria.yusufkalo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread and hands it to the listener;
 * ShoutcastInfo.empty() when nothing could be read.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
  interface Listener {
    void onMetadataLoaded(ShoutcastInfo info);
  }

  private final Listener listener;

  MetadataTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    // The listener is not null-checked, so one must be given.
    listener.onMetadataLoaded(info);
  }

  /** The embedded title and bitrate (bits/s in the file, kbps here) of the retriever's source. */
  static ShoutcastInfo readEmbedded(MediaMetadataRetriever retriever) {
    String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    // For example "128000" becomes 128; a missing title stays null.
    return new ShoutcastInfo(1, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0,
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
  }
}
