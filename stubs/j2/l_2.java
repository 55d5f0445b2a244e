// Stand-in for an obfuscated library type: a function of one argument.
package j2;

public interface l_2<P, R> {
    R b(P p);
}
