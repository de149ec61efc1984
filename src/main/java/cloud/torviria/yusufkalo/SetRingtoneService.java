/*
 * Each intent is handled on the IntentService's worker thread. The extras name the track, the
 * asset folder and the ringtone type, and the type picks the public folder. The track's bytes are
 * streamed into a file named from its URI, and RingtoneManager is pointed at that file. Any
 * IOException turns the reply into an ERROR broadcast carrying the exception message. The reply is
 * always sent through LocalBroadcastManager, so only receivers in this process hear it.
 */
package cloud.torviria.yusufkalo;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist's track the default ringtone, notification sound or alarm sound: the track (an
 * asset of the playlist's folder, a local file, or a remote file) is copied into the matching
 * public folder and set as the default of its type. Replies with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "cloud.torviria.yusufkalo.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.yusufkalo.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.yusufkalo.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "cloud.torviria.yusufkalo.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "cloud.torviria.yusufkalo.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.yusufkalo.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply = new Intent(BROADCAST_RINGTONE_SET);
		try {
			// A missing type defaults to TYPE_RINGTONE. Any type other than ringtone or alarm
			// lands in the notifications folder.
			File directory = Environment.getExternalStoragePublicDirectory(
					type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
							: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: Environment.DIRECTORY_NOTIFICATIONS);
			// The result is ignored. If the folder cannot be made, opening the output file throws
			// an IOException, and the ERROR reply is sent.
			directory.mkdirs();
			// The name is guessed from the URI alone, so two tracks with the same name overwrite
			// each other's copy.
			File file = new File(directory, URLUtil.guessFileName(item.uri, null, null));
			InputStream in;
			// Assets are looked up under the playlist's folder unless that folder is null or
			// empty. For example, folder "x" and uri "a.mp3" open asset "x/a.mp3".
			if (item.isAssetFile()) {
				in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
			} else if (item.isLocalFile()) {
				in = new FileInputStream(item.uri);
			} else {
				in = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
			}
			// Adopting the already opened input as a resource closes it even when the output file
			// cannot be created. The file is fully written and closed before it is set as the
			// default.
			try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = source.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
		} catch (IOException e) {
			reply = new Intent(BROADCAST_ERROR);
			reply.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// Both replies carry CATEGORY_DEFAULT, so only receiver filters that declare that category
		// match.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
