package app.random;

import app.media.MediaUtil;
import rng.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Each thread gets its own generator, so no Random is shared or locked between threads.
 */
public final class ThreadLocalRandomProvider extends RandomProvider {
    @Override
    public final int nextIntInRange(int from, int until) {
        return ThreadLocalRandom.current().nextInt(from, until);
    }

    /**
     * The returned instance belongs to the calling thread.
     */
    @Override
    public final Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        MediaUtil.checkNotNullNamed(current, "current(...)");
        return current;
    }
}
