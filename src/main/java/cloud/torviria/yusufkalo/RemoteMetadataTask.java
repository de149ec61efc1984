/*
 * For the first URL passed to doInBackground, a MediaMetadataRetriever opens the remote file and
 * readEmbedded turns it into a ShoutcastInfo. Any runtime failure yields ShoutcastInfo.empty().
 */
package cloud.torviria.yusufkalo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title and bitrate of a remote audio file.
 */
final class RemoteMetadataTask extends MetadataTask<String> {
  RemoteMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readEmbedded(retriever);
    } catch (RuntimeException e) {
      return ShoutcastInfo.empty();
    } finally {
      try {
        // Runs on every path. A failure while releasing is swallowed, so it cannot replace the
        // result.
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }
}
