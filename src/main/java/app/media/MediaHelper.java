/*
 * Static helpers for building strings, viewing byte buffers as floats, filling a map, hashing, and
 * converting between three mode numbers and their names. The class is also a MediaCodecSelector
 * that passes decoder queries straight to MediaCodecUtil.
 */
package app.media;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class MediaHelper implements MediaCodecSelector {

    /**
     * The class holds no state, so INSTANCE and FALLBACK_INSTANCE behave the same; they are
     * separate objects only by identity.
     */
    public static final MediaHelper INSTANCE = new MediaHelper();

    public static final MediaHelper FALLBACK_INSTANCE = new MediaHelper();

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatIntPair(String first, int firstValue, String second, int secondValue) {
        return first + firstValue + second + secondValue;
    }

    public static String concat2(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * The caller's builder is changed in place, and the result includes any text it already held.
     * For example, a builder holding "a" with 5 and "b" returns "a5b".
     */
    public static String appendIntAndString(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder().append(start);
    }

    /**
     * order() changes the byte order of the given buffer itself, not a copy, and the float view
     * starts at that buffer's current position.
     */
    public static FloatBuffer asNativeFloatBuffer(ByteBuffer buffer) {
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * The int values are autoboxed into the raw map. If two keys are equal, the later put replaces
     * the earlier value.
     */
    public static void putFour(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey,
                               int thirdValue, String thirdKey, int fourthValue, String fourthKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
        map.put(thirdKey, thirdValue);
        map.put(fourthKey, fourthValue);
    }

    public static int hashWithOffset(String text, int offset, int multiplier) {
        // The int arithmetic wraps silently on overflow.
        return (text.hashCode() + offset) * multiplier;
    }

    public static void assertNull(Object obj) {
        if (obj != null) {
            // Any non-null argument fails here, whatever its type.
            throw new ClassCastException();
        }
    }

    /**
     * This is the inverse of modeOrdinal: 1, 2 and 3 map to the three names, and any other value
     * throws.
     */
    public static String modeName(int mode) {
        if (mode == 1) {
            return "UNSET";
        }
        if (mode == 2) {
            return "CAMERA";
        }
        if (mode != 3) {
            throw null;
        }
        return "MANAGER";
    }

    public static int modeOrdinal(String name) {
        Objects.requireNonNull(name, "Name is null");
        if (name.equals("UNSET")) {
            return 1;
        }
        if (name.equals("CAMERA")) {
            return 2;
        }
        if (!name.equals("MANAGER")) {
            throw new IllegalArgumentException("No enum constant net.evsara.dradetix.Mode.".concat(name));
        }
        return 3;
    }

    /**
     * No filtering or reordering is done; the list comes back exactly as MediaCodecUtil returns
     * it.
     */
    @Override
    public List getDecoderInfos(String mimeType, boolean requiresSecureDecryption, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecryption, requiresTunnelingDecoder);
    }

}
