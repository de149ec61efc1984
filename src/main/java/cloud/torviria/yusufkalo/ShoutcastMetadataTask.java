/*
 * Given a stream URL, the task builds the URL of 7.html on the same server and fetches it with a
 * browser-like User-Agent and 15-second timeouts. It strips the HTML and maps the comma-separated
 * fields onto a ShoutcastInfo. Any I/O error, short reply or unparsable number yields
 * ShoutcastInfo.empty().
 */
package cloud.torviria.yusufkalo;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status from its server's 7.html page, whose text is "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class ShoutcastMetadataTask extends MetadataTask<String> {
  ShoutcastMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    try {
      URL stream = new URL(urls[0]);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      // The server answers with the stream itself unless the client looks like a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        String text = Html.fromHtml(read(connection.getInputStream()), Html.FROM_HTML_MODE_LEGACY)
            .toString().trim();
        // The limit of 7 keeps commas inside the song title. For example, "5,1,9,100,7,128,A, B"
        // gives the title "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
          return ShoutcastInfo.empty();
        }
        return new ShoutcastInfo(toInt(fields[1]), toInt(fields[0]), toInt(fields[4]),
            toInt(fields[2]), toInt(fields[3]), toInt(fields[5]), fields[6].trim());
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException e) {
      return ShoutcastInfo.empty();
    }
  }

  private static int toInt(String field) {
    return Integer.parseInt(field.trim());
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
