/*
 * Closed int range with step 1, built on IntProgression, that treats every empty range as equal to
 * every other. equals, hashCode and toString go by first and last, and contains tests membership
 * without iterating.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {
    public static final Companion Companion = new Companion(null);
    /**
     * 1..0 is the shared empty value that getEmpty returns.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final IntRange getEmpty() {
            return IntRange.getEmpty();
        }
    }

    public static IntRange getEmpty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        // Any two empty ranges are equal whatever their bounds, such as 1..0 and 5..2; non-empty
        // ranges must match at both ends.
        return (other instanceof IntRange) && (isEmpty() && ((IntRange) other).isEmpty() || (getFirst() == ((IntRange)other).getFirst() && getLast() == ((IntRange)other).getLast()));
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            // Returning -1 for every empty range keeps hashCode consistent with equals; 2..5
            // hashes to 2*31 + 5 = 67.
            return -1;
        }
        return (getFirst() * 31) + getLast();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public boolean contains(int value) {
        return getFirst() <= value && value <= getLast();
    }

    public Integer getEndInclusive() {
        return Integer.valueOf(getLast());
    }

    public Integer getStart() {
        return Integer.valueOf(getFirst());
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }
}
