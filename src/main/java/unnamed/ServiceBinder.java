/*
 * Holds the service weakly, so the binder never keeps it alive; clients must handle get()
 * returning null once the service is collected.
 */
package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands its service to the bound client.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
