// Stand-in for a media3 data source, here only its exception.
package androidx.media3.datasource;

public final class RawResourceDataSource {
    public static final class RawResourceDataSourceException extends DataSourceException {
    }
}
