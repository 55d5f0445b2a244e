/*
 * Backs the Kotlin platform random API with the calling thread's ThreadLocalRandom: nextInt
 * forwards its half-open range unchanged, and getImpl returns that same per-thread generator after
 * a null check.
 */
package app.random;

import app.media.MediaUtil;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
    @Override
    public final int nextInt(int from, int until) {
        return ThreadLocalRandom.current().nextInt(from, until);
    }

    @Override
    public final Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        MediaUtil.checkNotNullNamed(current, "current(...)");
        return current;
    }
}
