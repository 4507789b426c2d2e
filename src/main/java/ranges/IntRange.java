package ranges;

import app.intrinsics.DefaultConstructorMarker;

/**
 * Closed integer range with a step of 1.
 */
public final class IntRange extends IntProgression {
    public static final Companion Companion = new Companion(null);
    /**
     * (1, 0) is empty because its start exceeds its end.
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
        // Any two empty ranges are equal, whatever their bounds.
        return (other instanceof IntRange) && (isEmpty() && ((IntRange) other).isEmpty() || (a() == ((IntRange)other).a() && b() == ((IntRange)other).b()));
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            // Every empty range hashes to -1, which matches equals treating all empty ranges as
            // equal.
            return -1;
        }
        // For 2..5 the hash is 2 * 31 + 5 = 67.
        return (a() * 31) + b();
    }

    @Override
    public String toString() {
        return a() + ".." + b();
    }

    public boolean contains(int value) {
        return a() <= value && value <= b();
    }

    public Integer getEndInclusive() {
        return Integer.valueOf(b());
    }

    public Integer getStart() {
        return Integer.valueOf(a());
    }

    @Override
    public boolean isEmpty() {
        // Empty whenever the start exceeds the end.
        return a() > b();
    }
}
