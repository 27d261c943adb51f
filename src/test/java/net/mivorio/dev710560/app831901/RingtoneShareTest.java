/*
 * Each test starts in setUp, which binds stub AudioService and AudioCacheService instances and
 * registers a local receiver that appends each RINGTONE_SET or ERROR action to replies. setUp then
 * builds the screen, sets its two switch fields by reflection, and settles pending work. pick
 * long-presses a row, clicks a menu entry by its text and pumps the looper and started
 * IntentServices through run. Each test then checks replies, the default sound URIs in
 * RingtoneManager, or the activities the screen started. tearDown clears the cache registered
 * under "audio_cache.dat", so one test's cache never reaches the next.
 */
package net.mivorio.dev710560.app831901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Setting a track as a sound and sharing it from an audio screen's track context menu; the same
 * body runs over every audio screen in the build. The screens ship with their ringtone,
 * notification and alarm entries switched off, so the tests switch them on (the field names).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Each row holds the screen class, then the names of its ringtone field and its alarm field,
     * since the screens name these fields differently. The {0} pattern labels each run with the
     * class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio365065.class, "ringtoneAllowed", "alarmAllowed" },
                { Audio365064.class, "ringtoneAllowed", "alarmAllowed" }, { Audio365068.class, "ringtoneAllowed", "alarmAllowed" },
                { Audio365070.class, "ringtoneEnabled", "alarmEnabled" }, { Audio365072.class, "ringtoneAllowed", "alarmAllowed" },
                { Audio365074.class, "ringtoneAllowed", "alarmAllowed" },
                { Audio365075.class, "ringtoneOptionEnabled", "alarmOptionEnabled" },
                { Audio365076.class, "ringtoneMenuEnabled", "alarmMenuEnabled" },
                { Audio365077.class, "ringtoneEnabled", "alarmEnabled" },
                { Audio365078.class, "showRingtoneMenu", "showAlarmMenu" }, { Audio365079.class, "ringtoneAllowed", "alarmAllowed" },
                { Audio365086.class, "ringtoneAllowed", "alarmAllowed" } });
    }

    private final Class<? extends Activity> screenClass;
    private final String[] switches;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions are kept in arrival order; the tests compare whole lists, so both the count and the
     * order of replies matter.
     */
    private final List<String> replies = new ArrayList<>();
    private Activity screen;
    /**
     * Read from the screen's array resources, indexed the same way as the rows, so files[1] is the
     * file or link of row 1.
     */
    private String[] files;
    private String[] titles;

    public RingtoneShareTest(Class<? extends Activity> screenClass, String ringtoneSwitch, String alarmSwitch) {
        this.screenClass = screenClass;
        this.switches = new String[] { ringtoneSwitch, alarmSwitch };
    }

    /** Opens the screen with its tracks shown, storage mounted and writable, sounds switched on. */
    @Before
    public void setUp() throws Exception {
        String name = screenClass.getSimpleName();
        // Resources are looked up by composed name, for example Audio365065_track_files and
        // Audio365065_track_titles.
        files = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
        titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        // Storage state and permission are set before the screen is built, so they are already in
        // place when it first runs.
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bind to AudioService gets this instance's binder. The cache service is
        // stubbed only for an intent with the START action, so that bind reaches a real service
        // object too.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // Listening for ERROR as well lets a failed set show up as an entry in replies instead of
        // only as a missing RINGTONE_SET.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        // setup() takes the activity through creation to resumed. The switches are set afterwards
        // on the running screen, and run() then flushes whatever the start posted.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        for (String field : switches) {
            ReflectionHelpers.setField(screen, field, true);
        }
        run();
    }

    @After
    public void tearDown() {
        // Passing null unregisters any cache a test registered under this name.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the main looper and the IntentServices the screen starts. */
    private void run() throws Exception {
        // Ten alternating rounds let short chains settle, where posted work starts a service and
        // that service broadcasts or posts back. With null arguments, intents started for
        // AudioService or AudioCacheService are dropped; only IntentServices run.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            StartedServices.run(null, null);
        }
    }

    /** Long-presses row `index` and picks the entry `text` from the context menu that opens. */
    private void pick(int index, int text) throws Exception {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index).performLongClick();
        // The long press opens the context menu as the latest AlertDialog. If no entry matches the
        // text, nothing is clicked and the test's later assertions fail instead.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(text))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        run();
    }

    private byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtoneAndAlarm() throws Exception {
        // Row 0 is an asset track; each of the two picks must answer with exactly one
        // RINGTONE_SET.
        pick(0, R.string.audio_context_menu_ringtone);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET), replies);
        // Assets are stored under a folder named after the screen class, for example Audio365065/
        // followed by the file name.
        byte[] asset = read(app.getAssets().open(screenClass.getSimpleName() + "/" + files[0]));
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM }) {
            // Comparing as strings gives a readable diff. Both the ringtone default and the alarm
            // default must open to the asset's exact bytes.
            assertEquals(Arrays.toString(asset), Arrays.toString(read(app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, type)))));
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedAndTheWorkGoesOnOnceGranted() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS leaves the app without the right to change system
        // settings, so the screen first shows a dialog instead of setting the sound.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        // Accepting that dialog must start the system write-settings screen for a result, while
        // nothing is broadcast yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals(Collections.emptyList(), replies);

        // The grant comes first, then RESULT_OK is delivered for the same intent. The screen then
        // carries on with the pending set, and exactly one RINGTONE_SET arrives.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        run();
        assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), replies);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackAnswersErrorUntilItsFileIsInTheCache() throws Exception {
        // Row 1's track is not in any cache yet, so the set answers ERROR and no alarm default is
        // written.
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(Collections.singletonList(SetRingtoneService.ERROR), replies);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Builds a cache that maps files[1] to track2.mp3, marked as downloaded, and writes three
        // bytes at that path. It is registered under the same key that tearDown clears.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilename(files[1], "track2.mp3");
        cache.setDownloaded(files[1], true);
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getPath(files[1])).toPath(), new byte[] { 1, 2, 3 });
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // finally unregisters the cache even if pick throws, so the cache stays scoped to this
        // single pick.
        try {
            pick(1, R.string.audio_context_menu_alarm_sound);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        // Index 1, because index 0 still holds the ERROR from the first attempt.
        assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(1));
        // The alarm default must now read back exactly the three cached bytes.
        assertEquals("[1, 2, 3]", Arrays.toString(read(app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)))));
    }

    @Test
    public void shareSendsTheTitleAndTheLinkOfARemoteTrackButNoAssetName() throws Exception {
        // For the remote row, the shared text holds the title and link joined by one space. For
        // the asset row (row 0), only the title is shared and the file name is left out.
        pick(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[1] + " " + files[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
        pick(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles[0]),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
