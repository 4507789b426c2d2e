package sparse;

/**
 * Shared empty arrays, array sizing and key search for LongSparseArray.
 */
final class ContainerHelpers {
    // Shared by every empty map, so a map created with capacity 0 allocates nothing.
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Rounds a slot count up so a long[] of that length fills a power-of-two block of bytes less
     * a 12-byte array header. Example: idealLongArraySize(10) is 14, since 14 * 8 = 112 fits in 128 - 12.
     */
    static int idealLongArraySize(int need) {
        for (int i = 4; i < 32; i++) {
            // Example: need 1 gives 2 slots, since 8 <= 32 - 12 and 20 / 8 is 2.
            if (need * 8 <= (1 << i) - 12) {
                return ((1 << i) - 12) / 8;
            }
        }
        // Reached only when no block below 2^31 bytes fits; the count is kept as asked.
        return need;
    }

    /**
     * Binary search over the first size keys, which are sorted. Returns the key's index, or the
     * bitwise complement of the index at which it would be inserted.
     */
    static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        // Size 0 makes hi -1, so the search returns ~0 at once.
        int hi = size - 1;

        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even when lo + hi passes
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];

            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // ~lo is negative for every insertion point, including 0 (~0 is -1), so a negative result
        // always means not found.
        return ~lo;
    }
}
