// Stand-in for a library marker type: an object compared by identity.
package markers;

public final class Sentinel {
}
