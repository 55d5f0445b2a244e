// Stand-in for an obfuscated library type: a source of random numbers.
package rng;

import java.util.Random;

public abstract class RandomProvider {
    public abstract int nextIntInRange(int from, int until);

    public abstract Random getRandom();
}
