package ranges;

import kotlin.ranges.IntProgression;

class RangesKt {
    public static int coerceAtLeast(int args, int minimumValue) {
        return args < minimumValue ? minimumValue : args;
    }

    public static int coerceAtMost(int args, int maximumValue) {
        return args > maximumValue ? maximumValue : args;
    }

    public static int coerceIn(int args, int minimumValue, int maximumValue) {
        // When minimum is above maximum, this throws IllegalArgumentException instead of picking a
        // bound.
        if (minimumValue <= maximumValue) {
            return args < minimumValue ? minimumValue : args > maximumValue ? maximumValue : args;
        } else {
            throw new IllegalArgumentException(
                "Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
    }

    public static IntProgression downTo(int start, int endInclusive) {
        // downTo(5, 2) yields 5, 4, 3, 2.
        return IntProgression.Companion.fromClosedRange(start, endInclusive, -1);
    }

    public static long coerceAtLeast(long args, long minimumValue) {
        return args < minimumValue ? minimumValue : args;
    }

    public static long coerceAtMost(long args, long maximumValue) {
        return args > maximumValue ? maximumValue : args;
    }

    public static IntRange until(int start, int endExclusive) {
        // When endExclusive is MIN_VALUE, endExclusive - 1 would wrap to Integer.MAX_VALUE, so the
        // empty range is returned instead. For example, until(0, 3) gives 0..2.
        if (endExclusive <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEmpty();
        }
        return new IntRange(start, endExclusive - 1);
    }
}
