/*
 * Exposes an Iterable as a Kotlin Sequence by passing each iterator() call to the wrapped
 * Iterable, so the sequence can be iterated as often as that Iterable allows.
 */
package collections;

import java.util.Iterator;

public final class IterableAdapter implements kotlin.sequences.Sequence<Object> {
    public final Iterable iterable;

    public IterableAdapter(Iterable iterable) {
        this.iterable = iterable;
    }

    @Override
    public final Iterator<Object> iterator() {
        return iterable.iterator();
    }
}
