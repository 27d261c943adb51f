/*
 * Each test writes a saved playlist for the screen, opens it, asks Track info from a row's context
 * menu, and reads the visible text views of the info dialog. The sources are all local: a
 * ShoutcastServer, a JDK HttpServer that serves plain HTML, a refused port, a socket that never
 * answers, and metadata or exceptions registered with Robolectric's MediaMetadataRetriever shadow.
 * run polls the looper and started IntentServices until a condition holds, because lookups finish
 * on background threads. lastBad7Html reads the screen's saved state to see which stream URL it
 * recorded after a failed lookup.
 */
package net.mivorio.dev710560.app831901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import shoutcast.ShoutcastServer;

/**
 * Track info from an audio screen's track context menu: dialog 3 runs the lookup, dialog 2 shows
 * what it found. Servers run on free local ports; the same body runs over every audio screen in
 * the build.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Used to join lines in the expected dialog texts, matching the separator the screens put
     * between lines.
     */
    private static final String SEP = System.getProperty("line.separator");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio365064.class }, { Audio365065.class }, { Audio365068.class },
                { Audio365070.class }, { Audio365072.class }, { Audio365074.class }, { Audio365075.class },
                { Audio365076.class }, { Audio365077.class }, { Audio365078.class }, { Audio365079.class },
                { Audio365086.class } });
    }

    private final Class<? extends Activity> screenClass;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can reach the activity and save its instance state.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Set only by the test that needs it; tearDown closes it when set.
     */
    private ShoutcastServer shoutcast;

    public TrackInfoTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    /** Binds the services the screen uses. */
    @Before
    public void setUp() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() throws IOException {
        AudioCacheService.registerCache("audio_cache.dat", null);
        if (shoutcast != null) {
            shoutcast.close();
        }
    }

    /** A free local port that nothing listens on. */
    private static int refusedPort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so later
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Opens the screen on a saved playlist of the given tracks: {type, uri, title} each. */
    private void open(String[]... tracks) throws Exception {
        // Splits each {type, uri, title} triple into parallel arrays for addTracks.
        String[] types = new String[tracks.length], files = new String[tracks.length], titles = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            types[i] = tracks[i][0];
            files[i] = tracks[i][1];
            titles[i] = tracks[i][2];
        }
        // The titles fill both the second and third arrays. The file test therefore expects the
        // title in description_text as well.
        Playlist saved = new Playlist.PlaylistExpander(screenClass.getName(), name + "/saved")
                .addTracks(files, titles, titles, types).build();
        // Saved as "<Name>_playlist.json" before the screen is built. The wait below confirms that
        // the screen shows one row per track.
        new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
        controller = Robolectric.buildActivity(screenClass).setup();
        run(() -> rows().getChildCount() == tracks.length);
    }

    private ViewGroup rows() {
        // Rows are children of the recycler's first child, so index i means row i.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Runs the main looper and the IntentServices the screen starts, waiting on lookups, until `done` holds. */
    private void run(BooleanSupplier done) throws Exception {
        // Up to 500 rounds with 10 ms sleeps, about five seconds of waiting, gives background
        // lookups time that looper idling alone would not give.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            StartedServices.run(null, null);
            // A second idle delivers anything the services posted back before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // A lookup that never finishes fails the test here instead of hanging it.
        throw new AssertionError("timed out");
    }

    /** Long-presses row `index` and picks Track info from its context menu. */
    private void askTrackInfo(int index) {
        rows().getChildAt(index).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** The info dialog (2) when it is up, else null. */
    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Progress and error dialogs have no title_text view, so only the info dialog passes;
        // otherwise the result is null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    /**
     * Asks track info for row `index` and waits for dialog 2. Robolectric prepares a managed dialog
     * only when it creates it (Android prepares it at every show), so dialog 2 is removed first.
     */
    private Dialog trackInfo(int index) throws Exception {
        controller.get().removeDialog(2);
        askTrackInfo(index);
        run(() -> infoDialog() != null);
        return infoDialog();
    }

    /** Screens whose own code answers a failed stream lookup with error dialog 4. */
    private static final Collection<Class<?>> ERROR_DIALOG_ON_FAILED_LOOKUP = Arrays.asList(Audio365068.class);

    /**
     * Asks track info of row `index`, a stream whose lookup fails: dialog 2 shows its title only,
     * or an alert says the track can't be got, and OK closes it (ERROR_DIALOG_ON_FAILED_LOOKUP).
     */
    private void assertFailedLookup(int index, String title) throws Exception {
        // Only Audio365068 is listed, so every other screen takes the else branch.
        if (ERROR_DIALOG_ON_FAILED_LOOKUP.contains(screenClass)) {
            askTrackInfo(index);
            String unable = app.getString(R.string.unable_to_get_current_track);
            // Waits until the latest alert is both showing and carrying the "unable to get current
            // track" message.
            run(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && unable.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling delivers the dismissal before the dialog is checked as closed.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(error.isShowing());
            assertNull(infoDialog());
        } else {
            Dialog info = trackInfo(index);
            assertEquals(title, text(info, R.id.title_text));
            // After a failed lookup, the Shoutcast text view is hidden, so text returns null.
            assertNull(text(info, R.id.shoutcast_text));
        }
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden views, whether GONE or INVISIBLE, read as null, so the assertions treat a hidden
        // field the same as an absent one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String lastBad7Html() {
        Bundle state = new Bundle();
        // Saving state runs the screen's onSaveInstanceState. The tests expect "LastBad7Html" to
        // hold the last stream URL whose lookup failed, and null when there is none.
        controller.saveInstanceState(state);
        return state.getString("LastBad7Html");
    }

    @Test
    public void liveStreamShowsTheSongAndListenersOfItsShoutcastServer() throws Exception {
        // The server listens on a free port and reports this song and five listeners.
        shoutcast = new ShoutcastServer(0, "Band & Co - Song, live", 5);
        open(new String[] { "LIVE_STREAM", "http://127.0.0.1:" + shoutcast.getPort() + "/", "Live radio" });
        Dialog info = trackInfo(0);
        // title_text joins the playlist title, a blank line and the current song.
        assertEquals("Live radio" + SEP + SEP + "Band & Co - Song, live", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + SEP
                + app.getString(R.string.metadata_current_listeners, 5, 5) + SEP
                + app.getString(R.string.metadata_peak_listeners, 5) + SEP
                + app.getString(R.string.metadata_max_listeners, 32) + SEP
                + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        // A successful lookup leaves no URL recorded.
        assertNull(lastBad7Html());
    }

    @Test
    public void fileTracksShowTheirTagsAndAnUnreadableFileItsOwnTitle() throws Exception {
        // The transform keys asset file descriptors as "asset@<offset>". The DataSource built here
        // then matches the one the screen's retriever builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd(name + "/track1.wav")) {
            // Only the key matters; the descriptor is closed afterwards.
            DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        // The web track points at a refused port, and the shadow throws for its data source. Its
        // info therefore falls back to the playlist title, with artist and year hidden.
        String web = "http://127.0.0.1:" + refusedPort() + "/track2.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(web, new HashMap<>()),
                new IllegalArgumentException("unreachable"));
        open(new String[] { "ASSET", "track1.wav", "First track" }, new String[] { "REMOTE", web, "Web track" });

        Dialog info = trackInfo(0);
        assertEquals("Tag title", text(info, R.id.title_text));
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("Tag album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The playlist title fills description_text because open passes the titles as the third
        // array.
        assertEquals("First track", text(info, R.id.description_text));

        info = trackInfo(1);
        assertEquals("Web track", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.year_text));
    }

    @Test
    public void aPageThatIsNotShoutcastsOrNoAnswerShowsTheTitleOnlyAndTheStreamIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Answers every path with a plain HTML page and counts requests, giving a reachable page
        // that is not a Shoutcast status page.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>It works!</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            String webRadio = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
            String silentRadio = "http://127.0.0.1:" + refusedPort() + "/";
            open(new String[] { "LIVE_STREAM", webRadio, "Web radio" }, new String[] { "LIVE_STREAM", silentRadio, "Silent radio" });
            assertFailedLookup(0, "Web radio");
            // After the failed lookup, the screen records the web radio's URL.
            assertEquals(webRadio, lastBad7Html());
            // Asking again still shows the title, yet asked stays at 1, so the recorded URL is not
            // requested a second time.
            assertEquals("Web radio", text(trackInfo(0), R.id.title_text));
            assertEquals(1, asked.get());

            assertFailedLookup(1, "Silent radio");
            // The silent radio's failure replaces the recorded URL.
            assertEquals(silentRadio, lastBad7Html());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The socket never accepts or answers, so the lookup stays busy and its progress dialog
        // stays up.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            open(new String[] { "LIVE_STREAM", "http://127.0.0.1:" + silent.getLocalPort() + "/", "Slow radio" });
            askTrackInfo(0);
            TrackInfoTask<?, ?> task = null;
            // The task field is found by type because its name differs between screens; if several
            // fields match, the last one wins. The task is read right after the menu click, while
            // its lookup still runs.
            for (Field field : screenClass.getDeclaredFields()) {
                if (TrackInfoTask.class.isAssignableFrom(field.getType())) {
                    task = ReflectionHelpers.getField(controller.get(), field.getName());
                }
            }
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Cancelling the progress dialog must cancel the task. The idle delivers the cancel to
            // the screen.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());

            // Closing the socket ends the blocked connection, so the cancelled task can reach
            // FINISHED.
            silent.close();
            final TrackInfoTask<?, ?> cancelled = task;
            run(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
            // A cancelled lookup must open no info dialog and record no URL.
            assertNull(infoDialog());
            assertNull(lastBad7Html());
        }
    }
}
