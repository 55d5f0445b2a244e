// Stand-in for an obfuscated library type: base of function objects, built with their arity.
package k2;

public abstract class i_2 {
    public i_2(int arity) {
    }
}
