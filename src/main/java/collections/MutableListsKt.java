/*
 * Removes in place every list element for which the predicate returns true, and reports whether
 * anything was removed. Random-access lists are compacted by moving kept elements forward and then
 * trimming the tail; other lists remove elements through their iterator.
 */
package collections;

import app.media.MediaUtil;

import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public class MutableListsKt extends ListsBase {

    public static final boolean removeAllMatching(List list, kotlin.jvm.functions.Function1 predicate) {
        MediaUtil.checkParameterNotNull(list, "<this>");
        if (!(list instanceof RandomAccess)) {
            // A list that carries Kotlin's read-only marker but not the mutable one is rejected
            // with a ClassCastException from throwCce, so the throw null after it is never
            // reached.
            if (!(list instanceof kotlin.jvm.internal.markers.KMappedMarker) || (list instanceof kotlin.jvm.internal.markers.KMutableIterable)) {
                Object next;
                Iterator it = list.iterator();
                boolean removed = false;
                while (it.hasNext()) {
                    next = it.next();
                    if (((Boolean) predicate.invoke(next)).booleanValue()) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
            kotlin.jvm.internal.TypeIntrinsics.throwCce(list, "kotlin.collections.MutableIterable");
            throw null;
        }
        int lastIndex = MediaUtil.lastIndex(list);
        int i = 0;
        if (lastIndex >= 0) {
            // kept counts the elements retained so far and is also the next slot to write. For [1,
            // 2, 3, 4] with an even-number predicate, 1 stays at index 0, 3 is copied to index 1,
            // and kept ends at 2 with the list now [1, 3, 3, 4].
            int kept = 0;
            while (true) {
                Object t = list.get(i);
                if (!((Boolean) predicate.invoke(t)).booleanValue()) {
                    if (kept != i) {
                        list.set(kept, t);
                    }
                    kept++;
                }
                if (i == lastIndex) {
                    break;
                }
                i++;
            }
            i = kept;
        }
        // If nothing matched, kept equals the size and the method returns false without touching
        // the list; an empty list also ends here, with i still 0.
        if (i >= list.size()) {
            return false;
        }
        // Drop the tail from the end down to the first unkept index.
        int last = MediaUtil.lastIndex(list);
        if (i <= last) {
            // Removing from the last index downward leaves the earlier indices in place. In the
            // example, indices 3 and then 2 are removed, leaving [1, 3].
            while (true) {
                list.remove(last);
                if (last == i) {
                    break;
                }
                last--;
            }
        }
        return true;
    }
}
