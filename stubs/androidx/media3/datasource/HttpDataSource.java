// Stand-in for a media3 data source, here only its exception.
package androidx.media3.datasource;

public interface HttpDataSource {
    final class HttpDataSourceException extends DataSourceException {
    }
}
