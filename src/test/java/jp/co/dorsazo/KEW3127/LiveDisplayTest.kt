/*
 * Checks the main activity end to end from DeviceManager's holder streams. Settings and readings
 * update the legend, value, unit, elapsed time, mode rows and the graph's ruler range. A recreated
 * activity refreshes when its buffer's handler gets message 1, and vertical flings on the graph
 * switch categories. Each post idles the main looper so LiveData delivers before the assertions.
 * Private fields are read by reflection to check state the screen does not show.
 */
package jp.co.dorsazo.KEW3127

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import android.widget.ViewSwitcher
import app.graph.RulerPainter
import jp.co.dorsazo.KEW3127.device.DeviceManager
import jp.co.dorsazo.KEW3127.graph.GraphView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveDisplayTest {
    // Tag 0 layout: PI t1/t2, DAR t1/t2, DD, SV step time, mode 0 (IR), volts, times, range, spare
    private val settings = "0000" + "1000" + "0000" + "1000" + "0100" + "0100" + "0" + "05000" + "05000" +
        "3000" + "3000" + "4" + "00"

    /**
     * Like the graph test's reading, but the data count dc is four digits and the step is the last
     * character.
     */
    private fun reading(rc: Int, dc: Int, ohm: String, step: Int) =
        String.format("1%04d%04d240115123456%s5000+021234-062200-092150+00%d", rc, dc, ohm, step)

    /**
     * postValue only queues the value on the main looper; idling delivers it to observers at once.
     */
    private fun post(stream: androidx.lifecycle.MutableLiveData<String>, s: String) {
        stream.postValue(s)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun KEWSmart3127Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun KEWSmart3127Activity.visibleGraph() =
        findViewById<ViewSwitcher>(R.id.graphViewSwitcher).currentView as GraphView

    /**
     * Finds the field only among those declared on the receiver's own class. The cast is
     * unchecked, so a wrong T fails only where the value is used.
     */
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun settingsAndReadingsFillLegendTableGraphAndTime() {
        // The holder keeps each stream's last payload, so the activity gets these two first when it
        // starts observing; the second reading arrives while it runs.
        val holder = DeviceManager.getHolder()
        post(holder.settings(), settings)
        post(holder.readings(), reading(1, 3725, "2000+03", 0))
        val activity = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        post(holder.readings(), reading(2, 3726, "1234+03", 1))

        assertEquals("Resistance", activity.text(R.id.l_graphcaption))
        assertEquals("Ω:", activity.text(R.id.lblCH1))
        // "1234+03" is 1.234 with prefix k, padded with one leading space.
        assertEquals(" 1.234", activity.text(R.id.valCH1))
        assertEquals("kΩ", activity.text(R.id.untCH1))
        assertEquals(" ", activity.text(R.id.lblCH2))
        // A data count of 3726 s is 1 h 2 min 6 s, shown as five hour digits, then minutes and
        // seconds.
        assertEquals("00001:02:06", activity.text(R.id.l_etime))

        val rows = activity.field<ModeDisplay>("modeDisplay").rows
        assertArrayEquals(arrayOf("Mode", "IR"), rows[0])
        // Step 1 adds the PI row from column 9, "2150+00" shown with two decimals.
        assertArrayEquals(arrayOf("PI", "2.15"), rows[1])
        assertEquals(2, rows.size)

        // The visible graph was redrawn from the readings: its series handed the ruler 0..2500
        val ruler = activity.visibleGraph().field<RulerPainter>("ruler")
        // The largest reading is 2000; 20% more is 2400, shown as 2500 as in the ruler test. All
        // values are positive, so the minimum stays 0.
        assertEquals(2500f, ruler.field<Float>("maxValue"), 0.01f)
        assertEquals(0f, ruler.field<Float>("minValue"), 0f)
    }

    @Test
    fun recreatedActivityRefreshesItselfOnTheBufferMessage() {
        // recreate() destroys and rebuilds the activity, so the buffers and handler used below
        // belong to the second instance.
        val activity = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().recreate().get()
        // historyShort takes the settings record as status 0, and historyLong takes the reading as
        // status 1.
        activity.field<app.ringbuffer.RecordRingBuffer>("historyShort").push(settings, 0)
        val buffer = activity.field<app.ringbuffer.RecordRingBuffer>("historyLong")
        buffer.push(reading(1, 10, "4321+03", 0), 1)
        // Sending message 1 on the buffer's own handler is what the activity is expected to react
        // to, after the push above.
        buffer.field<android.os.Handler>("handler").sendEmptyMessage(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(" 4.321", activity.text(R.id.valCH1))
    }

    private fun fling(view: GraphView, down: Boolean) {
        val t = SystemClock.uptimeMillis()
        // A downward fling moves y from 20 to 160 and an upward one back; x stays at 150.
        val (y0, y1) = if (down) 20f to 160f else 160f to 20f
        // Down, two moves and up, 10 ms apart, make a 140 px swipe in 30 ms, the gesture the graph
        // is expected to read as a vertical fling.
        val events = listOf(
            MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150f, y0, 0),
            MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150f, (y0 + y1) / 2, 0),
            MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150f, y1, 0),
            MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150f, y1, 0)
        )
        events.forEach { view.dispatchTouchEvent(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun verticalFlingPagesThroughCategories() {
        val activity = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        post(DeviceManager.getHolder().settings(), settings)
        post(DeviceManager.getHolder().readings(), reading(1, 10, "1234+03", 0))
        val switcher = activity.findViewById<ViewSwitcher>(R.id.graphViewSwitcher)
        val first = activity.visibleGraph()

        fling(first, down = true)
        // A downward fling shows the next category on the switcher's other child.
        assertEquals(1, switcher.displayedChild)
        assertEquals("Voltage", activity.visibleGraph().category.caption)
        assertEquals("Voltage", activity.text(R.id.l_graphcaption))
        assertEquals("V:", activity.text(R.id.lblCH1))
        // The voltage column "5000+02" is 5.000 × 10² = 500.0 with no prefix, hence the unit " V".
        assertEquals(" 500.0", activity.text(R.id.valCH1))
        assertEquals(" V", activity.text(R.id.untCH1))

        fling(activity.visibleGraph(), down = false)
        assertEquals(0, switcher.displayedChild)
        assertEquals("Resistance", activity.text(R.id.l_graphcaption))

        // Back from the first category wraps to the last
        fling(activity.visibleGraph(), down = false)
        assertEquals("Current", activity.visibleGraph().category.caption)
        assertEquals("A:", activity.text(R.id.lblCH1))
        // The current column "1234-06" is 1.234 with prefix μ.
        assertEquals(" 1.234", activity.text(R.id.valCH1))
        assertEquals("μA", activity.text(R.id.untCH1))
    }
}
