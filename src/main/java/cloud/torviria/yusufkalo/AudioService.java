package cloud.torviria.yusufkalo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds only PlaybackState, the state a Playlist records; the
 * service itself (playing, the actions and broadcasts the screens use) comes next.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
