// Stand-in for an obfuscated library type: a data source, here only its exception.
package source;

public final class AssetSource {
    public static final class AssetSourceException extends SourceException {
    }
}
