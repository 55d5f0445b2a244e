package app.dradetix.service;

import java.io.File;
import java.util.function.ToLongFunction;

import net.evsara.dradetix.manager.LiveRecorder;

/**
 * Kinds 0 and 1 both give File.lastModified(). Every other kind reads SessionInfo.timestamp. A
 * mismatched object throws ClassCastException.
 */
public final class FileTimeKey implements ToLongFunction {

    public static final FileTimeKey FILE_TIME = new FileTimeKey(0);
    public static final FileTimeKey FILE_TIME_ALT = new FileTimeKey(1);
    public static final FileTimeKey SESSION_TIME = new FileTimeKey(2);

    public final int kind;

    public FileTimeKey(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object obj) {
        switch (kind) {
            case 0:
                return ((File) obj).lastModified();
            case 1:
                return ((File) obj).lastModified();
            default:
                return ((LiveRecorder.SessionInfo) obj).timestamp;
        }
    }
}
