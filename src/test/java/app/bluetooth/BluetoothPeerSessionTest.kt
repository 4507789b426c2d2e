/*
 * Robolectric tests of the Bluetooth sessions and the scanner. A loopback session writes its
 * frames into its own receive buffer, which checks frame building, checksums and readFrame's
 * timeout; the scanner test feeds it found broadcasts; a socket shadow with three shared
 * semaphores lets the test hold a connect and break the link; and the LE test runs a session
 * against the GATT shadow. Broadcasts and main-thread callbacks only run when a test idles the
 * main looper.
 */
package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import device.le.LEDevice
import device.spp.SPPDevice
import discovery.DeviceScanner
import jp.co.dorsazo.KEW3127.R
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import stubs.InsulationTester
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BluetoothPeerSessionTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter

    /** A session whose sent frames land in its own receive buffer. */
    private class Loopback(ctx: AppCompatActivity) : BluetoothPeerSession(ctx, "loop", "00:00:00:00:00:01") {
        override fun connect() = true
        override fun disconnect() {}
        override fun sendFrame(cmd: String, body: ByteArray?) {
            // append waits at most 100 ms for room; the frame lands in the same buffer readFrame
            // reads.
            getBuffer().append(buildFrame(cmd, body), 100)
        }
        fun receive(bytes: ByteArray) = getBuffer().append(bytes, 100)
    }

    private fun loopback() = Loopback(Robolectric.buildActivity(AppCompatActivity::class.java).get())

    @Test
    fun framesAreBuiltAndReadBackWithTheirChecksum() {
        val session = loopback()
        // Length 0x10 counts all but STX and ETX; 0xBB is the low byte of the sum of "010H2000000000".
        session.sendFrame("H2", "000000000".toByteArray())
        assertEquals("\u0002010H2000000000BB\u0003", String(session.readFrame(100)!!))
        // From 0xff on, the type is '1' and the length has four digits.
        session.sendFrame("G0", "A".repeat(250).toByteArray())
        // 259 = 1 type + 4 length + 2 command + 250 body + 2 checksum, which is 0103 in hex.
        assertEquals("\u000210103G0" + "A".repeat(250) + "E6\u0003", String(session.readFrame(100)!!))
    }

    @Test
    fun aSplitFrameIsWaitedForAndAnUnfinishedOneTimesOut() {
        val session = loopback()
        // Length 07 = 1 type + 2 length + 2 command + 2 checksum for a G0 without body; the first
        // five bytes end inside the command.
        val frame = "\u0002007G00E\u0003".toByteArray()
        session.receive(frame.copyOfRange(0, 5))
        // The rest arrives 150 ms later on another thread, so readFrame must wait across the gap
        // within its 1000 ms.
        Thread {
            Thread.sleep(150)
            session.receive(frame.copyOfRange(5, frame.size))
        }.start()
        assertArrayEquals(frame, session.readFrame(1000))

        // Nothing completes this half, so readFrame gives null, and the elapsed check proves it
        // waited the full 200 ms (200,000,000 ns).
        session.receive(frame.copyOfRange(0, 5))
        val t0 = System.nanoTime()
        assertNull(session.readFrame(200))
        assertTrue(System.nanoTime() - t0 >= 200_000_000)
    }

    @Test
    fun aScanReportsEachTesterOnceAndNoOtherName() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val tester = InsulationTester.install(app, 1)
        val other = adapter.getRemoteDevice("00:11:22:33:44:02").also { shadowOf(it).setName("Headset") }
        val nameless = adapter.getRemoteDevice("00:11:22:33:44:03")
        val found = ArrayList<BluetoothDevice>()
        var closed = 0
        // Built with the DeviceName string as its filter; the headset and the unnamed device are
        // both expected to be left out.
        val scanner = DeviceScanner(app, app.getString(R.string.DeviceName))
        scanner.setListener(object : ScanListener {
            override fun onDeviceFound(device: BluetoothDevice) { found.add(device) }
            override fun onScannerClosed(mgr: BluetoothScanner) { closed++ }
        })
        assertTrue(scanner.start())
        assertTrue(scanner.isRunning())
        for (device in listOf(tester.device, other, nameless)) {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        // Delivers the three queued broadcasts to the scanner's receiver.
        looper.idle()
        assertEquals(listOf(tester.device), found)
        assertEquals(0, closed)
        // The test expects the discovery-finished broadcast once the looper's clock moves on a
        // second, closing the scanner exactly once.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, closed)
        assertFalse(scanner.isRunning())
    }

    /** A peer that answers a connect once let, and whose link breaks at the first read once let. */
    @Implements(BluetoothSocket::class)
    class ShadowPeerSocket : ShadowBluetoothSocket() {
        @Implementation
        override fun connect() {
            // Signals that a connect has begun, then blocks until the test lets the peer answer.
            connecting.release()
            answer.acquire()
            super.connect()
        }

        @Implementation
        override fun getInputStream(): InputStream = object : InputStream() {
            // Reporting one byte sends the reader into read, which blocks on drop and then throws
            // as a peer reset.
            override fun available() = 1
            override fun read(): Int {
                drop.acquire()
                throw IOException("connection reset by peer")
            }
        }

        companion object {
            /**
             * Kept in the companion so the test and every socket shadow share them; an unused
             * permit carries over to the next step.
             */
            val connecting = Semaphore(0)
            val answer = Semaphore(0)
            val drop = Semaphore(0)
        }
    }

    /**
     * Polls every 10 ms for up to 2 s, failing with the state it last saw.
     */
    private fun waitForState(session: BluetoothPeerSession, state: Int) {
        val end = System.currentTimeMillis() + 2000
        while (session.getStateFlow().value != state) {
            assertTrue("state ${session.getStateFlow().value}", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    @Config(shadows = [ShadowPeerSocket::class])
    fun sppSessionStoppedWhileConnectingOrDroppedByThePeerIsIdle() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val session = SPPDevice(activity, "peer", "00:11:22:33:44:04")

        // Stopped before the peer answers the connect: the late answer is not taken up.
        assertTrue(session.connect())
        // Waits until the session's thread is inside connect, so the disconnect lands mid-connect.
        assertTrue(ShadowPeerSocket.connecting.tryAcquire(2, TimeUnit.SECONDS))
        session.disconnect()
        ShadowPeerSocket.answer.release()
        Thread.sleep(300)
        // State 0 is idle: the connect that returned after the disconnect did not raise it.
        assertEquals(0, session.getStateFlow().value)

        // Connected, then the peer drops the link.
        ShadowPeerSocket.answer.release()
        assertTrue(session.connect())
        waitForState(session, 2)
        // Lets the blocked read throw; the session is expected to fall back to 0.
        ShadowPeerSocket.drop.release()
        waitForState(session, 0)
    }

    @Test
    fun leSessionRunsThroughTheGattShadow() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val device = InsulationTester.install(app, 1, BluetoothDevice.DEVICE_TYPE_LE).device

        // Connecting finds the tester's Nordic service, writes its CCCD and reaches state 2.
        val session = LEDevice(activity, device.name, device.address)
        assertTrue(session.connect())
        looper.idle()
        assertEquals(2, session.getStateFlow().value)
        val gatt = shadowOf(device).bluetoothGatts.single()
        session.sendFrame("G0", null)
        assertEquals("\u0002007G00E\u0003", String(shadowOf(gatt).latestWrittenBytes))

        // The tester answers with its settings, notified on its own thread; the main looper
        // takes them into the session's buffer.
        val reply = (1..40).firstNotNullOfOrNull { looper.idle(); session.readFrame(50) }
        // Length 0x35 = 53 = 1 + 2 + 2 + 46 body + 2; the 46 body characters equal the total width
        // of Record's settings columns.
        assertEquals("\u0002035G00100100000150100010001000010000000001000000000BC\u0003", String(reply!!))

        // A reconnect of the same GATT client takes each answer once.
        assertTrue(session.connect())
        looper.idle()
        assertEquals(2, session.getStateFlow().value)
        session.sendFrame("G0", null)
        assertEquals(reply.toList(), (1..40).firstNotNullOfOrNull { looper.idle(); session.readFrame(50) }?.toList())
        looper.idle()
        // An empty read here shows the reply was not queued a second time after the reconnect.
        assertNull(session.readFrame(50))

        session.disconnect()
        // Reaches state 0 at once, without idling the looper, and closes the GATT client.
        assertEquals(0, session.getStateFlow().value)
        assertTrue(shadowOf(gatt).isClosed)
    }
}
