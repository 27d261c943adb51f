/*
 * Runs one test body over each of the twelve audio screen classes listed in screens(), with every
 * resource, asset folder, file name and action keyed by the screen's simple name. setUp reads the
 * screen's track arrays and registers each track with the MediaPlayer shadow as 5000 ms long. It
 * then builds an AudioService and an AudioCacheService and makes the app's binds return their
 * binders, so the screen drives these two instances. open() goes through StartActivity's list as a
 * user would, and runUntil alternates main-looper idles with StartedServices.run for at most 100
 * rounds. The tests cover playback controls and the marked row, restoring after a restart, shuffle
 * and repeat menus, completion of the last track, playlist refresh, context-menu actions, loading
 * a missing playlist, cache labels, downloading a track and scrolling to the current track.
 */
package net.mivorio.dev710560.app831901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * One audio screen opened from the start screen and played through AudioService; the same body
 * runs over every audio screen in the build.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Every track is registered with this duration, so the total time reads "0:05" and idling 5100
     * ms carries playback past the end of a track.
     */
    private static final int TRACK_MILLIS = 5000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio365064.class }, { Audio365065.class }, { Audio365068.class },
                { Audio365070.class }, { Audio365072.class }, { Audio365074.class }, { Audio365075.class },
                { Audio365076.class }, { Audio365077.class }, { Audio365078.class }, { Audio365079.class },
                { Audio365086.class } });
    }

    private final Class<? extends Activity> screenClass;
    private final String name;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private String[] files;
    private String[] titles;

    public AudioScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        // The simple name prefixes the resource array names, the asset folder, the saved playlist
        // file and the PlaylistManager action strings.
        this.name = screenClass.getSimpleName();
    }

    /** Registers every track of the screen with the MediaPlayer shadow and binds the service. */
    @Before
    public void setUp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // files, titles and the types below are parallel arrays indexed by track position.
        files = app.getResources().getStringArray(array("track_files"));
        titles = app.getResources().getStringArray(array("track_titles"));
        String[] types = app.getResources().getStringArray(array("track_types"));
        // An asset's data source is keyed as "asset@" plus its start offset, so each packaged
        // asset gets its own entry in the shadow.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < files.length; i++) {
            DataSource source;
            // ASSET tracks are opened from the folder named after the screen; any other type
            // registers the string from track_files itself.
            if (AudioSource.valueOf(types[i]) == AudioSource.ASSET) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(name + "/" + files[i])) {
                    source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                source = DataSource.toDataSource(files[i]);
            }
            // MediaInfo takes the duration and the preparation delay, so tracks prepare at once
            // and last 5000 ms.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // A bind to the AudioService component returns this instance's binder, so the screen's
        // calls and the test's asserts meet on `service`.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache binder is returned only for an intent with this START action aimed at
        // AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private int array(String suffix) {
        // Builds names such as "Audio365064_track_files"; getIdentifier returns 0 when no such
        // array exists.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name + "_" + suffix, "array",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Opens the screen as the start screen does and waits for its rows. */
    private Activity open() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.getListView();
        // The screen's position in the start list is the index of its simple name in
        // activity_000_classes.
        int index = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        list.performItemClick(list.getChildAt(index), index, 0);
        // Builds the screen from the intent the start screen actually sent, so any extras it adds
        // are present.
        controller = Robolectric.buildActivity(screenClass, shadowOf(start).getNextStartedActivity()).setup();
        runUntil(() -> rows().getChildCount() == files.length);
        return controller.get();
    }

    private ViewGroup rows() {
        // The first child of the recycler view is treated as the container of the track rows.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(0);
    }

    private void click(int id) throws Exception {
        controller.get().findViewById(id).performClick();
        // A condition that is already true runs exactly one round: idle, started services, idle.
        runUntil(() -> true);
    }

    private void menu(int id) throws Exception {
        shadowOf(controller.get()).clickMenuItem(id);
        runUntil(() -> true);
    }

    private void tapRow(int index) throws Exception {
        rows().getChildAt(index).performClick();
        // Waits until the service both plays and has the tapped index as current, not just until
        // the click is handled.
        runUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(index));
    }

    /**
     * Returns the first activated row, or -1 when no row is activated.
     */
    private int markedRow() {
        for (int i = 0; i < rows().getChildCount(); i++) {
            if (rows().getChildAt(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    private String cacheLabel(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.cache_state)).getText().toString();
    }

    /**
     * Runs the main looper and the services the screen starts: AudioService intents go to the
     * bound instance, an IntentService handles its intent at once, until `done` holds.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Rounds are counted rather than timed; each round idles before and after the services
        // run, so the results they post are drawn before the check.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            StartedServices.run(service, cache);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void tappedRowPlaysAndTheControlsMoveTheServiceAndTheMarkedRow() throws Exception {
        Activity screen = open();
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Without a button background, the control still keeps a 48dp tap height.
        assertTrue(screen.findViewById(R.id.pause).getHeight() >= 48 * screen.getResources().getDisplayMetrics().density);
        assertEquals(0, markedRow());
        // Advancing 2100 ms puts the seek bar at 2000 or more and shows "0:02", with whole seconds
        // shown out of the 5000 ms total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // Tapping the foreground notification reopens this screen class with AutoPlayTrack set to
        // the row that was played.
        Intent tapNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), tapNotification.getComponent().getClassName());
        assertEquals(0, tapNotification.getIntExtra("AutoPlayTrack", -1));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, markedRow());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        click(R.id.prev);
        assertEquals(0, markedRow());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void afterARestartThePlaylistBuiltAgainMarksTheTrackCurrentAtTheLastPause() throws Exception {
        open();
        tapRow(1);
        click(R.id.pause);
        // The screen is taken down fully while the old service keeps its state.
        controller.pause().stop().destroy();
        runUntil(() -> true);
        // A new process: the service holds no playlist, and the saved one is gone, so the screen
        // builds it again from its track arrays.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A fresh AudioService stands for a new process, and the bind is pointed at it.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // deleteFile succeeds only if the screen saved a playlist, and removing it forces a
        // rebuild from the arrays.
        assertTrue(app.deleteFile(name + "_playlist.json"));
        open();
        // Row 1 was current when paused, so the rebuilt list marks it.
        assertEquals(1, markedRow());
    }

    @Test
    public void shuffleAndRepeatChosenFromTheMenuAreKeptAfterRecreate() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        controller.recreate();
        runUntil(() -> rows().getChildCount() == files.length);

        Activity screen = controller.get();
        Menu options = shadowOf(screen).getOptionsMenu();
        // Called by hand so the checked states reflect the modes kept across the recreate.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void completionOfTheLastTrackFollowsTheRepeatMode() throws Exception {
        open();
        int last = files.length - 1;
        // Parallel arrays of repeat mode, expected state and expected index: off stops on the last
        // track, single stays on it, and all wraps to track 0.
        int[] modes = { R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all };
        AudioService.PlaybackState[] states = { AudioService.PlaybackState.Stopped, AudioService.PlaybackState.Playing,
                AudioService.PlaybackState.Playing };
        int[] indexes = { last, last, 0 };
        for (int i = 0; i < modes.length; i++) {
            menu(modes[i]);
            tapRow(last);
            // 5100 ms is past the 5000 ms track, so completion fires before the state is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
            runUntil(() -> true);
            assertEquals(states[i], service.getState());
            assertEquals(indexes[i], service.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void refreshExpandsTheSavedPlaylistIntoTheTracksOfTheScreen() throws Exception {
        // A saved playlist holding only track 0; opening the screen directly shows that one row
        // until refresh expands it to every track.
        Playlist saved = new Playlist.PlaylistExpander(screenClass.getName(), name + "/saved")
                .addTracks(new String[] { files[0] }, new String[] { titles[0] }, new String[] { "" },
                        new String[] { "ASSET" }).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        controller = Robolectric.buildActivity(screenClass, new Intent(start, screenClass)).setup();
        runUntil(() -> rows().getChildCount() == 1);

        List<String> expanded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app831901." + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // The filter also accepts an expansion broadcast that carries the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(controller.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded.add(intent.getAction());
            }
        }, filter);
        menu(R.id.refresh);
        runUntil(() -> rows().getChildCount() == files.length);
        // Exactly one expansion broadcast is sent for the refresh.
        assertEquals(1, expanded.size());
        assertEquals(titles[files.length - 1], ((TextView) ((ViewGroup) rows().getChildAt(files.length - 1))
                .findViewById(R.id.title)).getText().toString());
    }

    /**
     * Collects the distinct group ids of a menu; the tests compare these sets rather than item
     * order.
     */
    private static Set<Integer> groups(Menu menu) {
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void longPressOffersThePlayActionsThatFitTheTrackAndPauseFromThereWorks() throws Exception {
        Activity screen = open();
        tapRow(0);
        // A row that is not playing offers a different set of groups from the playing row.
        ContextMenuBuilder other = new ContextMenuBuilder(screen);
        rows().getChildAt(1).createContextMenu(other);
        assertEquals(new HashSet<>(Arrays.asList(4, 6, 11, 12, 14)), groups(other));
        ContextMenuBuilder playing = new ContextMenuBuilder(screen);
        rows().getChildAt(0).createContextMenu(playing);
        assertEquals(new HashSet<>(Arrays.asList(4, 6, 16, 17, 18)), groups(playing));

        // The third item from the end is taken as pause and is checked to belong to group 16.
        MenuItem pause = playing.getItem(playing.size() - 3);
        assertEquals(16, pause.getGroupId());
        assertTrue(screen.onContextItemSelected(pause));
        runUntil(() -> service.isPaused());
        assertEquals(0, markedRow());
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItThroughItsManagerThenPlays() throws Exception {
        // A saved playlist of all the screen's tracks, with the titles passed in both text
        // columns.
        Playlist saved = new Playlist.PlaylistExpander(screenClass.getName(), name + "/saved")
                .addTracks(files, titles, titles, RuntimeEnvironment.getApplication().getResources()
                        .getStringArray(array("track_types"))).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
        // The LOAD intent names the screen's PlaylistManager class and the saved file; it reaches
        // the service wrapped in an immutable PendingIntent.
        Intent load = new Intent("net.mivorio.dev710560.app831901." + name + ".PlaylistManager.action.LOAD")
                .setClassName(RuntimeEnvironment.getApplication(), screenClass.getName() + "_PlaylistManager")
                .putExtra("net.mivorio.dev710560.app831901.PlaylistManager.extra.FILENAME", name + "_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra("net.mivorio.dev710560.app831901.extra.TRACK_INDEX", 1)
                .putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_ID", screenClass.getName())
                .putExtra("net.mivorio.dev710560.app831901.extra.TITLE", titles[1])
                .putExtra("net.mivorio.dev710560.app831901.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Delivered directly, so the now-playing text must come from the TITLE extra before any
        // playlist is loaded.
        service.onStartCommand(play, 0, 1);
        assertEquals(titles[1], service.getNowPlayingText());

        // Running the started services carries out the load and then the play of track 1 from the
        // loaded playlist.
        runUntil(() -> service.isPlaying());
        assertEquals(screenClass.getName(), service.getPlaylist().id);
        assertEquals(files[1], service.getCurrentItem().uri);
    }

    @Test
    public void savedTracksShowAsSavedOnceTheCacheLoadsAfterTheRowsAndAMissingFileAsNotSaved() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Nothing on port 8080 is contacted; only the cache records and the files on disk matter.
        String[] uris = { "http://127.0.0.1:8080/kept.mp3", "http://127.0.0.1:8080/gone.mp3" };
        Playlist saved = new Playlist.PlaylistExpander(screenClass.getName(), name + "/saved")
                .addTracks(uris, new String[] { "Kept", "Gone" }, new String[] { "", "" },
                        new String[] { "REMOTE", "REMOTE" }).build();
        new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
        // The cache file as two finished downloads leave it; the second file is gone since.
        AudioCacheMap records = new AudioCacheMap(null);
        for (String uri : uris) {
            records.setFilename(uri, records.makeFilename(uri));
            records.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            records.setDownloaded(uri, true);
        }
        File kept = new File(records.getPath(uris[0]));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        // Mode 0 is Context.MODE_PRIVATE; the records are written where the cache service reads
        // audio_cache.dat.
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            records.writeTo(out);
        }
        // The cache sync pass runs in place, so its result is drawn when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        controller = Robolectric.buildActivity(screenClass, new Intent(start, screenClass)).setup();
        // The cache loader, started once the bind connects, runs after the rows are drawn.
        List<Intent> loads = new ArrayList<>();
        List<Intent> others = new ArrayList<>();
        // Takes every queued start out of the shadow, holds back the AudioCacheLoader starts, and
        // restarts the others so runUntil delivers them.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            (started.getComponent().getClassName().equals(AudioCacheLoader.class.getName()) ? loads : others).add(started);
        }
        others.forEach(app::startService);
        runUntil(() -> rows().getChildCount() == 2);
        // Before the loader runs, the row shows no cache label.
        assertEquals("", cacheLabel(0));
        loads.forEach(app::startService);
        // Once the loader runs, row 0 reads as saved; row 1 stays blank because its file is gone.
        runUntil(() -> cacheLabel(0).equals("Saved on this device"));
        assertEquals("", cacheLabel(1));
    }

    @Test
    public void webTrackDownloadedFromItsRowShowsAsSavedThenPlaysFromTheLocalFile() throws Exception {
        // A separate server for this test that sends 1000 bytes of audio.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            Playlist saved = new Playlist.PlaylistExpander(screenClass.getName(), name + "/saved")
                    .addTracks(new String[] { uri }, new String[] { "Web track" }, new String[] { "" },
                            new String[] { "REMOTE" }).build();
            new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
            // Only the local copy is known to the MediaPlayer shadow: streaming the uri would fail.
            AudioCacheMap paths = new AudioCacheMap(null);
            // The local path is built from AudioCacheMap's directory and makeFilename(uri); the
            // test expects the download to land there.
            File local = new File(paths.getDirectory(), paths.makeFilename(uri));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            controller = Robolectric.buildActivity(screenClass, new Intent(start, screenClass)).setup();
            runUntil(() -> rows().getChildCount() == 1);

            ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
            rows().getChildAt(0).createContextMenu(menu);
            // The last context-menu item of a web row is the download action, in group 12.
            MenuItem download = menu.getItem(menu.size() - 1);
            assertEquals(12, download.getGroupId());
            assertTrue(controller.get().onContextItemSelected(download));
            TextView label = rows().getChildAt(0).findViewById(R.id.cache_state);
            runUntil(() -> label.getText().toString().equals("Saved on this device"));
            // The file holds all 1000 bytes served.
            assertEquals(1000, local.length());
            tapRow(0);
            assertEquals(uri, service.getCurrentItem().uri);
            // Playing the row uses the local copy, so the service reports that it is not
            // streaming.
            assertFalse(service.isStreaming());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void goToCurrentTrackScrollsTheListToThePlayingRowAndToastsWithNone() throws Exception {
        Activity screen = open();
        menu(R.id.goto_current_track);
        // With nothing played yet, the menu action only shows the no-current-track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = files.length - 1;
        tapRow(last);
        menu(R.id.goto_current_track);
        // The screen's private layoutManager field is read by reflection to check the scroll
        // position.
        LinearLayoutManager layoutManager = ReflectionHelpers.getField(screen, "layoutManager");
        assertEquals(last, layoutManager.findFirstCompletelyVisibleItemPosition());
        // Only the first use toasted; with a track playing, the action scrolls instead.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
