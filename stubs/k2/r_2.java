// Stand-in for an obfuscated library type: type-check helpers.
package k2;

public final class r_2 {
    /** Fails the cast of value to the named type. */
    public static void b(Object value, String typeName) {
        throw new ClassCastException(value.getClass().getName() + " cannot be cast to " + typeName);
    }
}
