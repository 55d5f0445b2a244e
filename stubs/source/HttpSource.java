// Stand-in for an obfuscated library type: a data source, here only its exception.
package source;

public final class HttpSource {
    public static final class HttpSourceException extends SourceException {
    }
}
