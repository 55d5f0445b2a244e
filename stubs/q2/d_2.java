// Stand-in for an obfuscated library type: a sequence of values.
package q2;

import java.util.Iterator;

public interface d_2<T> {
    Iterator<T> iterator();
}
