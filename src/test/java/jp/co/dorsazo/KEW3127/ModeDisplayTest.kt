/*
 * Checks ModeDisplay.update, which takes a reading Record and a settings Record and keeps a list
 * of label and value rows. The assertions show it returns false when it starts the rows over and
 * true otherwise. Each test builds its records through Record.fill. JUnit makes a new instance per
 * test, so each test starts with a fresh ModeDisplay.
 */
package jp.co.dorsazo.KEW3127

import app.ringbuffer.Record
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModeDisplayTest {
    private val display = ModeDisplay(RuntimeEnvironment.getApplication())

    // Tag 0: mode code at column 6, SV step time (MMSS) at column 5
    private fun settings(mode: Int, svTime: String = "0100") =
        Record().apply { fill("00001000000010000100${svTime}${mode}050000500030003000400", 0) }

    // Tag 1: state, record count, data count, date, time, Ω, V, A, columns 8 and 9, step
    private fun reading(rc: Int, step: Int, state: Int = 1, dc: Int = 0, volt: String = "5000+02",
                        amp: String = "1234-06", c8: String = "2200-09", c9: String = "2150+00") =
        Record().apply {
            fill(String.format("%d%04d%04d240115123456%s%s%s%s%s%d",
                state, rc, dc, "1234+03", volt, amp, c8, c9, step), 1)
        }

    private fun rows() = display.rows.map { "${it[0]}=${it[1]}" }

    @Test
    fun modeChangeOrFallingCountResetsTableAndIrAddsPiDar() {
        val ir = settings(0)
        // The first reading starts the table with only the mode row, and update returns false.
        assertFalse(display.update(reading(1, 0), ir))
        assertEquals(listOf("Mode=IR"), rows())
        // Step 1 adds PI and step 2 adds DAR, both from column 9: "2150+00" becomes 2.15 and
        // "1870+00" becomes 1.87.
        assertTrue(display.update(reading(2, 1), ir))
        assertTrue(display.update(reading(3, 2, c9 = "1870+00"), ir))
        assertEquals(listOf("Mode=IR", "PI=2.15", "DAR=1.87"), rows())
        // A label already shown is replaced in place
        display.update(reading(4, 1, c9 = "3000+00"), ir)
        assertEquals(listOf("Mode=IR", "PI=3.00", "DAR=1.87"), rows())

        // A record count falling from 4 to 2 starts the table over, as does the switch to mode 2
        // below.
        assertFalse(display.update(reading(2, 1), ir))
        assertEquals(listOf("Mode=IR"), rows())
        assertFalse(display.update(reading(5, 1), settings(2)))
        assertEquals(listOf("Mode=SV"), rows())
    }

    @Test
    fun stepVoltageRowsFollowDataCountOverStepTime() {
        // Step time "0100" is one minute, so each 60 in the data count moves on one step.
        val sv = settings(3, "0100")
        display.update(reading(1, 0), sv)
        // Worked example: 30/60 is 0, giving SV1 = 500.0 V. 130/60 is 2, giving SV3 = 1.000 kV.
        // 200/60 is 3, giving SV4, where OL shows as None.
        display.update(reading(2, 0, dc = 30), sv)
        display.update(reading(3, 0, dc = 130, volt = "1000+03"), sv)
        display.update(reading(4, 0, dc = 200, volt = "  OL   "), sv)
        // 300 / 60 s is past the fifth step: no row; a record count of 9999 adds none either
        display.update(reading(5, 0, dc = 300), sv)
        display.update(reading(9999, 0, dc = 0), sv)
        assertEquals(listOf("Mode=SV", "SV1= 500.0 V", "SV3= 1.000kV", "SV4=None"), rows())
        // A step time of 0000 picks no step
        val noTime = settings(3, "0000")
        display.update(reading(1, 0), noTime)
        // The record count still rises, so update returns true even though no row is added.
        assertTrue(display.update(reading(2, 0, dc = 30), noTime))
        assertEquals(listOf("Mode=SV"), rows())
    }

    @Test
    fun ddRowsAtStep3OfType2AndBurnBreakRows() {
        val dd = settings(4)
        display.update(reading(1, 0), dd)
        // At step 3, state 1 adds nothing for DD. State 2 adds F from column 8 and A from the
        // current column.
        display.update(reading(2, 3, state = 1), dd)
        assertEquals(listOf("Mode=DD"), rows())
        display.update(reading(3, 3, state = 2), dd)
        // "2200-09" is 2.200 with prefix n, and "1234-06" is 1.234 with prefix μ.
        assertEquals(listOf("Mode=DD", "F= 2.200nF", "A= 1.234μA"), rows())

        val burn = settings(7)
        assertFalse(display.update(reading(1, 0), burn))
        assertEquals(listOf("Mode=Burn"), rows())
        // Burn (mode 7) takes its row at step 5 and Break (mode 6) at step 4, both from column 9.
        // "1500+03" gives 1.500 kV and "2500+02" gives 250.0 V.
        display.update(reading(2, 5, c9 = "1500+03"), burn)
        assertEquals(listOf("Mode=Burn", "Burn= 1.500kV"), rows())

        val brk = settings(6)
        display.update(reading(1, 0), brk)
        display.update(reading(2, 4, c9 = "2500+02"), brk)
        assertEquals(listOf("Mode=Break", "Break= 250.0 V"), rows())
    }
}
