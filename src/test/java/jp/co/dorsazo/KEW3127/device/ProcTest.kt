package jp.co.dorsazo.KEW3127.device

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.bluetooth.BluetoothPeerSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

// Apart from DeviceManagerTest, whose activity would collect this session's state and start a
// second run.
@RunWith(RobolectricTestRunner::class)
class ProcTest {

    /** A tester whose H2 answers are given in turn; the other commands get an empty body. */
    private class Tester(ctx: AppCompatActivity, private val answers: ArrayDeque<String>) :
        BluetoothPeerSession(ctx, "tester", "00:11:22:33:44:05") {
        /**
         * Connecting succeeds with no link, and disconnecting does nothing.
         */
        override fun connect() = true
        override fun disconnect() {}
        override fun sendFrame(cmd: String, body: ByteArray?) {
            // removeFirst throws if Proc sends more H2 commands than there are answers. The five
            // answers cover the start, the settings and the run.
            val answer = if (cmd == "H2") answers.removeFirst() else ""
            // The frame goes into the session's own buffer as if the tester had sent it.
            getBuffer().append(buildFrame(cmd, answer.toByteArray()), 100)
        }
    }

    @Test
    fun aReadingAnsweredTwiceIsPostedOnce() {
        val looper = shadowOf(Looper.getMainLooper())
        // The start's and the settings' H2, then the run's: the same reading twice, then the end.
        val reading = "100010001"
        val session = Tester(Robolectric.buildActivity(AppCompatActivity::class.java).get(),
            ArrayDeque(listOf(reading, reading, reading, reading, "200020002")))
        session.setState(2)
        DeviceManager.getHolder().session().value = session
        val posted = ArrayList<String>()
        DeviceManager.getHolder().readings().observeForever { posted.add(it) }

        // RealTime runs on its own thread so this thread can keep idling the main looper, where
        // readings are posted.
        val run = thread { runBlocking { Proc.RealTime() } }
        val end = System.currentTimeMillis() + 10_000
        while (run.isAlive) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            looper.idle()
            Thread.sleep(10)
        }
        // A last idle runs whatever the thread posted just before it ended.
        looper.idle()
        assertEquals(listOf(reading, "200020002"), posted)
    }
}
