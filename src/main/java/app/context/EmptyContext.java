package app.context;

import app.media.MediaUtil;

import kotlin.jvm.functions.Function2;

import java.io.Serializable;

/**
 * Empty checks compare with == against EMPTY, so any other instance would not count as empty.
 */
public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext EMPTY = new EmptyContext();

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        return initial;
    }

    @Override
    public <E extends Element> E get(Key<E> key) {
        MediaUtil.checkParameterNotNull(key, "key");
        return null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public CoroutineContext minusKey(Key<?> key) {
        MediaUtil.checkParameterNotNull(key, "key");
        return this;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Adding to the empty context yields the other context unchanged.
        MediaUtil.checkParameterNotNull(context, "context");
        return context;
    }
}
