/*
 * Runs a timed command-and-reply exchange with a Bluetooth peer session held by DeviceManager and
 * posts the decoded replies to its settings and readings holders. ReadWrite sends one command
 * frame and polls for a reply. RealTime is the entry point: it sends a fixed start sequence, runs
 * setting until that loop exits, and then polls readings once a second. Both loops continue only
 * while state is Runnning and the session's state flow reads 2. Setting Finishing from another
 * thread ends them, after which the close commands are sent and the session is disconnected.
 */
package jp.co.dorsazo.KEW3127.device

import app.bluetooth.BluetoothPeerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object Proc {

    /**
     * None until RealTime starts, Runnning while its loops run, Finishing once setStateFinishing
     * is called, and Finish after the close commands.
     */
    enum class State {
        None,
        Runnning,
        Finishing,
        Finish,
    }

    @Synchronized
    private fun setStateFinish() {
        state = State.Finish
    }

    @Synchronized
    fun setStateFinishing() {
        state = State.Finishing
    }

    @Synchronized
    private fun setStateRunning() {
        state = State.Runnning
    }

    @Synchronized
    fun getState(): State {
        return state
    }

    /**
     * Reads the volatile field without taking the object lock; isRunningConnected uses this.
     */
    fun getCurrentState(): State {
        return state
    }

    /**
     * Volatile so that a state set on another thread is seen by the polling loops.
     */
    @Volatile
    private var state: State = State.None

    private fun currentSession(): BluetoothPeerSession? {
        return DeviceManager.getHolder().session().value
    }

    /**
     * The readings loop in RealTime ends as soon as either condition fails.
     */
    private fun isRunningConnected(): Boolean {
        return currentSession()?.getStateFlow()?.value == 2 &&
                getCurrentState() == State.Runnning
    }

    /**
     * The body is sendData as UTF-8, or empty when null. Returns null without sending when there
     * is no session or its state flow is not 2, and null when no frame arrives before the timeout.
     */
    suspend fun ReadWrite(command: String, sendData: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            var ret: ByteArray? = null

            val startTime: Long = System.currentTimeMillis()
            var sendBytes = ByteArray(0)

            if (sendData != null) {
                sendBytes = sendData.toByteArray(Charsets.UTF_8)
            }

            val session = currentSession() ?: return@withContext null
            if (session.getStateFlow().value != 2) return@withContext null

            session.sendFrame(command, sendBytes)

            delay(100)

            ret = currentSession()!!.readFrame(200)
            while (ret == null) {
                ret = currentSession()!!.readFrame(200)

                val now = System.currentTimeMillis()
                // The 1000 ms limit counts from method entry, so it includes the 100 ms delay and
                // the first 200 ms read.
                if (1000 < now - startTime) {
                    break
                }
            }

            ret
        }
    }

    /**
     * Sends an empty body without checking the state flow, then reads a single frame.
     */
    suspend fun closeReadWrite(command: String, sendData: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            val sendBytes = ByteArray(0)

            val session = currentSession() ?: return@withContext null
            session.sendFrame(command, sendBytes)

            delay(100)

            currentSession()!!.readFrame(200)
        }
    }

    /**
     * Polls G0 and H2 about every 3 s, posting changed settings, until the state or connection
     * changes, G0 gets no usable reply, or an H2 payload meets the exit test below.
     */
    private suspend fun setting() {
        var now = 0L
        var last: ByteArray? = null

        while (true) {
            val session = currentSession()
            val connected = session?.getStateFlow()?.value == 2
            if (!connected || state != State.Runnning) break

            now = System.currentTimeMillis()

            var data: ByteArray? = ReadWrite("G0", null)
            // A reply shorter than an empty frame (9 bytes) is taken as no reply.
            if (data == null || data.size < 9) break

            // When characters 4–5 read "H2", the next frame is read in place of this reply; if
            // that frame is unusable, the loop restarts without the 3 s wait.
            if (String(data, Charsets.UTF_8).substring(4, 6).contains("H2")
            ) {
                data = currentSession()!!.readFrame(200)
                if (data == null || data.size < 9) continue
            }

            // The payload is bytes 6 to size-3, so a 20-byte frame posts 11 characters. It is
            // posted only for the first frame or for a frame that differs from the last one
            // posted.
            if (last == null) {

                DeviceManager.getHolder().settings().postValue(
                    String(
                        data,
                        6,
                        data.size - 9,
                        Charsets.UTF_8
                    )
                )

                last = data
            } else if (!last.contentEquals(data)) {

                DeviceManager.getHolder().settings().postValue(
                    String(
                        data,
                        6,
                        data.size - 9,
                        Charsets.UTF_8
                    )
                )

                last = data
            }

            // Formats to "000000000".
            val cmd = String.format("%04d00000", 0)

            data = ReadWrite("H2", cmd)
            if (data != null) {
                try {
                    val str: String =
                        String(data, 6, data.size - 9, Charsets.UTF_8)
                    // The loop ends on a payload starting with '1' whose characters 1–4 are not
                    // "9999". Exceptions from short payloads are swallowed and polling goes on.
                    if (str.substring(0, 1)
                            .startsWith('1')
                    ) {
                        if (!str.substring(1, 5).contains("9999")) {
                            break
                        }
                    }
                } catch (e: Exception) {
                }
            }

            // If 400 ms were spent, the delay is 2600 ms; past 3000 ms there is no wait.
            now = 3000 - (System.currentTimeMillis() - now)
            if (0 < now) {
                delay(now)
            }
        }
    }

    suspend fun RealTime() {
        withContext(Dispatchers.IO) {
            val session = currentSession() ?: return@withContext

            // The state must be Runnning before setting, because setting stops immediately in
            // any other state.
            setStateRunning()

            session.clearBuffer()

            ReadWrite("L0", null)
            ReadWrite("10", null)
            ReadWrite("G0", null)
            ReadWrite("H0", null)

            val cmd: String = String.format("%04d00000", 0)
            ReadWrite("H2", cmd)

            setting()

            // Starts as an empty array, so the first frame received counts as new.
            var last: ByteArray? = "".toByteArray(Charsets.UTF_8)
            var startKbyte = 0
            var now: Long = 0
            while (isRunningConnected()) {
                now = System.currentTimeMillis()

                // If the last '1' reply carried 12 in characters 5–8, this sends "001200000".
                val nextCmd: String = String.format("%04d00000", startKbyte)

                val data = ReadWrite("H2", nextCmd)
                if (data != null && !data.contentEquals(last)) {
                    try {
                        var kbyte: String =
                            String(data, 6, data.size - 9, Charsets.UTF_8)
                        // A '1' payload is posted and advances the offset, and a '2' payload is
                        // posted and ends the loop. Any other payload, or one that fails to parse,
                        // is only stored as last so that the same frame is skipped next time.
                        if (kbyte.substring(0, 1).startsWith('1')) {
                            DeviceManager.getHolder()
                                .readings().postValue(kbyte)

                            startKbyte = kbyte.substring(5, 9).toInt()
                            last = data
                        } else if (kbyte.substring(0, 1).startsWith('2')) {
                            DeviceManager.getHolder().readings().postValue(kbyte)
                            break
                        } else {
                            last = data
                        }
                    } catch (e: Exception) {
                        last = data
                    }
                }

                // Paces each request to one second, for example 1000 - 250 = 750 ms of delay.
                now = 1000 - (System.currentTimeMillis() - now)
                if (0 < now) {
                    delay(now)
                }
            }

            // These are sent however the loop ended, including after the connection dropped; each
            // returns null when there is no session.
            closeReadWrite("H1", null)
            closeReadWrite("L1", null)
            closeReadWrite("11", null)

            // The state becomes Finish before the session is disconnected.
            setStateFinish()

            currentSession()?.disconnect()
        }
    }
}
