/*
 * Exercises AudioCacheService against a local HTTP server with three routes: a 3000-byte audio
 * body, the same body labelled as HTML, and a slow route that sends half its declared 6000 bytes
 * and then waits on a latch. Each test starts a cache service through Robolectric, asks it to
 * download, and calls runUntil to turn the main looper and the services the app starts until a
 * condition holds. The tests check four things: the saved record and file survive a new service
 * instance, a record goes to the cache file that was current when the download started, delete and
 * cancel leave no file, and a bad type or a 404 ends in ERROR. Teardown destroys every service
 * built, releases the slow route and stops the server.
 */
package net.mivorio.dev710560.app831901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Downloads through AudioCacheService and FileDownloader from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * All three routes send this array; the slow route sends it twice, so its declared length is
     * BODY.length * 2 = 6000.
     */
    private static final byte[] BODY = new byte[3000];
    private HttpServer server;
    private String base;
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * The slow handler blocks on this latch before the second half, so a test can cancel while the
     * first half is in flight; tearDown counts it down too.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    /**
     * Keyed by service class name, so every start intent for a class reaches the one instance
     * built for it, and tearDown can destroy each instance.
     */
    private final Map<String, Service> running = new HashMap<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length promised to the client is twice what is written before the flush, so the
            // download stays open at 3000 of 6000 bytes.
            exchange.sendResponseHeaders(200, BODY.length * 2L);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.flush();
            firstHalfSent.countDown();
            try {
                // If the latch is not released within 10 seconds the second half is still written,
                // so the request ends either way.
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cache = startCacheService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (Service service : running.values()) {
            service.onDestroy();
        }
        // Releases a slow handler that a test left waiting before the server is stopped.
        cancelSent.countDown();
        server.stop(0);
        // Passes null to registerCache under both cache file names the tests use, so no
        // registration is carried into the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other.dat", null);
    }

    private AudioCacheService startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Every instance records into audio_cache.dat; the first test looks for that file in the
        // app's files directory.
        controller.get().setCurrentFilename("audio_cache.dat");
        return controller.get();
    }

    /** Runs the services the app starts (one instance per class) and the main looper until done. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Ten seconds of wall-clock time, checked once per round; the assertion fails with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Drains the intents the app passed to startService; each is delivered with
            // onStartCommand and start id 1.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    running.put(name, Robolectric.buildService(type, intent).create().get());
                }
                Service service = running.get(name);
                service.onStartCommand(intent, 0, 1);
                // A downloader that stops itself on a cancel is ended there, as Android ends it.
                if (FileDownloader.ACTION_CANCEL.equals(intent.getAction()) && shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    running.remove(name);
                }
            }
            // Gives the threads that fetch and serve the bytes time to move between rounds, since
            // they do not run on the main looper.
            Thread.sleep(5);
        }
        // One more idle runs callbacks posted just as the condition came true, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File download(String uri) throws Exception {
        assertTrue(cache.download(uri, false, false, null));
        // Waits for both the cache flag and the DOWNLOADED state, then returns the file at the
        // item's cache path.
        runUntil(() -> cache.isInCache(uri) && cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        return new File(cache.getCachePath(cache.getItem(uri).fileName));
    }

    @Test
    public void downloadedTrackIsCachedAndKeptAcrossServiceInstances() throws Exception {
        String uri = base + "song.mp3";
        // Refused for want of storage, the download is not counted: the next one ends the count.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.download(uri, false, false, null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = download(uri);
        assertEquals(BODY.length, file.length());
        runUntil(() -> new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache.dat").exists());
        // After the download ends, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        controller.destroy();
        // The second instance is built only after the first is destroyed, and it still reports the
        // uri as cached at the same path.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = startCacheService();
        runUntil(() -> cache.isInCache(uri));
        assertEquals(file.getPath(), cache.getCachePath(cache.getItem(uri).fileName));
        // Nor is one answered from the cache, so the service does not go foreground.
        assertTrue(cache.download(uri, false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadEndingAfterASwitchOfCacheFileIsRecordedInItsOwnFile() throws Exception {
        String uri = base + "song.mp3";
        assertTrue(cache.download(uri, false, false, null));
        // The switch happens while the download is still under way; the test then polls
        // audio_cache.dat until the finished download appears in it.
        cache.setCurrentFilename("other.dat");
        runUntil(() -> savedAsCached("audio_cache.dat", uri));
        assertFalse(cache.isInCache(uri));
    }

    /**
     * Reads the cache file fresh on each call; any exception, including a file not yet written,
     * gives false, so runUntil keeps polling.
     */
    private static boolean savedAsCached(String cacheFile, String uri) {
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(cacheFile)) {
            return AudioCacheMap.readFrom(in).isInCache(uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void deleteRemovesFileAndCachedState() throws Exception {
        String uri = base + "song.mp3";
        File file = download(uri);
        assertTrue(cache.deleteCached(uri));
        runUntil(() -> !cache.isInCache(uri));
        assertFalse(file.exists());
        // After delete, the item remains known but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void cancelDuringDownloadLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        cache.download(uri, false, false, null);
        // The notification shows the first half as progress before the cancel.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Progress equals 3000 only once the first half has arrived and the slow handler is
        // blocked on cancelSent.
        runUntil(() -> shadowOf(manager).getNotification(R.id.audio_download_notification) != null
                && shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) == BODY.length);
        assertEquals(BODY.length * 2, shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The query string makes a distinct cache key, and the server still routes it to the
        // /song.mp3 context.
        String queued = base + "song.mp3?queued";
        assertTrue(cache.download(queued, false, false, null));
        cache.cancelDownload(uri);
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // The route is released only after CANCELLED is seen, so the cancel lands while the
        // transfer is still open.
        cancelSent.countDown();
        // The download queued behind the cancelled one still runs.
        runUntil(() -> cache.isInCache(queued));
        // Once the next download has ended, the cancel has left no error after its CANCELLED.
        String next = base + "song.mp3";
        assertTrue(cache.download(next, false, false, null));
        // Waits for any state past QUEUED and DOWNLOADING, so the check below runs after the
        // cancelled item has had time to change again.
        runUntil(() -> cache.getItem(next).state != CacheItem.CacheState.QUEUED
                && cache.getItem(next).state != CacheItem.CacheState.DOWNLOADING);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isInCache(uri));
        assertFalse(new File(cache.getCachePath(cache.getItem(uri).fileName)).exists());
    }

    @Test
    public void unacceptableContentTypeOr404EndsInError() throws Exception {
        String html = base + "page.mp3";
        // No context is registered for this path, so the server answers 404.
        String missing = base + "missing.mp3";
        cache.download(html, false, false, null);
        cache.download(missing, false, false, null);
        runUntil(() -> cache.getItem(html).state == CacheItem.CacheState.ERROR
                && cache.getItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(new File(cache.getCachePath(cache.getItem(html).fileName)).exists());
        assertFalse(cache.isInCache(missing));
    }
}
