/*
 * Checks that ThreadLocalRandomProvider's random is the calling thread's ThreadLocalRandom and
 * that it stays within a requested bound.
 */
package random

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProviderTest {
    @Test
    fun givesTheCallingThreadsGenerator() {
        val random = ThreadLocalRandomProvider().random
        assertSame(ThreadLocalRandom.current(), random)
        assertTrue(random.nextInt(10) in 0..9)
    }
}
