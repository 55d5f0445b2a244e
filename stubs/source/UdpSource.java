// Stand-in for an obfuscated library type: a data source, here only its exception.
package source;

public final class UdpSource {
    public static final class UdpSourceException extends SourceException {
    }
}
