// Stand-in for an obfuscated library type: a pair of values.
package z1;

public final class d_2<A, B> {
    public final A a_5;
    public final B b;

    public d_2(A first, B second) {
        this.a_5 = first;
        this.b = second;
    }
}
