package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Runs the services a screen started, as Android would, for the tests and the start runner. */
final class StartedServices {
    /**
     * Hands each started intent to its service: AudioService's and AudioCacheService's to the
     * given bound instances (dropped where none is given), an IntentService's to a new instance,
     * at once.
     */
    static void run(AudioService audio, AudioCacheService cache) throws Exception {
        Intent intent;
        // Drains the queue until it is empty, so services started while handling one intent are
        // handled in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only explicit intents are handled: getComponent() is read with no null check.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class && audio != null) {
                // Every intent is delivered with flags 0 and start id 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class && cache != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is called by reflection. It runs on the
                // calling thread, with no worker thread.
                ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
    }
}
