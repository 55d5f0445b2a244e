/*
 * Puts each pair's first and second into the given map in iteration order and returns that same
 * map, so a later pair with an equal key overwrites an earlier one.
 */
package collections;

import java.util.Map;

public class PairMapsKt extends MapsBase {
    public static final <K, V, M extends Map<? super K, ? super V>> M putAllPairs(Iterable<? extends kotlin.Pair<? extends K, ? extends V>> iterable, M m) {
        for (kotlin.Pair<? extends K, ? extends V> pair : iterable) {
            K k = pair.getFirst();
            V v = pair.getSecond();
            m.put(k, v);
        }
        return m;
    }
}
