// Stand-in for an obfuscated library type: a function of two arguments.
package j2;

public interface p_2<P1, P2, R> {
    R invoke(P1 p1, P2 p2);
}
