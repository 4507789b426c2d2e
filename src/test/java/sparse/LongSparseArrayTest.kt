/*
 * Tests this package's LongSparseArray. The tests cover entries kept sorted by key whatever the
 * insertion order, lookups with and without a default, and index access after deletions. They also
 * cover insert reusing a deleted slot, growth from capacities 0 and 1, and a clone whose changes
 * and the original's don't reach each other.
 */
package sparse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LongSparseArrayTest {
    @Test
    fun keepsEntriesSortedByKey() {
        val map = LongSparseArray<String>()
        map.put(30, "c")
        map.put(10, "a")
        // insert adds a new key like put, and the key lands between the other two.
        map.insert(20, "b")
        assertEquals("{10=a, 20=b, 30=c}", map.toString())
        assertEquals("b", map.get(20))
        assertEquals("none", map.get(25, "none"))
        assertEquals(1, map.indexOfKey(20))
        // A missing key gives a negative index.
        assertTrue(map.indexOfKey(25) < 0)
        map.clear()
        assertEquals(0, map.size())
        assertNull(map.get(10))
    }

    @Test
    fun deletedEntriesDropOutOfIndexReads() {
        val map = LongSparseArray<String>()
        map.put(1, "a")
        map.put(2, "b")
        map.put(3, "c")
        // After a delete, size, keyAt and valueAt count only live entries, so index 1 is now key
        // 3.
        map.delete(2)
        assertNull(map.get(2))
        assertEquals(2, map.size())
        assertEquals(3L, map.keyAt(1))
        assertEquals("c", map.valueAt(1))
        map.removeAt(0)
        assertEquals("{3=c}", map.toString())
    }

    @Test
    fun insertReusesADeletedSlot() {
        val map = LongSparseArray<String>()
        map.put(10, "a")
        map.put(20, "b")
        map.put(30, "c")
        map.delete(20)
        // 15 takes its place in key order between 10 and 30, and inserting the existing key 30
        // replaces its value.
        map.insert(15, "x")
        map.insert(30, "z")
        assertEquals("{10=a, 15=x, 30=z}", map.toString())
    }

    @Test
    fun growsPastItsCapacity() {
        // Capacity 0 and keys put in descending order force both growth and inserts at the front.
        val empty = LongSparseArray<Long>(0)
        for (key in 99L downTo 0L) empty.put(key, key * 2)
        for (key in 100L until 150L) empty.put(key, key * 2)
        assertEquals(150, empty.size())
        for (i in 0 until 150) {
            assertEquals(i.toLong(), empty.keyAt(i))
            assertEquals(i * 2L, empty.valueAt(i))
        }

        // Full with a deleted slot: compacting makes the room instead of growing.
        val small = LongSparseArray<String>(1)
        small.put(1, "a")
        small.put(2, "b")
        small.delete(1)
        small.put(3, "c")
        small.put(4, "d")
        assertEquals("{2=b, 3=c, 4=d}", small.toString())
    }

    @Test
    fun cloneIsIndependent() {
        val map = LongSparseArray<String>()
        map.put(1, "a")
        map.put(2, "b")
        val copy = map.clone()
        map.delete(1)
        map.put(3, "c")
        // Inserting key 2 in the copy leaves the original's "b" in place.
        copy.insert(2, "B")
        assertEquals("{1=a, 2=B}", copy.toString())
        assertEquals("{2=b, 3=c}", map.toString())
    }
}
