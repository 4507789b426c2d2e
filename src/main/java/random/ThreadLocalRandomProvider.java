/*
 * Supplies RandomBase with the calling thread's ThreadLocalRandom, so each thread draws from its
 * own generator.
 */
package random;

import app.random.RandomBase;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomBase {
    @Override
    public Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
