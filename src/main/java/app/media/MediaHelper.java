package app.media;

import drm.FallbackMediaDrm;
import drm.FrameworkMediaDrm;
import drm.MediaDrmException;
import drm.MediaDrmProvider;

import android.media.UnsupportedSchemeException;

import androidx.recyclerview.widget.RecyclerView;

import codec.CodecSelector;
import codec.MediaCodecUtil;

import com.umeng.commonsdk.debug.UMLogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.UUID;

import util.Logger;

import jobs.ServiceProvider;

import dispatch.DefaultAltServiceProvider;
import dispatch.DefaultServiceProvider;

import support.AltServiceProvider;

/**
 * Holds no state of its own. INSTANCE and FALLBACK_INSTANCE behave identically and can be told
 * apart only by identity.
 */
public final class MediaHelper implements MediaDrmProvider.Factory, CodecSelector {

    public static final MediaHelper INSTANCE = new MediaHelper();

    public static final MediaHelper FALLBACK_INSTANCE = new MediaHelper();

    public static String appendRecyclerViewLabel(RecyclerView view, StringBuilder builder) {
        builder.append(view.y());
        return builder.toString();
    }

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

    public static String appendUrl(String url, StringBuilder builder) {
        builder.append(UMLogUtils.makeUrl(url));
        return builder.toString();
    }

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
     * ByteBuffer.order changes the passed buffer itself, so the caller's buffer is left in native
     * order. The float view shares its content.
     */
    public static FloatBuffer asNativeFloatBuffer(ByteBuffer buffer) {
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Keys are put in argument order, so if two keys are equal the later value wins. Values are
     * stored boxed.
     */
    public static void putFour(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey,
                               int thirdValue, String thirdKey, int fourthValue, String fourthKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
        map.put(thirdKey, thirdValue);
        map.put(fourthKey, fourthValue);
    }

    public static void logWithInt(String prefix, int value, String tag) {
        Logger.log(tag, prefix + value);
    }

    /**
     * Any exception from the FrameworkMediaDrm constructor, not only an unsupported scheme, is
     * logged with the uuid and answered with a FallbackMediaDrm. No construction failure reaches
     * the caller.
     */
    @Override
    public MediaDrmProvider createDrm(UUID uuid) {
        MediaDrmException error;
        try {
            return new FrameworkMediaDrm(uuid);
        } catch (UnsupportedSchemeException e) {
            error = new MediaDrmException(e);
        } catch (Exception e) {
            error = new MediaDrmException(e);
        }
        Logger.warning("FrameworkMediaDrm", "Failed to instantiate a FrameworkMediaDrm for uuid: " + uuid + ".");
        return new FallbackMediaDrm();
    }

    /**
     * Int arithmetic wraps on overflow. Example: "abc" hashes to 96354, so offset 0 and multiplier
     * 31 give 2986974.
     */
    public static int hashWithOffset(String text, int offset, int multiplier) {
        return (text.hashCode() + offset) * multiplier;
    }

    /**
     * Always yields exactly one provider. Any Throwable while building it surfaces as a
     * ServiceConfigurationError, the same type a ServiceLoader failure raises.
     */
    public static Iterator loadServiceProviders() {
        try {
            return Arrays.asList(new ServiceProvider[]{new DefaultServiceProvider()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    /**
     * Any non-null value is rejected with a ClassCastException; only null passes.
     */
    public static void assertNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static Iterator loadAltServiceProviders() {
        try {
            return Arrays.asList(new AltServiceProvider[]{new DefaultAltServiceProvider()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    /**
     * Inverse of modeOrdinal, defined for 1, 2 and 3 only. Any other value makes throw null raise
     * a NullPointerException.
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

    /**
     * Matching is exact and case-sensitive. Null fails with "Name is null", and any other unknown
     * name fails with IllegalArgumentException.
     */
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

    @Override
    public List getDecoderInfos(String mimeType, boolean requiresSecureDecryption, boolean requiresTunnelingDecoder) throws MediaCodecUtil.CodecNotFoundException {
        return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecryption, requiresTunnelingDecoder);
    }

}
