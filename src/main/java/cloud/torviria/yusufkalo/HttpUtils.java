/*
 * Serves file downloads over HTTP. openConnection sets up a request and hasContentType checks what
 * the server answered. downloadToFile streams the body into a hidden temporary file and renames it
 * into place only when the whole body arrived and the listener did not cancel. The listener sets
 * the report step, is told the total length once, and can cancel at each report; the connection is
 * disconnected whenever downloadToFile ends.
 */
package cloud.torviria.yusufkalo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP for the downloader: opens a connection with an Accept header and timeouts, tells the
 * response's content type, and copies the response body into a file with progress reports that
 * can cancel it.
 */
final class HttpUtils {
    /**
     * Where a download is written until it is complete: beside its file, hidden, and with the same
     * extension, since Android 11 lets an app create in a shared media folder only files of that
     * folder's media type.
     */
    static File getTempFile(File file) {
        return new File(file.getParentFile(), ".part_" + file.getName());
    }

    interface ProgressListener {
        /** The bytes that pass between two progress reports. */
        int getBufferSize();

        /** The bytes read so far; returns true to cancel the download. */
        boolean onProgress(long position);

        /** The response's length, -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * accept and userAgent are sent when not null. The connection is made when it is first read.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        // The cast needs an http or https url; any other scheme makes it throw ClassCastException.
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if(accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if(userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's media type, its parameters aside, is one of types.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if(contentType != null) {
            // Parameters are cut off at the first semicolon, so "audio/mpeg; charset=UTF-8"
            // compares as "audio/mpeg", ignoring case; no header or an empty collection gives
            // false.
            String mediaType = contentType.split(";")[0].trim();
            for(String type : types) {
                if(type.equalsIgnoreCase(mediaType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the response body into file through getTempFile(file), so no partial file is ever
     * under the final name. Progress is reported each getBufferSize() bytes and once at the end;
     * when the listener cancels, or reading fails, the temporary file is deleted.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        File temp = getTempFile(file);
        boolean complete = false;
        // The resources close before the finally block runs, so the file is closed before it is
        // deleted or renamed; if getInputStream throws, as it does for an HTTP error status, the
        // temporary file is never opened.
        try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            if(listener != null) {
                listener.setTotalBytes(connection.getContentLengthLong());
            }
            byte[] buffer = new byte[8192];
            long position = 0, reported = 0;
            for(int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                position += n;
                // With a step of 65536 and 8192-byte reads, reports come at 65536, 131072 and so
                // on; a step of 0 or less reports after every read.
                if(listener != null && position - reported >= listener.getBufferSize()) {
                    reported = position;
                    if(listener.onProgress(position)) {
                        // A cancel returns normally, with no exception; complete stays false, so
                        // the finally block deletes the partial file.
                        return;
                    }
                }
            }
            // The last report gives the full count, even when it repeats the position just
            // reported, and lets the listener cancel at the very end.
            if(listener != null && listener.onProgress(position)) {
                return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if(!complete) {
                temp.delete();
            }
        }
        if(!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
