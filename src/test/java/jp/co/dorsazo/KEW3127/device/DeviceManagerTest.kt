/*
 * Drives the main activity against the InsulationTester installed with 2. It runs two searches,
 * one full measuring run and one run stopped early, then checks the commands the tester received,
 * the screen afterwards and where Proc and the session end up. waitFor advances the main looper in
 * small real-time slices, so threads off the main thread and callbacks on it both make progress.
 * assertEnded holds the checks that both endings share.
 */
package jp.co.dorsazo.KEW3127.device

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import jp.co.dorsazo.KEW3127.KEWSmart3127Activity
import jp.co.dorsazo.KEW3127.ModeDisplay
import jp.co.dorsazo.KEW3127.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.InsulationTester
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
    /**
     * The test moves main-thread work forward through this shadow, by idling it, rather than
     * letting it run on its own.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /** Runs the main looper in real time until done holds. */
    private fun waitFor(seconds: Long, done: () -> Boolean) {
        // Wall-clock deadline in milliseconds; for example, seconds = 5 gives now + 5000.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // Fails the test instead of spinning forever when done never turns true.
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Both steps are needed. idleFor moves the looper's clock on by 10 ms and runs the
            // tasks that are due, and the sleep gives other threads real time to answer.
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test
    fun searchConnectMeasureAndEndTwice() {
        val app = RuntimeEnvironment.getApplication()
        // The permissions are granted before the activity is built, so its startup has nothing
        // left to request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // Installed before the activity exists; the search below must find tester.device.
        val tester = InsulationTester.install(app, 2)
        val activity = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.b_device)
        val start = activity.findViewById<ImageButton>(R.id.tb_start)
        val stop = activity.findViewById<ImageButton>(R.id.tb_stop)

        // Search twice: the list is cleared each time, the tester enters it once, the scan's end
        // closes the dialog, and the spinner's selection makes a session.
        repeat(2) {
            activity.findViewById<ImageButton>(R.id.b_search).performClick()
            // Two seconds of looper time for each search; the dialog being gone is checked once
            // both searches are done.
            looper.idleFor(Duration.ofSeconds(2))
        }
        // A single entry after two searches shows that the second search replaced the list instead
        // of appending to it.
        assertEquals(1, spinner.count)
        assertEquals(tester.device, spinner.getItemAtPosition(0))
        assertNull(activity.supportFragmentManager.findFragmentByTag("TAG"))
        // The session is made with real time passing, so this polls with waitFor rather than
        // idling once.
        waitFor(5) { start.isEnabled }

        // Start: the run goes through to the tester's state '2'.
        start.performClick()
        // Stop showing confirms that the run began, and Start coming back below marks its end.
        waitFor(10) { stop.visibility == View.VISIBLE }
        waitFor(20) { start.isEnabled }
        // The exact sequence the tester saw; any extra, missing or reordered command fails here.
        assertEquals(listOf("L0", "10", "G0", "H0", "H2000000000", "G0", "H2000000000",
            "H2000000000", "H2000100000", "H2000200000", "H1", "L1", "11"), tester.received)
        assertEnded(activity, stop, tester.received)
        // The last reading (state '2', 1.3 GΩ, data count 3) is in the legend, the elapsed time
        // and the mode table.
        assertEquals(" 1.300", activity.findViewById<TextView>(R.id.valCH1).text.toString())
        assertEquals("G" + activity.getString(R.string.Ω), activity.findViewById<TextView>(R.id.untCH1).text.toString())
        assertEquals("00000:00:03", activity.findViewById<TextView>(R.id.l_etime).text.toString())
        // modeDisplay is private and is read by reflection, so renaming that field breaks this
        // test.
        val modeDisplay = KEWSmart3127Activity::class.java.getDeclaredField("modeDisplay")
            .also { it.isAccessible = true }.get(activity) as ModeDisplay
        // Each row is turned into a list, so the comparison is by content.
        assertEquals(listOf(listOf(activity.getString(R.string.Mode), activity.getString(R.string.IR)),
            listOf(activity.getString(R.string.PI), "1.18")), modeDisplay.rows.map { it.toList() })

        // Start again and Stop after the first reading: the tester never ends its run.
        start.performClick()
        waitFor(10) { stop.visibility == View.VISIBLE }
        // Waiting for 8 received commands is the point this test treats as after the first
        // reading, before Stop is pressed.
        waitFor(10) { tester.received.size >= 8 }
        stop.performClick()
        waitFor(20) { start.isEnabled }
        // This command came last in the full run, so its absence shows that Stop cut the second
        // run short.
        assertFalse(tester.received.contains("H2000200000"))
        assertEnded(activity, stop, tester.received)
    }

    private fun assertEnded(activity: KEWSmart3127Activity, stop: View, received: List<String>) {
        // Both endings must close with these three commands, in this order.
        assertEquals(listOf("H1", "L1", "11"), received.takeLast(3))
        assertEquals(Proc.State.Finish, Proc.getState())
        // The !! means a missing session throws here instead of failing the assertion.
        assertEquals(0, DeviceManager.getHolder().session().value!!.getStateFlow().value)
        assertEquals(View.GONE, stop.visibility)
        assertTrue(activity.findViewById<View>(R.id.b_search).isEnabled)
    }
}
