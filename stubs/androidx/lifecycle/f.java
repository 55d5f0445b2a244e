// Stand-in for an obfuscated library type: a named marker symbol.
package androidx.lifecycle;

public final class f {
    public final String name;

    public f(String name, int unused) {
        this.name = name;
    }
}
