package net.mivorio.dev710560.app831901;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands to the screens that bind to it. It holds the service through a weak
 * reference, so serviceRef.get() gives null once the service is gone.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // Weak, so a screen holding this binder does not keep a destroyed service in memory.
        serviceRef = new WeakReference<>(service);
    }
}
