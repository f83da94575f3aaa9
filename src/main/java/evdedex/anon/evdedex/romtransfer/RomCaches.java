package evdedex.anon.evdedex.romtransfer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Size-bounded cache maps. */
public final class RomCaches {
    private RomCaches() {}

    /**
     * ConcurrentHashMap that clears itself when a new key would take it past {@code max} entries.
     */
    public static final class Bounded<K,V> extends ConcurrentHashMap<K,V> {
        private final int max;
        public Bounded(int max) { this.max = max; }
        /**
         * The whole map is dropped, not one entry. For example, with max 3 holding 3 keys, a new
         * key clears the map and leaves 1 entry. Rewriting an existing key never clears.
         */
        private void room(K k) { if (size() >= max && !containsKey(k)) clear(); }
        @Override public V computeIfAbsent(K k, Function<? super K,? extends V> fn) { room(k); return super.computeIfAbsent(k, fn); }
        @Override public V put(K k, V v) { room(k); return super.put(k, v); }
        @Override public V putIfAbsent(K k, V v) { room(k); return super.putIfAbsent(k, v); }
    }

    /** Insertion-ordered map that drops its oldest entry once it holds more than {@code max}. */
    public static <K,V> Map<K,V> oldestOut(int max) {
        // The false flag keeps insertion order, so reads do not refresh an entry. For example,
        // with max 2, putting a, b, c drops a.
        return new LinkedHashMap<K,V>(16, 0.75f, false) {
            @Override protected boolean removeEldestEntry(Map.Entry<K,V> eldest) { return size() > max; }
        };
    }
}
