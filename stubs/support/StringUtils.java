// Stand-in for an obfuscated library type: string helper constants.
package support;

public final class StringUtils {
    public static final int DEFAULT_FLAGS = 0;
}
