package app.context;

import app.media.MediaUtil;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * An immutable set of elements indexed by key. Operations return new contexts and never change the
 * receiver.
 */
public interface CoroutineContext {
    CoroutineContext minusKey(Key<?> key);

    CoroutineContext plus(CoroutineContext context);

    <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation);

    <E extends Element> E get(Key<E> key);

    public static final class ContextPlus {
        // Folds each element into the accumulated context, keeping the continuation interceptor last.
        public static final class PlusAccumulator extends Lambda implements Function2 {
            public static final PlusAccumulator ACCUMULATOR = new PlusAccumulator();

            public PlusAccumulator() {
                super(2);
            }

            @Override
            public Object invoke(Object obj, Object obj2) {
                CoroutineContext acc = (CoroutineContext) obj;
                Element element = (Element) obj2;
                CoroutineContext result = element;
                MediaUtil.checkParameterNotNull(acc, "acc");
                MediaUtil.checkParameterNotNull(result, "element");
                // Drop any element with the same key, so the new element replaces it rather than
                // appearing twice.
                CoroutineContext left = acc.minusKey(element.getKey());
                // If nothing else is left, the result is the element on its own.
                if (left != EmptyContext.EMPTY) {
                    int initialValue = ContinuationInterceptor.INITIAL_VALUE;
                    ContinuationInterceptor.ContinuationKey continuationKey = ContinuationInterceptor.ContinuationKey.INSTANCE;
                    ContinuationInterceptor cInterceptor = left.get(continuationKey);
                    if (cInterceptor == null) {
                        result = new CombinedContext(left, element);
                    } else {
                        // Example: acc is (A, I) with interceptor I, and the element is B.
                        // minusKey is A, so the result is ((A, B), I).
                        CoroutineContext minusKey = left.minusKey(continuationKey);
                        if (minusKey == EmptyContext.EMPTY) {
                            // Only the interceptor was left, so the result is the element followed
                            // by the interceptor.
                            result = new CombinedContext(result, cInterceptor);
                        } else {
                            result = new CombinedContext(new CombinedContext(minusKey, element), cInterceptor);
                        }
                    }
                }
                return result;
            }
        }

        /**
         * Elements of context2 win on key clashes. An empty context2 returns context unchanged,
         * with no allocation.
         */
        public static CoroutineContext plus(CoroutineContext context, CoroutineContext context2) {
            MediaUtil.checkParameterNotNull(context2, "context");
            if (context2 == EmptyContext.EMPTY) {
                return context;
            }
            // Starts from the left context and adds each element of context2 in turn.
            return (CoroutineContext) context2.fold(context, PlusAccumulator.ACCUMULATOR);
        }
    }

    public static abstract interface Element extends CoroutineContext {
        Key<?> getKey();

        @Override
        <E extends Element> E get(Key<E> key);

        public static final class ElementOps {
            /**
             * A single element is its own context: a matching key leaves it empty, any other key
             * leaves it unchanged.
             */
            public static CoroutineContext minusKey(Element element, Key<?> key) {
                MediaUtil.checkParameterNotNull(key, "key");
                if (!MediaUtil.areEqual(element.getKey(), key)) {
                    return element;
                }
                return EmptyContext.EMPTY;
            }

            public static CoroutineContext plus(Element element, CoroutineContext context) {
                MediaUtil.checkParameterNotNull(context, "context");
                if (context == EmptyContext.EMPTY) {
                    return element;
                }
                return (CoroutineContext) context.fold(element, ContextPlus.PlusAccumulator.ACCUMULATOR);
            }

            /**
             * Returns this element only when its key equals the requested key, otherwise null. The
             * cast to E is unchecked.
             */
            public static <E extends Element> E get(Element element, Key<E> key) {
                MediaUtil.checkParameterNotNull(key, "key");
                if (!MediaUtil.areEqual(element.getKey(), key)) {
                    element = null;
                }
                return (E) element;
            }
        }
    }

    public static abstract interface Key<E extends Element> {}
}
