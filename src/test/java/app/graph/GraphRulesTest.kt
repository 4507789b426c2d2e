/*
 * Checks the graph's data rules without a device: how Record splits a payload into columns by its
 * status, how RecordRingBuffer keeps and drops records, how ValueFormatter turns seven-character
 * readings into a number and an SI prefix, and how SeriesPainter sets the range that RulerPainter
 * labels. All readings come from one format string, so each test varies only the record count and
 * the Ω column. The ruler test collects drawn text through a Canvas subclass instead of reading
 * pixels.
 */
package app.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import app.model.Categories
import app.model.ValueSpec
import app.ringbuffer.Record
import app.ringbuffer.RecordRingBuffer
import jp.co.dorsazo.KEW3127.graph.GraphView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GraphRulesTest {
    /**
     * Builds a status-1 payload with rc as a four-digit record count and ohm as the Ω column.
     * Every other column is fixed, so reading(7) gives the column list checked in the first test.
     */
    private fun reading(rc: Int, ohm: String = "1234+03") =
        String.format("1%04d0010240115123456%s5000+021234-062200-092150+003", rc, ohm)

    /**
     * The buffer gets a main-looper Handler, but these tests only push, index and reset, and never
     * idle the looper.
     */
    private fun buffer(size: Int) = RecordRingBuffer(Record::class.java, size, Handler(Looper.getMainLooper()))

    @Test
    fun recordSplitsSettingsAndReadingLayouts() {
        val r = Record()
        // The status argument picks the layout: a digit string read as status 0 yields 13 columns,
        // and a reading read as status 1 yields 11.
        r.fill("00001000000010000100" + "0130" + "2" + "050000500030003000400", 0)
        assertEquals(0, r.status)
        assertEquals(13, r.columnCount)
        assertEquals(listOf("0130", "2", "05000", "05000", "3000", "3000", "4", "00"), (5..12).map { r.getItem(it) })

        r.fill(reading(7), 1)
        assertEquals(1, r.status)
        assertEquals(11, r.columnCount)
        assertEquals(listOf("1", "0007", "0010", "240115", "123456", "1234+03", "5000+02", "1234-06", "2200-09", "2150+00", "3"),
            (0..10).map { r.getItem(it) })

        // A short payload keeps the columns it reaches; the rest read as null
        r.fill("10012", 1)
        // Column 1 still takes four characters here, so a short payload is cut with the same
        // widths as a full reading.
        assertEquals(listOf("1", "0012", null), (0..2).map { r.getItem(it) })
    }

    @Test
    fun ringBufferKeepsOldestFirstAfterWrapping() {
        val b = buffer(3)
        b.push(reading(1), 1)
        b.push(reading(2), 1)
        // Index 0 is the first record pushed, and an index past the filled count returns null.
        assertEquals(listOf("0001", "0002"), (0..1).map { b[it]!!.getItem(1) })
        assertNull(b[2])
        (3..5).forEach { b.push(reading(it), 1) }
        // Pushing readings 3 to 5 into a size-3 buffer drops 1 and 2, the oldest ones. Index 0 is
        // then 0003, the oldest kept record, not the slot written last.
        assertEquals(3, b.size())
        assertEquals(listOf("0003", "0004", "0005"), (0..2).map { b[it]!!.getItem(1) })
        assertNull(b[3])
        // reset empties the buffer back to size 0.
        b.reset()
        assertEquals(0, b.size())
        assertNull(b[0])
    }

    @Test
    fun valueFormatterPrefixesPassThroughAndMalformedInput() {
        // The four digits are read as d.ddd and scaled by the power of ten after the sign. So
        // "1234+03" is 1.234 × 10³ = 1234.0, and "2000+00" below gives 2.0.
        val f = ValueFormatter("1234+03")
        assertEquals(1234.0, f.getValue(), 1e-9)
        assertTrue(f.isPositive())
        // splitValue keeps the mantissa and maps the exponent to a prefix: +03 gives k, +06 gives
        // M, -03 gives m and -06 gives μ.
        assertArrayEquals(arrayOf("1.234", "k"), f.splitValue("1234+03"))
        assertArrayEquals(arrayOf("1.234", "M"), f.splitValue("1234+06"))
        assertArrayEquals(arrayOf("1.234", "m"), ValueFormatter("").splitValue("1234-03"))
        assertArrayEquals(arrayOf("1.234", "μ"), ValueFormatter("").splitValue("1234-06"))
        // A zero mantissa prints as "0" with a blank prefix, even with an exponent of -03.
        assertArrayEquals(arrayOf("0", " "), ValueFormatter("").splitValue("0000-03"))

        // "OL", "----" and "9999" are not parsed: they are the label with a blank prefix, the
        // earlier value is kept
        val g = ValueFormatter("2000+00")
        listOf("  OL   ", "----+--", "9999+03").forEach {
            assertArrayEquals(arrayOf(it, " "), g.splitValue(it))
        }
        g.setValue("  OL   ")
        // 2.0 is "2000+00" from the constructor, read as 2.000 × 10⁰.
        assertEquals(2.0, g.getValue(), 0.0)

        // A length other than seven parses nothing; a malformed number, no prefix left, or null
        // gives placeholders
        assertArrayEquals(arrayOf("----", "--"), g.splitValue("12a4+03"))
        assertArrayEquals(arrayOf("null", " "), ValueFormatter("").splitValue("123+03"))
        // Exponent +15 maps to none of the prefixes above, so the placeholders come back.
        assertArrayEquals(arrayOf("----", "--"), g.splitValue("1234+15"))
        assertArrayEquals(arrayOf("----", "--"), g.splitValue(null))
    }

    /** Paints the series, then the ruler, and returns the ruler's texts. */
    private fun rulerTexts(mode: Int, vararg ohms: String): List<String> {
        // A fresh GraphView with a null attribute set; only its repository and category are set
        // here.
        val view = GraphView(RuntimeEnvironment.getApplication(), null)
        val repo = buffer(10)
        // Each ohm becomes one status-1 reading, with record counts 1, 2, 3 and so on.
        ohms.forEachIndexed { i, ohm -> repo.push(reading(i + 1, ohm), 1) }
        view.repository = repo
        // Mode is the fourth Categories argument: the tests pass 0 for the normal range and 1 for
        // the inverted one.
        view.category = Categories(null, "Resistance", "Ω", mode).apply { addSeries(ValueSpec("Ω", 5, 4)) }
        val texts = mutableListOf<String>()
        // Only drawText is overridden, so lines and paths go to the plain Canvas. Only the label
        // strings are collected, in draw order.
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
            }
        }
        val ruler = RulerPainter(view)
        // The series draws first because it sets the range the ruler labels, so the ruler has to
        // draw after it.
        SeriesPainter(view, ruler).draw(canvas)
        ruler.draw(canvas)
        return texts
    }

    /**
     * Worked example for the first case: the largest value is 2000 (2.000 × 10³). 20% more is
     * 2400, labelled 2.5 with prefix k at the top and 1.3 at the midpoint. The "----" reading adds
     * nothing.
     */
    @Test
    fun seriesHandsRulerItsRange() {
        // 20% headroom rounded up; all positive starts at 0, all negative ends at 0, mixed is
        // symmetric
        assertEquals(listOf("2.5", "1.3", "0.0", "kΩ"), rulerTexts(0, "2000+03", "1234+03", "----+--"))
        // "-500+03" is -0.500 × 10³ = -500. The scale runs from 0 at the top down to -610, with
        // -305 at the midpoint, and the unit has no prefix.
        assertEquals(listOf("0.0", "-305.0", "-610.0", " Ω"), rulerTexts(0, "-500+03"))
        // The largest magnitude is 2.0, from 2000+00. It becomes 2.5 and is used on both sides of
        // 0; OL adds nothing.
        assertEquals(listOf("2.5", "0.0", "-2.5", " Ω"), rulerTexts(0, "2000+00", "-100+00", "  OL   "))
        // No number: placeholders; the inverted mode keeps the fixed -1 to 1 labels
        assertEquals(listOf("----", "----", "----", " Ω"), rulerTexts(0, "----+--", "  OL   "))
        // Mode 1 yields three labels and no unit text.
        assertEquals(listOf("+0.0", "1.0", "-0.0"), rulerTexts(1, "0300-03"))
    }
}
