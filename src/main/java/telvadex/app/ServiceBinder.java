/*
 * Passes a bound service to its clients through a weak reference, which a client must check for
 * null before use.
 */
package telvadex.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients: it holds the service weakly, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
