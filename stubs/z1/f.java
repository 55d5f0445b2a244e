// Stand-in for an obfuscated library type: result helpers.
package z1;

public final class f {
    /** Throws if the result is a failure; no failure type exists here, so every result passes. */
    public static void b(Object result) {
    }
}
