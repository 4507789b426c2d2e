// Stand-in for the insulation tester (a device): discovery finds it, and it answers the app's command frames over SPP or LE.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.bluetooth.ServiceUuid
import jp.co.dorsazo.KEW3127.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * One tester on the default adapter. Each command frame with a right checksum gets a frame with
 * the same command back: G0 the settings, H2 the reading after the data count the request gives
 * (one per second of the run, state '2' past the last of `readings`), the others an empty body.
 */
class InsulationTester private constructor(
    private val app: Context, val device: BluetoothDevice, private val readings: Int) {

    /** The commands (with their bodies) of the current connection, in the order they came. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val start = LocalDateTime.now()

    /** Serves a new connection on its own thread; returns the stream the app's frames go into. */
    internal fun open(output: OutputStream): PipedOutputStream {
        // Each write reaches the tester at once, as over the air: a pipe's reader that is not
        // told of a write sleeps up to a second before it looks again.
        val input = PipedInputStream()
        val frames = object : PipedOutputStream(input) {
            override fun write(b: ByteArray, off: Int, len: Int) {
                super.write(b, off, len)
                flush()
            }
        }
        received.clear()
        Thread { serve(input, output) }.also { it.isDaemon = true }.start()
        return frames
    }

    private fun serve(input: InputStream, output: OutputStream) {
        val data = DataInputStream(input)
        try {
            while (true) {
                while (data.readUnsignedByte() != 2) continue
                val type = data.readUnsignedByte().toChar()
                val digits = String(read(data, if (type == '1') 4 else 2))
                val rest = String(read(data, digits.toInt(16) - digits.length - 1))
                data.readUnsignedByte() // ETX
                val msg = rest.dropLast(2)
                if (checksum(type + digits + msg) != rest.takeLast(2)) continue
                received.add(msg)
                val cmd = msg.substring(0, 2)
                val body = when (cmd) {
                    "G0" -> SETTINGS
                    "H2" -> reading(msg.substring(2, 6).toInt() + 1)
                    else -> ""
                }
                output.write(frame(cmd, body))
                output.flush()
            }
        } catch (e: IOException) {
            // the app closed the socket
        }
    }

    private fun read(data: DataInputStream, n: Int) = ByteArray(n).also { data.readFully(it) }

    /** Reading n: state, record and data count, date and time, Ω, V, A, capacitance, PI, step. */
    private fun reading(n: Int): String {
        val ohm = (1.0 + n / 10.0) * 1e9
        return (if (n > readings) "2" else "1") + String.format("%04d%04d", n, n) +
                start.plusSeconds(n.toLong()).format(STAMP) + value(ohm) + value(VOLT) +
                value(VOLT / ohm) + value(1e-9) + value(ohm / 1.1e9) + "1"
    }

    companion object {
        // PI t1, PI t2, DAR t1, DAR t2, DD, SV step, mode (IR), set volt, ramp volt, IR time,
        // ramp time, range, spare
        private const val SETTINGS = "0100" + "1000" + "0015" + "0100" + "0100" + "0100" + "0" +
                "01000" + "00000" + "0100" + "0000" + "0" + "00"
        private val VOLT = SETTINGS.substring(25, 30).toDouble()
        private val STAMP = DateTimeFormatter.ofPattern("yyMMddHHmmss")
        private const val ADDRESS = "00:11:22:33:31:27"
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @Volatile
        private var current: InsulationTester? = null

        /** The tester installed in this application (a test's own), if any. */
        internal val installed: InsulationTester?
            get() = current?.takeIf { it.app === RuntimeEnvironment.getApplication() }

        /**
         * Puts a tester named after R.string.DeviceName in reach of the default adapter, in place
         * of any earlier one; each run gives `readings` readings before state '2'. A `type` other
         * than classic also offers the Nordic UART service over GATT.
         */
        @JvmStatic
        @JvmOverloads
        fun install(context: Context, readings: Int, type: Int = BluetoothDevice.DEVICE_TYPE_CLASSIC): InsulationTester {
            val adapter = context.getSystemService(BluetoothManager::class.java).adapter
            val device = adapter.getRemoteDevice(ADDRESS)
            shadowOf(device).setName(context.getString(R.string.DeviceName) + " stand-in")
            shadowOf(device).setType(type)
            shadowOf(device).setGattConnectionInterceptor {
                if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC) shadowOf(it).addDiscoverableService(uart())
            }
            return InsulationTester(context.applicationContext, device, readings).also { current = it }
        }

        /** The Nordic UART service: the tester notifies its answers, the app writes its frames. */
        private fun uart() = BluetoothGattService(ServiceUuid.Nordic_Service.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(ServiceUuid.Nordic_Notify.uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
                .apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) })
            addCharacteristic(BluetoothGattCharacteristic(ServiceUuid.Nordic_Write.uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }

        /** Seven characters: four mantissa digits in thousandths, exponent sign and two digits. */
        private fun value(x: Double): String {
            var e = floor(log10(x)).toInt()
            var m = Math.round(x / 10.0.pow(e) * 1000).toInt()
            if (m > 9999) { m /= 10; e++ }
            return String.format("%04d%+03d", m, e)
        }

        private fun checksum(text: String) = String.format("%02X", text.sumOf { it.code } and 0xff)

        /** STX, type, hex length of all but STX and ETX, command, body, checksum, ETX. */
        private fun frame(cmd: String, body: String): ByteArray {
            val size = 1 + 2 + cmd.length + body.length + 2
            val text = (if (size < 0xff) String.format("0%02X", size) else String.format("1%04X", size + 2)) + cmd + body
            return ("\u0002" + text + checksum(text) + "\u0003").toByteArray(Charsets.US_ASCII)
        }
    }
}

/** Discovery with a tester installed: it is found once, and the scan ends a second later. */
@Implements(BluetoothAdapter::class)
class ShadowTesterAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun startDiscovery(): Boolean {
        val started = super.startDiscovery()
        val tester = InsulationTester.installed ?: return started
        val app = RuntimeEnvironment.getApplication()
        // This found broadcast carries only EXTRA_DEVICE, where Android's always carries
        // EXTRA_CLASS as well.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tester.device))
        // Discovery ends one second after it starts here, where Android's inquiry scan usually
        // runs about twelve seconds.
        Handler(Looper.getMainLooper()).postDelayed({
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        }, 1000)
        return started
    }
}

/** A socket connected to the installed tester's address is served by it on its own thread. */
@Implements(BluetoothSocket::class)
class ShadowTesterSocket : ShadowBluetoothSocket() {
    @RealObject
    private lateinit var socket: BluetoothSocket

    @Implementation
    override fun connect() {
        super.connect()
        val tester = InsulationTester.installed ?: return
        if (socket.remoteDevice != tester.device) return
        setOutputStream(tester.open(inputStreamFeeder))
    }
}

/**
 * The installed tester's side of a gatt: each frame written to the Nordic write characteristic
 * goes to the tester, and each answer comes back notified on the notify characteristic, on the
 * tester's thread as a device's notifications come on a binder thread.
 */
@Implements(BluetoothGatt::class)
@Suppress("DEPRECATION") // the characteristic's value, as the app sets and reads it
class ShadowTesterGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt
    @Volatile
    private var frames: OutputStream? = null

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val written = super.writeCharacteristic(characteristic)
        val tester = InsulationTester.installed
        if (!written || tester == null || gatt.device != tester.device ||
            characteristic.uuid != ServiceUuid.Nordic_Write.uuid) return written
        val notify = characteristic.service.getCharacteristic(ServiceUuid.Nordic_Notify.uuid)
        val out = frames ?: tester.open(object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                val value = b.copyOfRange(off, off + len)
                notify.value = value
                // Answers are notified even if the app never enabled notifications or wrote the
                // CCCD, where a real peripheral sends them only after that descriptor is set.
                gattCallback.onCharacteristicChanged(gatt, notify, value)
            }
        }).also { frames = it }
        out.write(characteristic.value)
        return true
    }

    @Implementation
    override fun close() {
        super.close()
        frames?.close()
    }
}
