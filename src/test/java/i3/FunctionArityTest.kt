/*
 * Checks v_2's a, b and c against function objects. The assertions expect a to hand back the same
 * object when the arity matches and null for null. They expect b to give 2 for a two-argument
 * reference and -1 for a String, and c to answer by arity. A mismatch is expected to throw
 * ClassCastException naming the FunctionN type.
 */
package i3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FunctionArityTest {
    private fun sum(a: Int, b: Int) = a + b

    @Test
    fun checksAndCastsByArity() {
        // inc takes one argument, so arity 1 matches and arity 2 does not.
        val inc: (Int) -> Int = { it + 1 }
        assertSame(inc, v_2.a(inc, 1))
        assertTrue(v_2.c(inc, 1))
        assertEquals(2, v_2.b(::sum))
        assertNull(v_2.a(null, 3))
    }

    @Test
    fun wrongArityThrowsClassCastExceptionNamingTheType() {
        val inc: (Int) -> Int = { it + 1 }
        val e = assertThrows(ClassCastException::class.java) { v_2.a(inc, 2) }
        assertTrue(e.message!!.endsWith(" cannot be cast to kotlin.jvm.functions.Function2"))
        assertNotEquals(v_2::class.java.name, e.stackTrace[0].className)

        val s = assertThrows(ClassCastException::class.java) { v_2.a("x", 0) }
        assertEquals("java.lang.String cannot be cast to kotlin.jvm.functions.Function0", s.message)
        assertEquals(-1, v_2.b("x"))
        assertFalse(v_2.c(null, 0))
    }
}
