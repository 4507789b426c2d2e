/*
 * Yields the ints of an arithmetic progression from first to last by step, stopping after the
 * value equal to last. Last must be first plus a whole number of steps, as IntProgression
 * provides.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private boolean active;
    private final int last;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;

        // A progression that runs against its step, such as 5 to 1 by +1, is empty from the start.
        this.active = step > 0 ? first <= last : first >= last;
        this.next = active ? first : last;
    }

    @Override
    public boolean hasNext() {
        return active;
    }

    @Override
    public int nextInt() {
        int value = next;
        // Example: 1 to 5 by 2 returns 1, 3, then 5, which clears active; a further call finds
        // next still at last and throws.
        if (value == last) {
            if (!active) {
                throw new NoSuchElementException();
            }
            active = false;

        } else {
            next += step;
        }

        return value;
    }
}
