/*
 * The class is generic over the service type, so a client that casts the IBinder it receives gets
 * the service without a further cast.
 */
package cloud.torviria.yusufkalo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind: a bound client takes the service itself from
 * serviceRef and calls it directly. The reference is weak, so a binder kept by a client does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
