/*
 * Clamps ints and longs to bounds, and builds ascending int ranges and descending progressions.
 */
package ranges;

import kotlin.ranges.IntProgression;

class RangesKt {
    public static int coerceAtLeast(int value, int minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue <= maximumValue) {
            // coerceIn(15, 0, 10) returns 10 and coerceIn(-3, 0, 10) returns 0.
            return value < minimumValue ? minimumValue : value > maximumValue ? maximumValue : value;
        } else {
            throw new IllegalArgumentException(
                "Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
    }

    public static IntProgression downTo(int start, int endInclusive) {
        // downTo(5, 1) yields 5, 4, 3, 2, 1; when start is below endInclusive the progression is
        // empty.
        return IntProgression.Companion.fromClosedRange(start, endInclusive, -1);
    }

    public static long coerceAtLeast(long value, long minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static long coerceAtMost(long value, long maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static IntRange until(int start, int endExclusive) {
        // Here endExclusive - 1 would wrap to Integer.MAX_VALUE, so the empty range is returned
        // instead. until(0, 3) gives 0..2, and until(3, 0) gives the empty 3..-1.
        if (endExclusive <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEmpty();
        }
        return new IntRange(start, endExclusive - 1);
    }
}
