/*
 * Exercises AudioCacheService end to end under Robolectric, with a local HttpServer whose audio
 * body stops after its first part until the `hold` latch is released. Because of that pause, a
 * test can look at a download while it is running (its progress notification, its temp file and
 * its DOWNLOADING status) before letting it finish. setUp starts the server and calls putCache
 * with null for both cache files. It then records every cache and saver broadcast into `received`
 * and binds the service through ServiceHost. Tests move the main looper with host.runUntil and
 * then check broadcasts, files on disk and the cache records. tearDown releases the latch before
 * stopping the server, so no handler thread is left waiting.
 */
package cloud.torviria.yusufkalo;

import static cloud.torviria.yusufkalo.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads and cache records through the bound AudioCacheService, from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String CURRENT = "audio_cache.dat";
  private static final String PODCAST = "Podcast26030_cache.dat";
  private static final String OLD = "http://podcast.invalid/old.mp3";
  /**
   * 3 << 20 is 3,145,728 bytes; the whole array is later compared byte for byte with the
   * downloaded file.
   */
  private static final byte[] AUDIO = new byte[3 << 20];
  /**
   * 5 << 19 is 2,621,440 bytes, so 524,288 bytes stay behind the latch.
   */
  private static final int FIRST_PART = 5 << 19; // past the downloader's 2 MiB progress step

  static {
    // A fixed seed makes every run serve the same bytes.
    new Random(1).nextBytes(AUDIO);
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final ServiceHost host = new ServiceHost();
  private final CountDownLatch hold = new CountDownLatch(1); // the server waits on it mid-file
  /**
   * Kept in arrival order; last() searches it from the end.
   */
  private final List<Intent> received = new ArrayList<>();
  private HttpServer server;
  private String uri;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port; uri is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/ep.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The full length goes out as Content-Length before any body, so the downloader knows the
      // total (EXTRA_PROGRESS_MAX) even while the body is stalled.
      exchange.sendResponseHeaders(200, AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(AUDIO, 0, FIRST_PART);
        out.flush();
        // The boolean result is ignored, so after 20 seconds without a countdown the rest of the
        // body is written anyway.
        hold.await(20, TimeUnit.SECONDS);
        out.write(AUDIO, FIRST_PART, AUDIO.length - FIRST_PART);
      } catch (InterruptedException e) {
        // The handler may only throw IOException, so the interrupt is wrapped.
        throw new IOException(e);
      }
    });
    server.createContext("/page", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // A length of -1 sends no body; only the HTML content type matters to the test that uses
      // this path.
      exchange.sendResponseHeaders(200, -1);
    });
    // A thread pool lets other paths be served while one handler is blocked on `hold`.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    putCache(CURRENT, null);
    putCache(PODCAST, null);
    // Intents are stored unchanged; the saver's SAVED broadcast is included because its
    // EXTRA_FILENAME shows which cache file was written.
    ScreenFixture.onBroadcast(received, intent -> intent, BROADCAST_SAVED, BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED,
        BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR, AudioCacheSaver.BROADCAST_SAVED);
    service = bindService(host);
  }

  @After
  public void tearDown() {
    // Released first so that a handler still waiting writes its remainder rather than blocking
    // until its timeout; stop(0) does not wait for it.
    hold.countDown();
    server.stop(0);
  }

  /** Binds as the screens do, through the binder's serviceRef, and selects the current cache file. */
  private AudioCacheService bindService(ServiceHost host) {
    // The started binding comes from host.bind; the second bindService is only used to reach the
    // instance through serviceRef.
    host.bind(AudioCacheService.class, ACTION_START);
    AudioCacheService[] bound = new AudioCacheService[1];
    app.bindService(new Intent(ACTION_START, null, app, AudioCacheService.class), new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    // onServiceConnected runs only when the main looper is idled; without this bound[0] would
    // still be null on the next line.
    shadowOf(Looper.getMainLooper()).idle();
    // Cache records go to CURRENT; aDownloadEndingAfterASwitch relies on this being the file in
    // use when its download starts.
    bound[0].setCurrentFile(CURRENT);
    return bound[0];
  }

  /**
   * Returns the newest recorded intent with that action, or null if there is none.
   */
  private Intent last(String action) {
    for (int i = received.size() - 1; i >= 0; i--) {
      if (received.get(i).getAction().equals(action)) {
        return received.get(i);
      }
    }
    return null;
  }

  private Notification downloadNotification() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Null means the download notification was never posted or has been cancelled.
    return shadowOf(manager).getNotification(R.id.audio_download_notification);
  }

  @Test
  public void downloadsIntoTheCacheWithAProgressNotificationThenDeletes() throws IOException {
    assertTrue(service.download(uri, false));
    // 2 << 20 is 2,097,152 bytes, which the first 2,621,440-byte part alone can reach while the
    // rest is held back.
    host.runUntil(() -> downloadNotification() != null
        && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) >= 2 << 20);
    assertEquals(AUDIO.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    hold.countDown();
    host.runUntil(() -> last(BROADCAST_DOWNLOADED) != null);

    String path = service.getFilePath(uri);
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    // No temp file is left next to the finished file.
    assertFalse(HttpUtils.getTempFile(new File(path)).exists());
    // distinct() collapses repeated DOWNLOADING broadcasts, so the list checks the order in which
    // each status first appeared.
    List<String> statuses = received.stream().filter(i -> i.getAction().equals(BROADCAST_STATUS_CHANGE))
        .map(i -> i.getStringExtra(EXTRA_STATUS)).distinct().collect(Collectors.toList());
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    assertTrue(service.isCached(uri));
    assertNull(downloadNotification());

    // A second download of a cached uri still returns true, but it answers ALREADY_IN_CACHE and
    // posts no notification.
    assertTrue(service.download(uri, false));
    host.runUntil(() -> last(BROADCAST_ALREADY_IN_CACHE) != null);
    assertNull(downloadNotification());

    assertTrue(service.deleteCached(uri));
    host.runUntil(() -> last(BROADCAST_DELETED) != null);
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(uri));
  }

  @Test
  public void cancelDuringADownloadLeavesNoFileAndALaterDownloadWorks() {
    assertTrue(service.download(uri, false));
    String path = service.getFilePath(uri);
    File temp = HttpUtils.getTempFile(new File(path));
    // Cancelled only once its temp file is written, so the file's removal below shows it has
    // ended before the next download of the same uri starts.
    host.runUntil(() -> temp.exists() && service.getStatus(uri) == CacheItem.Status.DOWNLOADING);
    service.cancelDownload(uri);
    // The hold is released only after the status is CANCELLED, so the cancel reaches a download
    // still blocked partway through its body.
    host.runUntil(() -> service.getStatus(uri) == CacheItem.Status.CANCELLED);
    hold.countDown();
    // Both the temp file and the notification being gone show that the cancelled run has ended.
    host.runUntil(() -> !temp.exists() && downloadNotification() == null);
    assertFalse(new File(path).exists());
    assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));

    assertTrue(service.download(uri, false));
    host.runUntil(() -> last(BROADCAST_DOWNLOADED) != null);
    assertTrue(new File(path).exists());
  }

  @Test
  public void cancelsThatMatchNoRunningDownloadReportNoError() {
    // A cancel with no extras, delivered before any download exists, must not produce an error.
    app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)); // cancel all, no extras
    host.deliverStarted();
    // Serves 4 bytes for every other path, such as /queued.mp3 and /after.mp3; /ep.mp3 keeps its
    // own, more specific context.
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 4);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(AUDIO, 0, 4);
      }
    });
    // "ep" occurs only in the file name, giving .../queued.mp3 and .../after.mp3.
    String queued = uri.replace("ep", "queued");
    String after = uri.replace("ep", "after");
    assertTrue(service.download(uri, false));
    host.runUntil(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);
    assertTrue(service.download(queued, false));
    // The cancel arrives while ep.mp3 is still blocked, so it matches no running download.
    service.cancelDownload(queued);
    // Downloads run one at a time, so this one ends after the downloader has had the cancel.
    assertTrue(service.download(after, false));
    hold.countDown();
    host.runUntil(() -> service.getStatus(after) == CacheItem.Status.DOWNLOADED);
    assertNotEquals(CacheItem.Status.ERROR, service.getStatus(queued));
  }

  @Test
  public void htmlAnswersAndOfflineDownloadsAreRefused() {
    String page = uri.replace("/ep.mp3", "/page");
    assertTrue(service.download(page, false));
    // The reason for the refusal arrives in EXTRA_FILE of the error broadcast.
    host.runUntil(() -> service.getStatus(page) == CacheItem.Status.ERROR && last(BROADCAST_ERROR) != null
        && "Unacceptable content-type.".equals(last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE)));
    assertFalse(new File(service.getFilePath(page)).exists());
    assertNull(downloadNotification());
    // Delivering pending starts empties the queue, so the peek below sees only what an offline
    // download would start.
    host.deliverStarted();

    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    // With no active network the download is refused outright: no record, no started service and
    // no notification.
    assertFalse(service.download(uri, false));
    assertFalse(service.hasCached(uri));
    assertNull(shadowOf(app).peekNextStartedService());
    assertNull(downloadNotification());
  }

  @Test
  public void theAutoplayIntentIsSentOnceDownloaded() {
    // The latch is released first so this download runs straight through.
    hold.countDown();
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    assertTrue(service.startDownload(uri, false, true, play));
    host.runUntil(() -> last(BROADCAST_DOWNLOADED) != null);
    // The autoplay intent must be sent exactly once, not once per status change.
    assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
  }

  @Test
  public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws IOException {
    putCache("other.dat", null);
    assertTrue(service.download(uri, false));
    host.runUntil(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);
    // The current file changes while the download is blocked mid-body.
    service.setCurrentFile("other.dat");
    hold.countDown();
    // Waits until the saver reports writing CURRENT, the file that was in use when the download
    // started.
    host.runUntil(() -> last(BROADCAST_DOWNLOADED) != null && downloadNotification() == null
        && received.stream().anyMatch(i -> i.getAction().equals(AudioCacheSaver.BROADCAST_SAVED)
            && CURRENT.equals(i.getStringExtra(EXTRA_FILENAME))));
    // other.dat, now the current file, holds no record of the uri.
    assertFalse(service.hasCached(uri));
    // Read back from disk, the record sits in the file that was current when the download began.
    AudioCacheMap saved = AudioCacheLoader.load(app, CURRENT);
    assertTrue(saved.isCached(uri));
    assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
  }

  @Test
  public void recordsSavedByOneInstanceAreLoadedByTheNext() {
    // 1234 and PAUSED are arbitrary values; the new instance must show them again.
    service.setProgressStatus(uri, 1234, CacheItem.Status.PAUSED);
    service.setRetained(uri, true);
    requestSave(app, service);
    host.runUntil(() -> last(BROADCAST_SAVED) != null);
    // Ends this instance before a second one is bound.
    service.onDestroy();

    // Cleared again so that the values checked below have to come from the saved file.
    putCache(CURRENT, null);
    ServiceHost next = new ServiceHost();
    AudioCacheService again = bindService(next);
    next.runUntil(() -> again.getProgress(uri) == 1234);
    assertEquals(CacheItem.Status.PAUSED, again.getStatus(uri));
    assertTrue(again.isCached(uri));
  }

  @Test
  public void aChangeMadeWhileASaveIsInFlightIsSavedByTheNext() throws IOException, InterruptedException {
    service.setStatus(uri, CacheItem.Status.QUEUED);
    AudioCacheSaver saver = host.service(AudioCacheSaver.class);
    requestSave(app, service);
    // Delivering the start runs the saver, which writes the file off the main thread.
    host.deliverStarted();
    do {
      // A real sleep, because the saver's work does not advance with the main looper.
      Thread.sleep(5);
    } while (!shadowOf(saver).isStoppedBySelf());
    // The file is written; its SAVED reply waits on the main thread.
    service.setStatus(uri, CacheItem.Status.PAUSED);
    host.runUntil(() -> last(BROADCAST_SAVED) != null);
    requestSave(app, service);
    // A save requested after the first one replied starts the saver again rather than being
    // dropped.
    assertNotNull(shadowOf(app).peekNextStartedService());
    host.runUntil(() -> received.stream().filter(i -> i.getAction().equals(BROADCAST_SAVED)).count() == 2);
    // The file holds PAUSED, the value changed while the first save was being written.
    assertEquals(CacheItem.Status.PAUSED, AudioCacheLoader.load(app, CURRENT).getStatus(uri));
  }

  @Test
  public void thePodcastCacheIsMergedIntoTheCurrentOneThenMarkedNotFound() throws IOException {
    // An independent map holding one STOPPED record at progress 500 is saved as the podcast cache
    // file.
    AudioCacheMap podcast = new AudioCacheMap(8, null);
    podcast.setProgressStatus(OLD, 500, CacheItem.Status.STOPPED);
    AudioCacheSaver.save(app, PODCAST, podcast);
    service.setStatus(uri, CacheItem.Status.QUEUED);

    service.mergeCacheFile(PODCAST);
    // The merge is finished once OLD's progress shows up in the service and the podcast file has
    // been deleted.
    host.runUntil(() -> service.getProgress(OLD) == 500 && !app.getFileStreamPath(PODCAST).exists());
    // Records already in the current cache survive the merge.
    assertTrue(service.hasCached(uri));
    assertTrue(getCache(CURRENT).hasCached(OLD));
    assertNull(getCache(PODCAST));
    // The merged file is marked with a "notfound_" preference key.
    assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + PODCAST, false));

    host.deliverStarted();
    // Because of that mark, a second merge of the same file starts no service.
    service.mergeCacheFile(PODCAST);
    assertNull(shadowOf(app).peekNextStartedService());
  }
}
