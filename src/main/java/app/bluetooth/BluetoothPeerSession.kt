/*
 * Base class for a Bluetooth peer link that builds outgoing command frames and parses incoming
 * frames from a shared ReceiveBuffer. Subclasses supply connect, sendFrame and disconnect, use
 * buildFrame for the bytes they send, and reach the buffer through getBuffer, which readFrame
 * drains. Frames are ASCII: STX, a length type byte, hex length digits, a two-character command,
 * an optional body, a two-hex-digit additive checksum and ETX. setState publishes an Int to
 * collectors of getStateFlow, and readFrame keeps waiting through empty reads only while that
 * value is 2.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

abstract class BluetoothPeerSession(private val ctx: AppCompatActivity, private var name: String, private var address: String) {

    private var device: BluetoothDevice? = null
    /**
     * Starts at 0; readFrame compares the current value with 2 to decide whether to keep waiting
     * after a read that returned nothing.
     */
    private val state: MutableStateFlow<Int> = MutableStateFlow<Int>(0)
    private var stateFlow: StateFlow<Int> = state.asStateFlow()
    /**
     * One instance for the session's lifetime, read by readFrame, emptied by clearBuffer and
     * handed to subclasses through getBuffer.
     */
    private val buffer: ReceiveBuffer = ReceiveBuffer(2048)

    // Frame: STX, '0'/'1' length type, 2 or 4 hex length digits, command, body, hex checksum, ETX.
    protected fun buildFrame(cmd: String, body: ByteArray?): ByteArray {
        // With no body the frame is 9 bytes: STX, type, two length digits, two command bytes, two
        // checksum digits and ETX. A 3-byte body makes it 12.
        var frame = ByteArray(if (body != null) 6 + body.size + 2 + 1 else 9)
        // The length counts every byte but STX and ETX. Sizes below 0xff get the short two-digit
        // form; otherwise a '1' type byte and four digits are used, and the frame grows by the two
        // extra digits.
        if (frame.size - 2 >= 0xff) frame = ByteArray(frame.size + 2)
        frame[0] = 2
        var i = 0
        if (frame.size - 2 < 0xff) {
            frame[1] = '0'.code.toByte()
            i = 2
        } else {
            frame[1] = '1'.code.toByte()
            // Long form example: a 250-byte body gives 259 bytes, which grows to 261, so the
            // length 259 = 0x0103 is written as "0103".
            frame[2] = toHexChar((frame.size - 2) shr 12 and 0xf)
            frame[3] = toHexChar((frame.size - 2) shr 8 and 0xf)
            i = 4
        }
        // Short form example: a 3-byte body gives a 12-byte frame, so the length 10 is written as
        // "0A".
        frame[i++] = toHexChar((frame.size - 2) shr 4 and 0xf)
        frame[i++] = toHexChar((frame.size - 2) and 0xf)
        // Only the first two characters of cmd are sent, and a cmd shorter than two characters
        // throws here.
        frame[i++] = cmd.get(0).code.toByte()
        frame[i++] = cmd.get(1).code.toByte()
        if(body!=null)
        for (b in body) {
            frame[i++] = b
        }
        var check: Byte = 0
        // The inner i shadows the write index, so the sum runs from the type byte through the
        // body, skipping STX at 0, while the outer i still marks where the checksum goes. The sum
        // wraps at 8 bits.
        for (i in 1 until i) {
            check = (check + frame[i]).toByte()
        }
        // High nibble first; masking with 0xf also drops the sign extension from toInt, so a sum
        // byte of 0xA7 becomes "A7".
        frame[i++] = toHexChar(check.toInt() ushr 4 and 0xf)
        frame[i++] = toHexChar(check.toInt() and 0xf)
        frame[i++] = 0x03
        Log.d("Device", "send:" + String(frame, Charsets.UTF_8))
        return frame
    }

    protected fun getAdapter(): BluetoothAdapter {
        var bluetoothManager: BluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return bluetoothManager.adapter
    }

    protected fun getAddress(): String {
        return address
    }

    protected fun getContext(): AppCompatActivity {
        return ctx
    }

    /**
     * Sessions are equal only when they share the same concrete class and the same address; name
     * and device are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other.javaClass != this.javaClass) return false
        return (other as BluetoothPeerSession).address.equals(address)
    }

    fun getDevice(): BluetoothDevice? {
        return device
    }

    protected fun getBuffer(): ReceiveBuffer {
        return buffer
    }

    fun getStateFlow(): StateFlow<Int> {
        return stateFlow
    }

    abstract fun connect(): Boolean;

    /**
     * Returns one whole frame from STX to ETX, or null on a failed read, an unknown type byte, a
     * malformed length or when waiting ends. timeout is passed to every read.
     */
    fun readFrame(timeout: Int): ByteArray? {
        var tppk: ByteArray = ByteArray(1);
        while (true) {
            val num: Int = buffer.read(tppk, timeout);
            if (num > 0) {
                // Bytes before STX are dropped one at a time by the continue below, so the scan
                // resynchronises on the next STX.
                if (tppk[0] == 0x02.toByte()) {
                    var lenpk: ByteArray
                    var msgpk: ByteArray
                    var cpk: ByteArray = ByteArray(1)
                    if (buffer.read(cpk, timeout) < 0) {
                        Log.e("ERROR", "tppk = n < 0");
                        return null;
                    }
                    // The type byte sets the length width: '0' means two hex digits, '1' means
                    // four. Any other byte leaves the when and returns null.
                    when (cpk[0]) {
                        '0'.code.toByte() -> {
                            lenpk = ByteArray(2)
                            if (buffer.read(lenpk, timeout) < 0) {
                                Log.e("ERROR", "lenpk = n < 0");
                                return null;
                            }
                            var len: Int = 0
                            // Digits are read most significant first: "0A" gives 0 * 16 + 10 = 10.
                            for (i in lenpk.indices) {
                                len = (len shl 4) + hexDigitValue(lenpk[i])
                            }
                            try {
                                // len counts the type byte, the length digits, command, body and
                                // checksum, so subtracting the first two leaves command, body and
                                // checksum; the ETX is read after them.
                                var wk: ByteArray = ByteArray(len - (lenpk.size + 1))
                                // For len 10 with two digits, wk is 10 - 3 = 7 bytes: two command
                                // bytes, a 3-byte body and two checksum digits. A failed read
                                // abandons the frame.
                                if (buffer.read(wk, timeout) < 0) {
                                    Log.e("ERROR", "wk = n < 0");
                                    for (j in wk.indices) {
                                        if (wk[j].toInt() > 0) {
                                            continue
                                        }
                                        Log.e("ERROR", "len=$len" + "idx=$j,last=" + wk[j - 1]);
                                        break;
                                    }
                                    return null;
                                }
                                // len + 2 adds room for STX and ETX, so STX, the type byte, the
                                // length digits, wk and the ETX read below fill it exactly.
                                msgpk = ByteArray(len + 2);
                                msgpk[0] = 0x02.toByte();
                                msgpk[1] = cpk[0];
                                var i = 2
                                // The checksum is recomputed the same way buildFrame computes it:
                                // the type byte plus each length digit plus every wk byte except
                                // the last two, which are the received checksum digits.
                                var main_check: Byte = cpk[0]
                                for (b in lenpk) {
                                    msgpk[i++] = b
                                    main_check = (main_check + b).toByte()
                                }
                                for (j in wk.indices) {
                                    msgpk[i++] = wk[j]
                                    if (j < wk.size - 2) {
                                        main_check = (main_check + wk[j]).toByte()

                                    }
                                }
                                val etx: ByteArray = ByteArray(1)
                                // A failed ETX read is only logged, and the frame is still
                                // completed and returned.
                                if (buffer.read(etx, timeout) < 0) {
                                    Log.e("ERROR", "etx = n < 0");
                                }
                                msgpk[i++] = etx[0]
                                var main_checkA = toHexChar(main_check.toInt() shr 4 and 0xf)
                                var main_checkB = toHexChar(main_check.toInt() and 0xf)
                                // The received digits sit just before ETX. On a match or a
                                // mismatch the frame is returned; the comparison only chooses
                                // between debug and error logging.
                                if (msgpk[msgpk.size - 3].equals(main_checkA) && msgpk[msgpk.size - 2].equals(main_checkB)) {
                                    Log.d(this.javaClass.simpleName, String(msgpk, Charsets.UTF_8));
                                } else {
                                    Log.e(this.javaClass.simpleName, String(msgpk, Charsets.UTF_8));
                                    Log.e(this.javaClass.simpleName, String.format("CSUM : %x%x != %x%x", msgpk[msgpk.size - 3], msgpk[msgpk.size - 2], main_checkA, main_checkB));
                                }
                                return msgpk;
                            } catch (e: Exception) {
                                Log.e(this.javaClass.simpleName, e.localizedMessage)
                                return null;
                            }

                        }

                        '1'.code.toByte() -> {
                            // Same steps as the short form with four digits: "0103" gives 259, so
                            // wk is 259 - 5 = 254 bytes and msgpk is 261.
                            lenpk = ByteArray(4)
                            if (buffer.read(lenpk, timeout) < 0) {
                                Log.e("ERROR", "lenpk = n < 0");
                                return null;
                            }
                            var len: Int = 0;
                            for (i in lenpk.indices) {
                                len = (len shl 4) + hexDigitValue(lenpk[i])
                            }
                            try {
                                var wk: ByteArray = ByteArray(len - (lenpk.size + 1))
                                if (buffer.read(wk, timeout) < 0) {
                                    Log.e("ERROR", "wk = n < 0");
                                    for (j in wk.indices) {
                                        if (wk[j].toInt() > 0) {
                                            continue
                                        }
                                        Log.e("ERROR", "len=$len" + "idx=$j,last=" + wk[j - 1]);
                                        break;
                                    }
                                    return null;
                                }
                                msgpk = ByteArray(len + 2);
                                msgpk[0] = 0x02.toByte();
                                msgpk[1] = cpk[0];
                                var i = 2
                                var main_check: Byte = cpk[0]
                                for (b in lenpk) {
                                    msgpk[i++] = b
                                    main_check = (main_check + b).toByte()
                                }
                                for (j in wk.indices) {
                                    msgpk[i++] = wk[j]
                                    if (j < wk.size - 2) {
                                        main_check = (main_check + wk[j]).toByte()
                                    }
                                }
                                val etx: ByteArray = ByteArray(1)
                                if (buffer.read(etx, timeout) < 0) {
                                    Log.e("ERROR", "etx = n < 0");
                                }
                                msgpk[i++] = etx[0]
                                var main_checkA = toHexChar(main_check.toInt() shr 4 and 0xf)
                                var main_checkB = toHexChar(main_check.toInt() and 0xf)
                                if (msgpk[msgpk.size - 3].equals(main_checkA) && msgpk[msgpk.size - 2].equals(main_checkB)) {
                                    Log.d(this.javaClass.simpleName, String(msgpk, Charsets.UTF_8));
                                } else {
                                    Log.e(this.javaClass.simpleName, String(msgpk, Charsets.UTF_8));
                                    Log.e(this.javaClass.simpleName, String.format("CSUM : %x%x != %x%x", msgpk[msgpk.size - 3], msgpk[msgpk.size - 2], main_checkA, main_checkB));
                                }
                                return msgpk;

                            } catch (e: Exception) {
                                Log.e(this.javaClass.simpleName, e.localizedMessage)
                                return null;
                            }
                        }
                    }
                    // Reached only for a type byte other than '0' or '1'.
                    return null;
                }
                continue
            }
            // A negative count ends the scan. A zero count loops again only while the published
            // state is 2.
            if (num < 0) break
            if (2 != stateFlow.value) break
        };
        return null;
    }

    abstract fun sendFrame(cmd: String, body: ByteArray?);

    abstract fun disconnect()


    /**
     * Drops any bytes still waiting in the buffer, including a partly received frame.
     */
    fun clearBuffer() {
        buffer.clear()
    }

    fun setDevice(device: BluetoothDevice?) {
        this.device = device

    }

    fun setState(i: Int) {
        // Collectors of getStateFlow see the new value, and readFrame reads it on its next empty
        // read.
        state.update { i }
    }


    /**
     * '0' to '9' give 0 to 9, and letters give their offset from 'a' or 'A' plus 10, so 'f' and
     * 'F' give 15. Any other byte comes back as its own signed value.
     */
    protected fun hexDigitValue(b: Byte): Int {
        if ('0'.code.toByte() <= b && b <= '9'.code.toByte()) {
            return (b - '0'.code.toByte()).toInt();
        } else if (('a'.code.toByte() <= b) && (b <= 'z'.code.toByte())) {
            return (b - 'a'.code.toByte() + 10);
        } else if (('A'.code.toByte() <= b) && (b <= 'Z'.code.toByte())) {
            return (b - 'A'.code.toByte() + 10);
        }
        return (b).toInt();
    }


    protected fun toHexChar(i: Int): Byte {
        // i must be in 0..15; callers mask with 0xf first, and a value outside that range throws.
        return "0123456789ABCDEF".get(i).code.toByte()
    }
}
