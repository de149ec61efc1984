/*
 * Downloads remote files in the background, one queued intent at a time, and reports each stage as
 * a local broadcast that carries the caller's extras. onHandleIntent reads the source URI, target
 * path and options, and downloadFile streams the response to disk through HttpUtils while a
 * ProgressCallback broadcasts progress. Cancel intents are handled in onStartCommand, which runs
 * on the main thread, and set the volatile flags on the service and the current callback. The
 * worker thread sees a cancel through the value onProgress returns. fromUri and timestamp record
 * the running job so that a cancel can be matched against it.
 */
package cloud.torviria.yusufkalo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Allows you to download remote files in the background via a service.
 */
public class FileDownloader extends IntentService {
	public final static String ACTION_CANCEL = "cloud.torviria.yusufkalo.FileDownloader.action.CANCEL";
	public final static String BROADCAST_CANCELLED = "cloud.torviria.yusufkalo.FileDownloader.broadcast.CANCELLED";
	public final static String BROADCAST_DOWNLOADED = "cloud.torviria.yusufkalo.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = "cloud.torviria.yusufkalo.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_ERROR = "cloud.torviria.yusufkalo.FileDownloader.broadcast.ERROR";
	public final static String BROADCAST_PROGRESS = "cloud.torviria.yusufkalo.FileDownloader.broadcast.PROGRESS";
	public final static String EXTRA_ACCEPT_HEADER = "cloud.torviria.yusufkalo.extra.ACCEPT_HEADER";
	public final static String EXTRA_ERROR_MESSAGE = "cloud.torviria.yusufkalo.extra.ERROR_MESSAGE";
	public final static String EXTRA_FROM_URI = "cloud.torviria.yusufkalo.extra.FROM_URI";
	public final static String EXTRA_OVERWRITE = "cloud.torviria.yusufkalo.extra.OVERWRITE";
	public final static String EXTRA_PROGRESS_BYTES = "cloud.torviria.yusufkalo.extra.PROGRESS_BYTES";
	public final static String EXTRA_TIMESTAMP = "cloud.torviria.yusufkalo.extra.TIMESTAMP";
	public final static String EXTRA_TOTAL_BYTES = "cloud.torviria.yusufkalo.extra.TOTAL_BYTES";
	public final static String EXTRA_TO_PATH = "cloud.torviria.yusufkalo.extra.TO_PATH";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"cloud.torviria.yusufkalo.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Callback of the download in progress, replaced for each download so that onStartCommand and
	 * onDestroy can flag it from the main thread.
	 */
	ProgressCallback currentTask;
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread and read on the worker thread; nothing shown resets it to false,
	 * so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Written at the start of each handled intent and compared by onStartCommand when a cancel
	 * arrives.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Downloads a file and saves it to the specified location. If the location is a directory, the filename from
	 * the origin URI will be used. Returns null if the download failed.
	 */
	private File downloadFile(final String uriString, final String path, final String accept,
			final Collection<String> unacceptable, final boolean overwrite, final Intent sourceIntent)
	{
		// Returned as null when the URI or path is missing, and set back to null on an
		// IOException.
		File file = null;
		if(uriString != null && path != null) {
			file = new File(path);
			if(file.isDirectory()) {// If `path` refers to a directory, we'll guess a filename from the URI
				final String filename = URLUtil.guessFileName(uriString, null, null);
				if(filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, filename);
			}
			// If overwrite is false and the target exists, no request is made and the existing
			// file is returned, so the caller broadcasts DOWNLOADED for it.
			if(overwrite || !file.exists()) {
				final WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					if(wifiLock != null) {// Hold a non-reference-counted wifi lock while downloading.
						// Without reference counting, the single release in the finally block
						// frees the lock.
						wifiLock.setReferenceCounted(false);
						// A failed acquire is only logged, and the download goes on without the
						// lock.
						try{ wifiLock.acquire(); }catch(UnsupportedOperationException e){ e.printStackTrace(); }
					}
					final String pathName = file.getAbsolutePath();
					Intent intent = new Intent();
					intent.setAction(BROADCAST_DOWNLOADING);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
					intent.putExtra(EXTRA_FROM_URI, uriString);
					intent.putExtra(EXTRA_TO_PATH, pathName);
					// DOWNLOADING goes out before the connection opens, so listeners see it even
					// when the connection then fails.
					broadcastManager.sendBroadcast(intent);
					// The callback is kept in a field so a cancel can reach it, and it gets its
					// own copy of the source intent for its progress extras.
					currentTask = new ProgressCallback(uriString, new Intent(sourceIntent));
					final ProgressCallback callback = currentTask;
					if(uriString == null) throw new IllegalArgumentException("spec cannot be null");
					final HttpURLConnection connection = HttpUtils.openConnection(uriString, accept, null, 30000, 60000);
					if(connection != null) {
						// A rejected content type becomes a FileNotFoundException, which is an
						// IOException, so it takes the catch path: an error broadcast and a null
						// result.
						if(unacceptable != null && HttpUtils.hasContentType(connection, unacceptable)) {
							connection.disconnect();
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpUtils.downloadToFile(connection, file, callback);
					}
				} catch(final IOException e) {
					e.printStackTrace();
					// The exception message becomes the error text, and the null result makes
					// onHandleIntent skip DOWNLOADED.
					broadcastError(uriString, e.getMessage(), sourceIntent);
					file = null;
				} finally {
					// The isHeld check covers a failed acquire, so release is called only on a
					// held lock.
					if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
				}
			}
		}
		return file;
	}
	private void broadcastCancelled(final String uriString, final Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras(Intent) copies nothing from a source without extras, such as a cancel-all.
		if(sourceIntent != null) intent.putExtras(sourceIntent);
		// FROM_URI is put after the copied extras, so it overrides them; from onStartCommand it
		// names the running job even for a cancel-all.
		intent.putExtra(EXTRA_FROM_URI, uriString);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(final String uriString, final String errorMessage, final Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(sourceIntent != null) intent.putExtras(sourceIntent);
		intent.putExtra(EXTRA_FROM_URI, uriString);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	@Override public void onCreate() {
		super.onCreate();
		// All broadcast helpers use this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy() {
		// The flags are set before the worker is torn down, so a download still running reads true
		// from onProgress.
		cancelled = true;
		if(currentTask != null) currentTask.cancelled = true;
		super.onDestroy();
	}
	@Override protected void onHandleIntent(final Intent intent) {
		// A cancel was handled in onStartCommand; it passes through the queue only so that the
		// service stops once the queue is empty.
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		// Stored in fields before downloading so that a concurrent cancel can compare against
		// them.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String path = intent.getStringExtra(EXTRA_TO_PATH);
		final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if(fromUri != null && path != null) {
			File file = downloadFile(fromUri, path, accept, unacceptable, overwrite, intent);
			// Cancellation takes precedence, so a cancelled job never reports DOWNLOADED even if a
			// file came back.
			if(cancelled) broadcastCancelled(fromUri, intent);
			else if(file != null) {
				String pathName = file.getAbsolutePath();
				Intent cmpIntent = new Intent();
				cmpIntent.setAction(BROADCAST_DOWNLOADED);
				cmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) cmpIntent.putExtras(intent.getExtras());
				cmpIntent.putExtra(EXTRA_FROM_URI, fromUri);
				cmpIntent.putExtra(EXTRA_TO_PATH, pathName);
				broadcastManager.sendBroadcast(cmpIntent);
			}
		} else broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel act while a
	 * download is still running.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL)) {
				String uriString = intent.getStringExtra(EXTRA_FROM_URI);
				final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Example: a cancel stamped 1000 against a job stamped 1500 fails the check, so it
				// leaves that newer job alone; a 0 on either side always passes.
				final boolean validTimestamp = ts == 0 || timestamp == 0 || ts >= timestamp;
				// A null URI cancels whatever is running, while an empty string matches nothing.
				if(uriString == null  // Cancel all
						||
						(uriString.length() > 0 && uriString.equals(fromUri) && validTimestamp)
				) {
					cancelled = true;
					if(currentTask != null) currentTask.cancelled = true;
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, is queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	final class ProgressCallback implements HttpUtils.ProgressListener {
		volatile boolean cancelled;private long totalBytes;private String fromUri;private Intent sourceIntent;
		ProgressCallback(final String fromUri,final Intent sourceIntent) {
			super();
			this.fromUri = fromUri;this.sourceIntent = sourceIntent;
		}
		@Override public final int getBufferSize() {
			// Example: for 104,857,600 total bytes, 5% is 5,242,880, which is used; for 10,485,760
			// bytes, 524,288 is below 2,097,152, so 2 MiB is used, as it also is before
			// setTotalBytes runs.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		@Override public final boolean onProgress(final long position) {
			if(!cancelled) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, position);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Once flagged, progress broadcasts stop and true is returned to
			// HttpUtils.downloadToFile.
			return cancelled;
		}
		@Override public final void setTotalBytes(final long totalBytes) {
			// Used both for sizing the buffer and for the TOTAL_BYTES extra.
			this.totalBytes = totalBytes;
		}
	}
}
