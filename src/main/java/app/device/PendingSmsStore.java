package app.device;

import java.util.LinkedHashMap;

public final class PendingSmsStore {

    public static final PendingSmsStore instance = new PendingSmsStore();
    /**
     * Shared across the process; iteration follows insertion order.
     */
    public static final LinkedHashMap entries = new LinkedHashMap();
}
