package app.context;

/**
 * The context travels with the continuation. resumeWith receives the result as a plain Object.
 */
public interface Continuation<T> {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
