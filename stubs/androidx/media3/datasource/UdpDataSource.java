// Stand-in for a media3 data source, here only its exception.
package androidx.media3.datasource;

public final class UdpDataSource {
    public static final class UdpDataSourceException extends DataSourceException {
    }
}
