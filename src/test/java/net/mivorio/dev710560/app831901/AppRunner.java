/*
 * Drives the app under Robolectric from its launcher activity and prints the visible text of each
 * screen. It resolves and sets up the launcher screen first. Only when the tap property is given
 * does it go on: it registers running AudioService and AudioCacheService binders, clicks that list
 * entry and builds the activity the click started. It then lets started services run until none is
 * queued and prints that screen too.
 */
package net.mivorio.dev710560.app831901;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: resolves the launcher, starts it and prints what the screen
 * shows. With -Dtap=N it taps entry N of the list and prints the next screen.
 * Run: mvn -B -q test -Dtest=AppRunner [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher activity of this package is taken; an empty result throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() takes the screen through create, start and resume before it is printed.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        print(screen);
        String tap = System.getProperty("tap");
        if (tap != null) {
            // Robolectric binds no service by itself: the audio screens get a running AudioService
            // and AudioCacheService.
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            // Any bind to the AudioService component now gets this instance's binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
            AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
            // The cache binder is registered against this exact intent, the START action aimed at
            // AudioCacheService, rather than the component alone.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("net.mivorio.dev710560.app831901.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class),
                    new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
            ListView list = screen.findViewById(android.R.id.list);
            // N is both the child index and the position passed on, so it counts from the first
            // row shown.
            list.performItemClick(list.getChildAt(Integer.parseInt(tap)), Integer.parseInt(tap), 0);
            // The click only records the intent, so the next screen is built here from its class
            // name.
            Intent next = shadowOf(screen).getNextStartedActivity();
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            runStartedServices(audio);
            print(opened);
        }
    }

    /**
     * Runs what the screen started: AudioService intents go to the bound service, an
     * IntentService (a playlist manager) handles its intent at once; until nothing more starts.
     */
    private static void runStartedServices(AudioService audio) throws Exception {
        do {
            ShadowLooper.idleMainLooper();
            // Idling first lets the new screen's posted work queue its service starts. Idling
            // after delivers what the services posted back, which may start more.
            StartedServices.run(audio, null);
            ShadowLooper.idleMainLooper();
        } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    private static void print(Activity screen) {
        // Prints a header such as "== Title (StartActivity)", then walks the view tree from the
        // decor view.
        System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        print(screen.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view ends the walk there, so nothing inside it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof android.webkit.WebView) {
            System.out.println(indent + "[web page] " + ((android.webkit.WebView) view).getUrl());
        }
        // A WebView is also a ViewGroup, so its children are visited after its URL line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
