/*
 * Process-wide registry that maps string keys to service objects, with typed lookup that builds
 * missing services through an optional factory. The single instance is created when the nested
 * holder class is first initialised. Every read and write of the map goes through methods
 * synchronized on that instance.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator {
    public ServiceFactory factory;
    private final Map services = new HashMap();

    private ServiceLocator() {

    }

    public static ServiceLocator getInstance() {
        return Holder.instance;
    }

    public synchronized Object get(String key) {
        if (services.containsKey(key)) {
            return services.get(key);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        // Typed services live under "TypeKey_" plus the fully qualified class name, so put with
        // that exact key can register one in advance.
        String key = "TypeKey_" + clazz.getName();

        Object value = get(key);
        if (clazz.isInstance(value)) {
            return (T) value;
        }

        if (factory != null) {
            // Checked again under the lock so two threads that miss together create the service
            // only once. A stored value of the wrong type is replaced, and a null from the factory
            // raises RuntimeException.
            synchronized (this) {
                value = get(key);
                if (!clazz.isInstance(value)) {
                    value = factory.createService(clazz);
                    if (value != null) {
                        put(key, value);
                    } else {
                        throw new RuntimeException("service " + clazz.getName() + " cannot be initialized");
                    }
                }
            }
            return (T) value;
        }
        // With no factory set, a missing service yields null.
        return null;
    }

    public synchronized void put(String key, Object value) {
        // Synchronized on this instance, matching get and the creation lock in getService.
        services.put(key, value);
    }

    public interface ServiceFactory {
        <T> T createService(Class<T> clazz);
    }

    private abstract static class Holder {
        public static final ServiceLocator instance = new ServiceLocator();
    }
}
