/*
 * Serves a lazily cached string backed by SharedPreferences under a fixed key. The other
 * constructor instead makes it hold crash metadata with an atomic value and a size-limited key
 * map.
 */
package app.measurement;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

public final class StringPreference {
    public final Object owner;
    public Serializable value;
    public boolean loaded;
    public final Object key;

    public StringPreference(crash.Metadata metadata, boolean internal) {
        this.owner = metadata;
        // internal picks a limit of 8192 rather than 1024 and also sets loaded; value holds an
        // empty AtomicReference and key an unmarked AtomicMarkableReference to the map.
        this.value = new AtomicReference<>(null);
        this.loaded = internal;
        store.LimitedMap keysMap = new store.LimitedMap(internal ? 8192 : 1024);
        this.key = new AtomicMarkableReference(keysMap, false);
    }

    public StringPreference(PreferenceStore store, String key) {
        this.owner = store;
        util.Checks.checkNotEmpty(key);
        this.key = key;
    }

    public final String getValue() {
        // The first call reads the preference, which is null when absent, and caches it; later
        // calls return the cache even if the preference changes elsewhere.
        if (!this.loaded) {
            this.loaded = true;
            this.value = ((PreferenceStore) this.owner).getPreferences().getString((String) this.key, null);
        }
        return (String) this.value;
    }

    public final void setValue(String value) {
        // Updates the cache without setting loaded; a later first getValue reads the preference,
        // which apply has already updated in memory.
        SharedPreferences.Editor edit = ((PreferenceStore) this.owner).getPreferences().edit();
        edit.putString((String) this.key, value);
        edit.apply();
        this.value = value;
    }
}
