// Stand-in for a SHOUTcast v1 server, for runs and tests on this machine (127.0.0.1 only).
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A browser asking for /7.html gets the status page of what the server is told is playing; any
 * other request gets the stream: a short run of silent MP3 frames. Start it with
 * {@code java -cp target/classes shoutcast.ShoutcastServer [port [song title [listeners]]]}.
 */
public class ShoutcastServer {
    /** Port the sample live-stream track points at. */
    public static final int DEFAULT_PORT = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;

    private final ServerSocket socket;
    private final String songTitle;
    private final int listeners;

    /** Serves on the port (0 for any free one) with the song and listener count it is told. */
    public ShoutcastServer(int port, String songTitle, int listeners) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.songTitle = songTitle;
        this.listeners = listeners;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        answer(socket.accept());
                    }
                } catch (IOException e) {
                    // Closed: stop serving.
                }
            }
        }, "ShoutcastServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    private void answer(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean browser = false;
            for (String header; (header = in.readLine()) != null && header.length() > 0; ) {
                browser |= header.toLowerCase().startsWith("user-agent:") && header.contains("Mozilla");
            }
            OutputStream out = client.getOutputStream();
            // Like the real server, only a browser gets the status page; players get the stream.
            if (browser && request != null && request.startsWith("GET /7.html")) {
                // Peak and unique listeners repeat the current count, and the stream is always
                // shown as up; a real server counts each one separately.
                String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + ",1,"
                        + listeners + "," + MAX_LISTENERS + "," + listeners + "," + BITRATE + ","
                        + songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
            } else {
                // A v1 server answers players with ICY 200 OK and icy-name headers; here they get
                // plain HTTP with no in-stream titles.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // MPEG-1 layer III, 128 kbit/s, 44.1 kHz frames of 417 bytes with empty audio
                // data: about half a second of silence.
                byte[] frame = new byte[417];
                frame[0] = (byte)0xFF;
                frame[1] = (byte)0xFB;
                frame[2] = (byte)0x90;
                frame[3] = (byte)0x64;
                for (int i = 0; i < 20; i++) {
                    out.write(frame);
                }
            }
            out.flush();
        } catch (IOException e) {
            // The client went away; nothing more to send it.
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String title = args.length > 1 ? args[1] : "Nothing in particular";
        int listeners = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        ShoutcastServer server = new ShoutcastServer(port, title, listeners);
        System.out.println("Shoutcast stand-in on http://127.0.0.1:" + server.getPort() + "/ playing \"" + title + "\"");
        Thread.currentThread().join();
    }
}
