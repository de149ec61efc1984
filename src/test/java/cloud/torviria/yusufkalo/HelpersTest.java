package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  private volatile String page;

  @Test
  public void shoutcastTaskReadsTheStreamServersSevenHtmlPage() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    try {
      page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
          + "<body>12,1,40,500,9,128,Band - Song, Part 2, Live</body></html>";
      ShoutcastInfo info = load(stream);
      assertEquals(12, info.currentListeners);
      assertEquals(1, info.status);
      assertEquals(40, info.peakListeners);
      assertEquals(500, info.maxListeners);
      assertEquals(9, info.uniqueListeners);
      assertEquals(128, info.bitrate);
      assertEquals("Band - Song, Part 2, Live", info.getSongTitle());

      page = "<html><body>Server busy</body></html>";
      assertSame(ShoutcastInfo.empty(), load(stream));
    } finally {
      server.stop(0);
    }
    assertSame(ShoutcastInfo.empty(), load(stream));
  }

  private static ShoutcastInfo load(String url) throws InterruptedException {
    ShoutcastInfo[] result = new ShoutcastInfo[1];
    new ShoutcastMetadataTask(info -> result[0] = info).execute(url);
    for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return result[0];
  }

  @Test
  public void formatTimeAddsHoursFromTheHourOn() {
    assertEquals("0:00", FormatUtils.formatTime(0));
    assertEquals("0:09", FormatUtils.formatTime(9999));
    assertEquals("59:59", FormatUtils.formatTime(3599999));
    assertEquals("1:00:00", FormatUtils.formatTime(3600000));
    assertEquals("1:01:05", FormatUtils.formatTime(3665000));
  }
}
