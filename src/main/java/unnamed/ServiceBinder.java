/*
 * Wraps a service instance in a Binder, so a client in the same process can reach the service
 * directly after binding, with no IPC involved.
 */
package unnamed;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service returns from onBind; a client in the same process takes the service from it.
 */
public class ServiceBinder<S extends Service> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
