// Stand-in for androidx.media3's DefaultHttpDataSource: reads a URI over HTTP with HttpURLConnection,
// sending the default request properties. A status outside 2xx throws InvalidResponseCodeException.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;
    private InputStream stream;
    private boolean closed;

    private DefaultHttpDataSource(Map<String, String> requestProperties) {
        this.requestProperties = requestProperties;
    }

    /** Sends the GET request; returns the content length, -1 when unknown. */
    public long open(Uri uri) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        synchronized (this) {
            // Once closed, this source cannot be opened again, unlike media3, whose close leaves
            // the source ready for another open.
            if (closed) {
                throw new IOException("Data source closed");
            }
            connection = c;
        }
        c.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        c.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
            c.setRequestProperty(property.getKey(), property.getValue());
        }
        int code = c.getResponseCode();
        if (code < 200 || code > 299) {
            throw new InvalidResponseCodeException(code);
        }
        stream = c.getInputStream();
        return c.getContentLengthLong();
    }

    /** Returns the number of bytes read, -1 at the end of the data. */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return stream.read(buffer, offset, length);
    }

    public synchronized void close() {
        closed = true;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** The server answered with a status outside 2xx. */
    public static final class InvalidResponseCodeException extends IOException {
        public InvalidResponseCodeException(int responseCode) {
            // The code appears only in the message here, while media3's exception also exposes it
            // as a responseCode field.
            super("Response code: " + responseCode);
        }
    }

    public static final class Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties.clear();
            this.defaultRequestProperties.putAll(defaultRequestProperties);
            return this;
        }

        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(new HashMap<>(defaultRequestProperties));
        }
    }
}
