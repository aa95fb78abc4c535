// Stand-in for the crash reporter's key map: keeps at most maxEntries, dropping the oldest.
package store;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LimitedMap extends LinkedHashMap<String, String> {
    public final int maxEntries;

    public LimitedMap(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
        return size() > maxEntries;
    }
}
