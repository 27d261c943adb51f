package net.mivorio.dev710560.app831901;

import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page /7.html of the Shoutcast server a live stream comes from. The page body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Gives null when the server can't be reached and TrackInfo2.empty() when the page is not one of
 * those.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo2> {
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Gets what the status page tells, or null / TrackInfo2.empty() when it tells nothing. */
    public interface Listener {
        void onTrackInfo(TrackInfo2 info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... streamUri) {
        Uri stream = Uri.parse(streamUri[0]);
        try {
            // Same scheme, host and port as the stream, with its path and query dropped; a port of
            // -1 means the scheme's default.
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // The server sends its status page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and reading, so a silent server ends the lookup.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A server that answers with anything but 200 gives empty(), unlike an
                    // unreachable one, which gives null.
                    return TrackInfo2.empty();
                }
                // Holds at most 5119 bytes, because the size check comes before each read of up to
                // 1024.
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                // The page is one short line; a longer answer is not a status page.
                for (int n; page.size() < 4096 && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                // Runs on every path out, including an early return and an exception.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Log.w("ShoutcastInfoTask", "No status page for " + streamUri[0], e);
            return null;
        }
    }

    private static TrackInfo2 parse(String page) {
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas of the song title in the last field, e.g.
        // "1,1,5,100,3,128,Hello, World" gives "Hello, World".
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            return TrackInfo2.empty();
        }
        try {
            int[] n = new int[6];
            for (int i = 0; i < 6; i++) {
                // Spaces around a number are allowed; any field that is not a number gives
                // empty().
                n[i] = Integer.parseInt(fields[i].trim());
            }
            // fromHtml turns entities in the title, such as &amp;, back into text.
            return new TrackInfo2(n[0], n[1], n[2], n[3], n[4], n[5], Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return TrackInfo2.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        listener.onTrackInfo(info);
    }
}
