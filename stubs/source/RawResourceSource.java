// Stand-in for an obfuscated library type: a data source, here only its exception.
package source;

public final class RawResourceSource {
    public static final class RawResourceSourceException extends SourceException {
    }
}
