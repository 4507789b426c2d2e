package app.random;

import java.util.Random;

/**
 * Hands out the java.util.Random that random numbers are drawn from; subclasses decide which one.
 */
public abstract class RandomBase {
    /**
     * Callers draw from whatever this returns; any seeding is the subclass's choice.
     */
    public abstract Random getRandom();
}
