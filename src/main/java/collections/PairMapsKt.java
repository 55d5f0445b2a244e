package collections;

import java.util.Map;

public class PairMapsKt extends MapsBase {
    /**
     * Puts each pair into m in order, so a later duplicate key overwrites. Returns m.
     */
    public static final <K, V, M extends Map<? super K, ? super V>> M putAllPairs(Iterable<? extends z1.d_2<? extends K, ? extends V>> iterable, M m) {
        for (z1.d_2<? extends K, ? extends V> pair : iterable) {
            K k = pair.a_5;
            V v = pair.b;
            m.put(k, v);
        }
        return m;
    }
}
