// Stand-in for an obfuscated library type: a marker object compared by identity.
package markers;

public final class Sentinel {
}
