package app.context;

public interface ContinuationInterceptor extends CoroutineContext.Element {

    /**
     * Always 0, as createInitialValue shows.
     */
    int INITIAL_VALUE = createInitialValue();
    final class ContinuationKey implements Key<ContinuationInterceptor> {
        /**
         * PlusAccumulator finds the interceptor through this single shared instance.
         */
        public static final ContinuationKey INSTANCE = new ContinuationKey();
    }
    void releaseInterceptedContinuation(Continuation<?> continuation);
    <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation);

    static int createInitialValue() {
        return 0;
    }
}
