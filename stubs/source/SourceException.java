// Stand-in for an obfuscated library type: a failure while reading a data source.
package source;

import java.io.IOException;

public class SourceException extends IOException {
}
