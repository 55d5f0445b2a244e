/*
 * Static helpers used by media and app code: Kotlin-style null and argument checks,
 * system-property readers that parse and range-check numbers, an MPEG transport-stream PCR reader,
 * an MP4 box sniffer, locale switching from shared preferences, span replacement and a few time
 * conversions. Most of the null checks throw through trimStackTrace, so each exception's trace
 * begins at the code that called into this class. The property readers form a chain:
 * getSystemProperty feeds getSystemPropertyLong, which the int and min variants call with adjusted
 * bounds. The marker constants are built once, in the static block at the end of the class.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.AssetDataSource;
import androidx.media3.datasource.ContentDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.datasource.UdpDataSource;
import androidx.media3.extractor.ExtractorInput;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.UninitializedPropertyAccessException;

import kotlinx.coroutines.internal.Symbol;

import markers.Sentinel;

public class MediaUtil {

    /**
     * These marker objects are assigned in the static initializer below, and each is created once
     * per class load.
     */
    public static final Symbol CLOSED_EMPTY;
    public static final Symbol REMOVED_TASK;
    public static final Symbol RESUME_TOKEN;
    public static final Sentinel SENTINEL;
    /**
     * Each entry packs four ASCII characters big-endian into an int. This lets sniffMp4Boxes
     * compare an entry directly with a brand read by readInt. The table holds 29 entries, which is
     * the bound used by the lookup loop in sniffMp4Boxes.
     */
    public static final int[] KNOWN_FOURCC_TYPES = {
            0x69736f6d /* isom */,
            0x69736f32 /* iso2 */,
            0x69736f33 /* iso3 */,
            0x69736f34 /* iso4 */,
            0x69736f35 /* iso5 */,
            0x69736f36 /* iso6 */,
            0x69736f39 /* iso9 */,
            0x61766331 /* avc1 */,
            0x68766331 /* hvc1 */,
            0x68657631 /* hev1 */,
            0x61763031 /* av01 */,
            0x6d703431 /* mp41 */,
            0x6d703432 /* mp42 */,
            0x33673261 /* 3g2a */,
            0x33673262 /* 3g2b */,
            0x33677236 /* 3gr6 */,
            0x33677336 /* 3gs6 */,
            0x33676536 /* 3ge6 */,
            0x33676736 /* 3gg6 */,
            0x4d345620 /* M4V  */,
            0x4d344120 /* M4A  */,
            0x66347620 /* f4v  */,
            0x6b646469 /* kddi */,
            0x4d345650 /* M4VP */,
            0x71742020 /* qt   */,
            0x4d534e56 /* MSNV */,
            0x64627931 /* dby1 */,
            0x69736d6c /* isml */,
            0x70696666 /* piff */,
    };
    public static final Symbol NO_DECISION;
    public static final Symbol CONDITION_FALSE;

    /**
     * Trimming the trace makes the exception appear to be thrown by the caller of this method. For
     * a property named x, the message reads "lateinit property x has not been initialized".
     */
    public static void throwUninitialized(String str) {
        String str2 = MediaHelper.concat3("lateinit property ", str, " has not been initialized");
        UninitializedPropertyAccessException exception = new UninitializedPropertyAccessException(str2);
        trimStackTrace(exception, MediaUtil.class.getName());
        throw exception;
    }

    public static final Integer boxInt(int i) {
        return new Integer(i);
    }

    public static void requireNotNull(Object obj) {
        if (obj == null) {
            NullPointerException exception = new NullPointerException();
            trimStackTrace(exception, MediaUtil.class.getName());
            throw exception;
        }
    }

    /**
     * The message is str as given, unlike checkNotNullNamed, which appends " must not be null".
     */
    public static void checkNotNullParam(Object obj, String str) {
        if (obj == null) {
            NullPointerException exception = new NullPointerException(str);
            trimStackTrace(exception, MediaUtil.class.getName());
            throw exception;
        }
    }

    public static void checkNotNullNamed(Object obj, String str) {
        if (obj == null) {
            NullPointerException exception = new NullPointerException(MediaHelper.concat2(str, " must not be null"));
            trimStackTrace(exception, MediaUtil.class.getName());
            throw exception;
        }
    }

    /**
     * The first loop finds the first frame of this class, and the second skips every consecutive
     * frame of this class. The frame left over is the caller the message names. When lastIndex
     * calls this method, that frame is the method that called lastIndex, because lastIndex is
     * itself in this class.
     */
    public static void checkParameterNotNull(Object obj, String str) {
        if (obj == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = MediaUtil.class.getName();
            int i = 0;
            while (!stackTrace[i].getClassName().equals(name)) {
                i++;
            }
            while (stackTrace[i].getClassName().equals(name)) {
                i++;
            }
            StackTraceElement stackTraceElement = stackTrace[i];
            String str2 = "Parameter specified as non-null is null: method " + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ", parameter " + str;
            NullPointerException exception = new NullPointerException(str2);
            trimStackTrace(exception, MediaUtil.class.getName());
            throw exception;
        }
    }

    /**
     * Only values of 1 or more pass. For example, 0 throws with the message "Expected positive
     * parallelism level, but got 0".
     */
    public static final void requirePositiveParallelism(int i) {
        boolean z = false;
        if (i >= 1) {
            z = true;
        }
        if (!z) {
            String concatInt;
            IllegalArgumentException illegalArgumentException;
            concatInt = MediaHelper.concatInt("Expected positive parallelism level, but got ", i);
            illegalArgumentException = new IllegalArgumentException(concatInt.toString());
            throw illegalArgumentException;
        }
    }

    /**
     * Only the stored value "system", or a missing key (which defaults to it), leaves the context
     * untouched. "en" selects English, and every other stored value selects Simplified Chinese.
     */
    public static Context applyLanguageContext(Context context) {
        Configuration configuration;
        Locale locale;
        SharedPreferences prefs = context.getSharedPreferences(
                "dradetix_state",
                Context.MODE_PRIVATE);

        String currentLocale = prefs.getString(
                "language",
                "system");
        if ("system".equals(currentLocale)) {
            return context;
        } else {
            if ("en".equals(currentLocale)) {
                locale = Locale.ENGLISH;
            } else {
                locale = Locale.SIMPLIFIED_CHINESE;
            }
            // This changes the process-wide default locale, not just the returned context. The
            // configuration is copied first, so the original context's resources keep their
            // settings.
            Locale.setDefault(locale);
            configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
    }

    // Reads the 33-bit PCR from the adaptation field of a transport stream packet.
    public static long readPcrTimestamp(ParsableByteArray packet, int startOfPacket, int pcrPid) {
        // The skip is relative to the array's current position. Each failure path returns
        // -9223372036854775807, one above Long.MIN_VALUE.
        packet.skipBytes(startOfPacket);
        // Five bytes are needed: the 4-byte packet header plus the adaptation field length byte.
        if (packet.bytesLeft() < 5) {
            return -9223372036854775807L;
        }
        int header = packet.readInt();
        // This is the transport error indicator bit. A packet marked as errored yields no PCR.
        if ((0x800000 & header) != 0) {
            return -9223372036854775807L;
        }
        // This masks out the 13-bit PID from the header and compares it with pcrPid.
        if ((0x1fff00 & header) >> 8 != pcrPid) {
            return -9223372036854775807L;
        }
        // This bit says an adaptation field is present. Without it, no PCR can follow.
        if (((header & 0x20) != 0 ? 1 : 0) == 0) {
            return -9223372036854775807L;
        }
        // The conditions short-circuit in order, and each read advances the position. So the flags
        // byte is read only after the length is at least 7 and at least 7 bytes remain. A 0x10
        // flag bit means a PCR is present.
        if (packet.readUnsignedByte() >= 7 && packet.bytesLeft() >= 7
                && ((packet.readUnsignedByte() & 0x10) == 16 ? 1 : 0) != 0) {
            byte[] bytes = new byte[6];
            packet.readBytes(bytes, 0, 6);
            // The five shifts join 8+8+8+8+1 bits into the 33-bit base, and the sixth byte read is
            // not used. For example, bytes 00 00 00 01 80 give (1 << 1) | (0x80 >> 7) = 3.
            return (bytes[0] & 0xffL) << 25 | (bytes[1] & 0xffL) << 17 | (bytes[2] & 0xffL) << 9
                    | (bytes[3] & 0xffL) << 1 | (bytes[4] & 0xffL) >> 7;
        }
        return -9223372036854775807L;
    }

    public static boolean sniffMp4Boxes(ExtractorInput input, boolean fragmented, boolean acceptHeic)
            throws EOFException, InterruptedIOException, AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, HttpDataSource.HttpDataSourceException, DataSourceException,
            RawResourceDataSource.RawResourceDataSourceException, UdpDataSource.UdpDataSourceException {
        long inputLength = input.getLength();
        long length = inputLength;
        // The search window is the whole input when its length is known and at most 4096 bytes;
        // otherwise it is 4096. A 1000-byte input gives 1000, while an unknown length (-1) or a
        // 10000-byte input gives 4096.
        int bytesToSearch = (int) (length != -1L && inputLength <= 4096L ? inputLength : 4096L);
        ParsableByteArray buffer = new ParsableByteArray(64);
        int bytesSearched = 0;
        int foundGoodFileType = 0;
        boolean isFragmented;
        while (true) {
            if (bytesSearched < bytesToSearch) {
                buffer.reset(8);
                // End of input ends the scan as not fragmented. The scan only peeks, so the input
                // keeps its read position.
                if (input.peekFully(buffer.getData(), 0, 8, true)) {
                    long atomSize = buffer.readUnsignedInt();
                    int atomType = buffer.readInt();
                    int headerSize = 16;
                    // A size of 1 means a 64-bit size follows the type field, so the header grows
                    // to 16 bytes.
                    if (atomSize == 1L) {
                        input.peekFully(buffer.getData(), 8, 8);
                        buffer.setPosition(8);
                        atomSize = buffer.readLong();
                    } else {
                        if (atomSize == 0L) {
                            long endPosition = input.getLength();
                            if (endPosition != -1L) {
                                // The peek position is already past the 8 header bytes, so adding
                                // 8 makes the size cover the header too. When the length is
                                // unknown, the size stays 0 and fails the check below.
                                atomSize = endPosition - input.getPeekPosition() + 8;
                            }
                        }
                        headerSize = 8;
                    }
                    long header = headerSize;
                    if (atomSize < header) {
                        return false;
                    }
                    bytesSearched += headerSize;
                    // moov
                    if (atomType == 1836019574) {
                        // The moov data is not skipped, so its child atoms are scanned next. The
                        // window grows by the atom's size but never past a known input length.
                        bytesToSearch += (int) atomSize;
                        if (length != -1L && bytesToSearch > inputLength) {
                            bytesToSearch = (int) inputLength;
                        }
                        continue;
                    }
                    // moof, mvex
                    if (atomType == 1836019558 || atomType == 1836475768) {
                        isFragmented = true;
                        break;
                    }
                    // Only atoms lying wholly inside the window are skipped. One that reaches
                    // past the window ends the scan as not fragmented.
                    if (bytesSearched + atomSize - header < bytesToSearch) {
                        int atomDataSize = (int) (atomSize - header);
                        bytesSearched += atomDataSize;
                        // ftyp
                        if (atomType == 1718909296) {
                            if (atomDataSize < 8) {
                                return false;
                            }
                            buffer.reset(atomDataSize);
                            input.peekFully(buffer.getData(), 0, atomDataSize);
                            // The data is read in 4-byte slots: slot 0 is the major brand, slot 1
                            // (the minor version) is skipped, and the rest are compatible brands.
                            // For example, 16 bytes give 4 slots and 2 compatible brands.
                            int brandsCount = atomDataSize / 4;
                            for (int i = 0; i < brandsCount; i++) {
                                if (i == 1) {
                                    // minor version
                                    buffer.skipBytes(4);
                                } else {
                                    int brand = buffer.readInt();
                                    int compatible;
                                    check: {
                                        // "3gp" prefix, or "heic" when accepted
                                        if (brand >>> 8 != 3368816 && (brand != 1751476579 || !acceptHeic)) {
                                            int[] knownTypes = KNOWN_FOURCC_TYPES;
                                            int j = 0;
                                            while (true) {
                                                if (j >= 29) {
                                                    compatible = 0;
                                                    break check;
                                                }
                                                if (knownTypes[j] == brand) {
                                                    break;
                                                }
                                                j++;
                                            }
                                        }
                                        compatible = 1;
                                    }
                                    // The first compatible brand is enough. Even then, the scan
                                    // goes on so that fragmentation can still be detected.
                                    if (compatible != 0) {
                                        foundGoodFileType = 1;
                                        break;
                                    }
                                }
                            }
                            if (foundGoodFileType == 0) {
                                return false;
                            }
                            continue;
                        }
                        if (atomDataSize != 0) {
                            input.advancePeekPosition(atomDataSize);
                        }
                        continue;
                    }
                }
            }
            isFragmented = false;
            break;
        }
        // An input is accepted only when a compatible ftyp was seen and its fragmentation matches
        // the caller's expectation. So an input with no ftyp atom is always rejected.
        return foundGoodFileType != 0 && fragmented == isFragmented;
    }

    /**
     * Drops every frame up to and including the last one from class className. If none matches,
     * the trace is kept whole.
     */
    public static Throwable trimStackTrace(Throwable throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int length = stackTrace.length;
        int i = -1;
        for (int i2 = 0; i2 < length; i2++) {
            if (className.equals(stackTrace[i2].getClassName())) {
                i = i2;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, i + 1, length));
        return throwable;
    }

    /**
     * The unchecked cast to the type variable is erased. This lets any Throwable, checked ones
     * included, be thrown without being declared or wrapped. The method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * This allows any value from 1 to Long.MAX_VALUE.
     */
    public static long getSystemPropertyLongMin(String str, long defaultValue) {
        return MediaUtil.getSystemPropertyLong(str, defaultValue, 1L, Long.MAX_VALUE);
    }

    public static final void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }


    public static long addScaledDuration(long baseTimeUs,
                                         long videoPtsUs, long audioPtsUs, int sampleRate) {
        // scaleLargeTimestamp computes the difference times 1000000 divided by sampleRate without
        // overflowing. For example, a difference of 48000 at a sampleRate of 48000 adds 1000000 to
        // baseTimeUs.
        return baseTimeUs + Util.scaleLargeTimestamp(videoPtsUs - audioPtsUs, 1000000L, sampleRate);
    }

    /**
     * Same-class spans that overlap but differ in range or flags are kept. Only exact duplicates
     * are replaced, so calling this twice for the same range leaves one span. The argument what
     * must be non-null, since its class is read.
     */
    public static void setUniqueSpan(Spannable builder, Object what,
                                     int start, int end) {
        // 查找该区域内与新Span同类型的Span
        Object[] existingSpans =
                builder.getSpans(start, end, what.getClass());

        for (Object span : existingSpans) {
            // 范围和标志完全相同的同类型Span将被移除
            if (builder.getSpanStart(span) == start &&
                    builder.getSpanEnd(span) == end &&
                    builder.getSpanFlags(span) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                builder.removeSpan(span);
            }
        }
        // 添加新的Span
        builder.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static final long millisToNanos(long millis) {
        // Zero and negative values give 0. Values from 9223372036854 up give Long.MAX_VALUE, so
        // the multiplication below can never overflow. For example, 5 gives 5000000.
        return millis > 0L ? millis >= 9223372036854L ? Long.MAX_VALUE : 1000000L * millis : 0L;
    }

    public static final List singletonListOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        // If this check fails, the message reads "singletonList(...) must not be null".
        checkNotNullNamed(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * When the property is absent, defaultValue is returned without the range check. When it is
     * present, it must parse as a whole decimal long within minValue..maxValue, or an
     * IllegalStateException is thrown.
     */
    public static final long getSystemPropertyLong(String str, long defaultValue, long minValue, long maxValue) {
        String systemProperty = MediaUtil.getSystemProperty(str);
        if (systemProperty != null) {
            int length = systemProperty.length();
            Long parsed;
            parse: {
                invalid: {
                    if (length != 0) {
                        char first = systemProperty.charAt(0);
                        long limit = -9223372036854775807L;
                        int negative;
                        int index;
                        // This is the same test as first < '0'. Such a character can only be a
                        // sign, and a lone sign with no digits is invalid.
                        if ((first < '0' ? -1 : first == '0' ? 0 : 1) < 0) {
                            if (length == 1) {
                                break invalid;
                            }
                            if (first != '-') {
                                if (first != '+') {
                                    break invalid;
                                }
                                negative = 0;
                                index = 1;
                            } else {
                                // A negative number may reach Long.MIN_VALUE, while a positive one
                                // keeps the limit of -Long.MAX_VALUE.
                                limit = Long.MIN_VALUE;
                                index = 1;
                                negative = index;
                            }
                        } else {
                            index = 0;
                            negative = index;
                        }
                        // accumulated as a negative number to cover Long.MIN_VALUE
                        long result = 0L;
                        // The starting value is a placeholder. The first time result drops below
                        // it, the bound is replaced with limit / 10 and checked again, and a
                        // second drop ends parsing as invalid.
                        long limitBeforeMul = -256204778801521550L;
                        while (true) {
                            if (index >= length) {
                                if (negative != 0) {
                                    parsed = result;
                                    break parse;
                                }
                                parsed = -result;
                                break parse;
                            }
                            int digit = Character.digit((int) systemProperty.charAt(index), 10);
                            if (digit < 0) {
                                break;
                            }
                            if (result < limitBeforeMul) {
                                if (limitBeforeMul != -256204778801521550L) {
                                    break;
                                }
                                limitBeforeMul = limit / 10;
                                if (result < limitBeforeMul) {
                                    break;
                                }
                            }
                            long scaled = result * 10;
                            long digitValue = digit;
                            // Each step does result = result * 10 - digit, rejecting any step that
                            // would pass limit. For example, "-12" goes 0, -1, -12 and stays
                            // negative, while "+7" goes to -7 and is negated to 7.
                            if (scaled < limit + digitValue) {
                                break;
                            }
                            result = scaled - digitValue;
                            index++;
                        }
                    }
                }
                parsed = null;
            }
            if (parsed == null) {
                throw new IllegalStateException(("System property '" + str + "' has unrecognized value '" + systemProperty + "'").toString());
            }
            defaultValue = parsed;
            // The range check applies only to a parsed value, never to a default.
            if ((minValue <= defaultValue && defaultValue <= maxValue ? 1 : 0) == 0) {
                throw new IllegalStateException(("System property '" + str + "' should be in range " + minValue + ".." + maxValue + ", but is '" + defaultValue + "'").toString());
            }
        }
        return defaultValue;
    }

    public static int getSystemPropertyInt(String str, int defaultValue, int minValue, int maxValue, int mask) {
        // Bit 4 of mask forces the minimum to 1, and bit 8 forces the maximum to
        // Integer.MAX_VALUE. The cast to int stays exact for parsed values when both bounds fit in
        // an int.
        return (int) getSystemPropertyLong(str, defaultValue, (mask & 4) != 0 ? 1 : minValue,
                (mask & 8) != 0 ? Integer.MAX_VALUE : maxValue);
    }

    public static final boolean getSystemPropertyBoolean(String str, boolean z) {
        String systemProperty = MediaUtil.getSystemProperty(str);
        // A present value counts as true only if it is "true" in any case. Any other present text
        // gives false rather than the default.
        return systemProperty != null ? Boolean.parseBoolean(systemProperty) : z;
    }

    public static final String getSystemProperty(String str) {
        try {
            // A SecurityException is treated as an absent property, so callers fall back to their
            // default.
            return System.getProperty(str);
        } catch (SecurityException unused) {
            return null;
        }
    }

    public static DataSpec buildRtpDataSpec(int sdpPort) {
        return new DataSpec(
                Uri.parse(Util.format("%s:%d", "rtp://0.0.0.0", sdpPort)),
                0L,
                1,
                null,
                Collections.emptyMap(),
                0L,
                -1L,
                null,
                0,
                null);
    }

    public static final int lastIndex(List list) {
        checkParameterNotNull(list, "<this>");
        // An empty list gives -1.
        return list.size() - 1;
    }

    static {
        SENTINEL = new Sentinel();
        RESUME_TOKEN = new Symbol("RESUME_TOKEN");
        REMOVED_TASK = new Symbol("REMOVED_TASK");
        CLOSED_EMPTY = new Symbol("CLOSED_EMPTY");
        NO_DECISION = new Symbol("NO_DECISION");
        CONDITION_FALSE = new Symbol("CONDITION_FALSE");
    }
}
