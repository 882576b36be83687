package app.accounting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Bases de datos abiertas por el servidor: un DatabaseHandle por nombre, compartido por todas sus
 * sesiones.
 */
class DbRegistry {
    private final Map handles = new HashMap();

    synchronized DatabaseHandle get(ExecutorService executor, StorageHost storage, String name) throws IOException {
        DatabaseHandle handle = (DatabaseHandle) handles.get(name);
        if (handle == null) {
            handles.put(name, handle = new DatabaseHandle(executor, storage, name, null));
        }
        return handle;
    }
}
