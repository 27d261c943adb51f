package net.mivorio.dev710560.app831901;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP GET of one file: open the connection, check its content type, save the body.
 */
public final class HttpDownloader {

    /** Sizes the buffer, hears the total and the progress, and asks for a stop. */
    public interface DownloadListener2 {
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean reportProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Connects with the Accept header, an optional User-Agent and both timeouts. An HTTP error
     * status throws FileNotFoundException.
     */
    public static HttpURLConnection openConnection(String uri, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // getResponseCode() sends the request, so the headers and both timeouts must be set before
        // it.
        int code = connection.getResponseCode();
        if (code >= 400) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            // The caller never receives the connection on an error status, so it is closed here
            // before throwing.
            connection.disconnect();
            throw new FileNotFoundException(message);
        }
        return connection;
    }

    /** True when the response's media type (without parameters) is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            // A response without a content type counts as acceptable.
            return false;
        }
        // Drops parameters and case: "Text/HTML; charset=utf-8" compares as "text/html".
        type = type.split(";")[0].trim().toLowerCase();
        for (String bad : mimeTypes) {
            if (bad.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to file. When the listener asks for a stop, or the transfer fails, the
     * partial file is removed.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadListener2 listener) throws IOException {
        // -1 when the server sends no length.
        listener.setTotalBytes(connection.getContentLengthLong());
        byte[] buffer = new byte[listener.getBufferSize()];
        boolean complete = false;
        long done = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // Loops until read() returns -1 at the end of the stream.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                done += n;
                if (listener.reportProgress(done)) {
                    // Returning leaves complete false, so finally deletes the partial file.
                    return;
                }
            }
            complete = true;
        } finally {
            // Runs after success, a stop and a failure alike; try-with-resources has already
            // closed both streams by then.
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
