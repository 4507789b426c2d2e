package random;

import kotlin.jvm.internal.Intrinsics;
import app.random.RandomBase;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Returns the calling thread's own generator, so threads never share one Random instance.
 */
public final class ThreadLocalRandomProvider extends RandomBase {
    @Override
    public Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current()");
        return current;
    }
}
