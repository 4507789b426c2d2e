/*
 * Pins down this package's RangesKt functions, IntRange and IntProgressionIterator. The tests
 * cover the half-open until, downTo, stepped iteration and clamping, the equality and hash of
 * empty ranges, and the edges at Int.MIN_VALUE and Int.MAX_VALUE.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {
    @Test
    fun rangesProgressionsAndCoercion() {
        val range = RangesKt.until(2, 6)
        assertEquals(IntRange(2, 5), range)
        // toString prints first..last, so until(2, 6) shows its inclusive end, 5.
        assertEquals("2..5", range.toString())
        assertTrue(range.contains(5))
        assertFalse(range.contains(6))
        assertEquals(listOf(2, 3, 4, 5), range.toList())
        assertEquals(listOf(5, 4, 3, 2), RangesKt.downTo(5, 2).toList())
        // Stepping by 3 from 1 lands on 7 exactly: 1, 4, 7.
        assertEquals(listOf(1, 4, 7), IntProgressionIterator(1, 7, 3).asSequence().toList())
        assertEquals(5, RangesKt.coerceIn(9, 0, 5))
        assertEquals(0, RangesKt.coerceIn(-3, 0, 5))
        assertEquals(0, RangesKt.coerceAtLeast(-1, 0))
        assertEquals(5L, RangesKt.coerceAtMost(9L, 5L))
    }

    @Test
    fun emptyRangesAreEqualAndHashAlike() {
        // Any range with first > last is empty, and empty ranges are equal and hash alike whatever
        // their bounds.
        assertEquals(IntRange(1, 0), IntRange(9, 3))
        assertEquals(IntRange(1, 0).hashCode(), IntRange(9, 3).hashCode())
        assertEquals(IntRange.getEmpty(), IntRange(9, 3))
        // An empty range never equals a one-element range.
        assertNotEquals(IntRange(9, 3), IntRange(3, 3))
        assertEquals(IntRange(2, 5).hashCode(), IntRange(2, 5).hashCode())
    }

    @Test
    fun untilMinValueIsEmpty() {
        // until(a, b) is a..b-1, and here b-1 would wrap to Int.MAX_VALUE, so the result must be
        // the empty range instead.
        val range = RangesKt.until(0, Int.MIN_VALUE)
        assertTrue(range.isEmpty())
        assertEquals(IntRange.getEmpty(), range)
        // An end of MIN_VALUE + 1 gives the single value MIN_VALUE.
        assertEquals(IntRange(Int.MIN_VALUE, Int.MIN_VALUE), RangesKt.until(Int.MIN_VALUE, Int.MIN_VALUE + 1))
    }

    @Test
    fun coerceInRefusesMinAboveMax() {
        assertThrows(IllegalArgumentException::class.java) { RangesKt.coerceIn(3, 5, 1) }
    }

    @Test
    fun iterationEndsAtTheLastValue() {
        // Ending at MAX_VALUE must stop there instead of overflowing to MIN_VALUE.
        val top = IntProgressionIterator(Int.MAX_VALUE - 2, Int.MAX_VALUE, 1)
        assertEquals(listOf(Int.MAX_VALUE - 2, Int.MAX_VALUE - 1, Int.MAX_VALUE), top.asSequence().toList())
        assertFalse(top.hasNext())
        // Past the last value, nextInt throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { top.nextInt() }
        // Counting down to MIN_VALUE with step -1 likewise stops without wrapping.
        val bottom = IntProgressionIterator(Int.MIN_VALUE + 1, Int.MIN_VALUE, -1)
        assertEquals(listOf(Int.MIN_VALUE + 1, Int.MIN_VALUE), bottom.asSequence().toList())
        // A start above the end with a positive step yields nothing.
        assertFalse(IntProgressionIterator(3, 1, 1).hasNext())
    }
}
