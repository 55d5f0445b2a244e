// Stand-in for an obfuscated library type: marks a mutable collection.
package l2;

public interface b_2 {
}
