/*
 * Checks that the start screen hands over to the main activity. After 3.5 s of main-looper time,
 * InitActivity has started KEWSmart3127Activity and is finishing. The main screen then holds two
 * graph views in its switcher, four table rows and a visible start button.
 */
package jp.co.dorsazo.KEW3127

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.ViewSwitcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InitActivityTest {
    @Test
    fun fadeEndsInTheMainScreen() {
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        // idleFor advances the looper clock, so posts delayed up to 3.5 s run without the test
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))

        val next = shadowOf(init).nextStartedActivity
        assertEquals(KEWSmart3127Activity::class.java.name, next.component!!.className)
        assertTrue(init.isFinishing)

        val main = Robolectric.buildActivity(KEWSmart3127Activity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, main.findViewById<ViewSwitcher>(R.id.graphViewSwitcher).childCount)
        assertEquals(4, main.findViewById<TableLayout>(R.id.tableLayout1).childCount)
        assertEquals(View.VISIBLE, main.findViewById<ImageButton>(R.id.tb_start).visibility)
    }
}
