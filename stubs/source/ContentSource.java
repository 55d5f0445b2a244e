// Stand-in for an obfuscated library type: a data source, here only its exception.
package source;

public final class ContentSource {
    public static final class ContentSourceException extends SourceException {
    }
}
