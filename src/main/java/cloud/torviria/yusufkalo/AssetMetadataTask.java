/*
 * Background step of a metadata task for audio among the assets. It opens the first descriptor
 * with MediaMetadataRetriever and returns what the base class's readEmbedded reads from it, then
 * releases both the retriever and the descriptor.
 */
package cloud.torviria.yusufkalo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded title and bitrate of an audio file among the app's assets, then closes it.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
  AssetMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readEmbedded(retriever);
    } catch (RuntimeException e) {
      // setDataSource throws a runtime exception on unreadable data, which yields an empty info
      // instead of failing the task.
      return ShoutcastInfo.empty();
    } finally {
      // The release and the close each sit in their own try, so a failure in one still lets the
      // other run.
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
      try {
        file.close();
      } catch (Exception ignored) {
      }
    }
  }
}
