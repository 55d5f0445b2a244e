/*
 * Adapts a java.util.Enumeration to an Iterator by delegating hasNext and next to hasMoreElements
 * and nextElement. The Kotlin marker interface flags it as read-only, and remove always throws
 * UnsupportedOperationException.
 */
package collections;

import java.util.Enumeration;
import java.util.Iterator;

public final class EnumerationIterator implements Iterator<Object>, kotlin.jvm.internal.markers.KMappedMarker {

    public final Enumeration<Object> enumeration;

    public EnumerationIterator(Enumeration<Object> enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public final boolean hasNext() {
        return this.enumeration.hasMoreElements();
    }

    @Override
    public final Object next() {
        return this.enumeration.nextElement();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
