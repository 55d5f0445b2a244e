package app.context;

import app.media.MediaUtil;

import kotlin.jvm.functions.Function1;

public abstract class AbstractKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
    public final Function1<CoroutineContext.Element, E> castFunction;
    public final CoroutineContext.Key<?> topKey;

    public AbstractKey(CoroutineContext.Key<B> key, Function1<? super CoroutineContext.Element, ? extends E> castFunction) {
        MediaUtil.checkParameterNotNull(key, "baseKey");
        this.castFunction = (Function1<CoroutineContext.Element, E>) castFunction;
        // Walks down to the root base key, so keys derived from derived keys all share one topKey.
        this.topKey = key instanceof AbstractKey ? ((AbstractKey<?, ?>) key).topKey : key;
    }

    public final E cast(CoroutineContext.Element element) {
        // The result is whatever castFunction returns for this element.
        MediaUtil.checkParameterNotNull(element, "element");
        return (E) this.castFunction.invoke(element);
    }
}
