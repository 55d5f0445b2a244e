// Stand-in for an obfuscated library type: marks a read-only collection or iterator.
package l2;

public interface a_2 {
}
