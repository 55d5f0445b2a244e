// Stand-in for a media3 type: a failure while reading a data source.
package androidx.media3.datasource;

import java.io.IOException;

/**
 * Carries no reason code, unlike media3.
 */
public class DataSourceException extends IOException {
}
