/*
 * Keeps a classic Bluetooth RFCOMM serial link to one peer with two worker threads held in one
 * field. connect starts a ConnectThread that stops discovery and opens an insecure socket to the
 * SPP UUID. On success it hands the socket to a ConnectedThread, which polls the input and appends
 * each chunk to the shared buffer. State is 1 while connecting, 2 once connected, 3 during
 * stopThread and 0 when idle or failed. Every change to the thread field happens under the
 * SPPDevice lock, so starting, stopping and the hand-over never interleave.
 */
package device.spp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import app.bluetooth.BluetoothPeerSession
import app.bluetooth.PeerThread
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

@SuppressLint("MissingPermission")
class SPPDevice(ctx:AppCompatActivity, name:String, addr: String):
    BluetoothPeerSession(ctx, name, addr) {

    companion object{
        private val TAG= javaClass.simpleName
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }
    private var thread: PeerThread? = null

    override fun disconnect() {
        stopThread()
    }

    override fun connect():Boolean{
        try {
            // The device is rebuilt from the address on every call, and the new connect thread
            // cancels any earlier one. true only means the thread started, not that the link is
            // up. An exception, for example from getRemoteDevice, gives false.
            setDevice(getAdapter().getRemoteDevice(getAddress()))
            startConnectThread(getDevice()!!)
            return true
        }catch (e:Exception){
            return false
        }
    }

    override fun sendFrame(cmd: String, bs: ByteArray?) {
        var r:ConnectedThread

        // The state check and the read of the field share the lock, so the field cannot change
        // between them. The write itself runs outside the lock, so a slow socket write does not
        // hold up stop or hand-over.
        synchronized(this){
            if(2 != getStateFlow().value) // connected
                return
            r = (this.thread?:return) as ConnectedThread
        }
        r.write(this.buildFrame(cmd, bs))
    }

    @Synchronized
    fun stopThread(){
        // State passes through 3 and ends at 0 even when no thread is running.
        setState(3) // disconnecting
        this.thread?.let{
            it.cancel()
            this.thread = null
        }
        setState(0) // idle
    }

     @Synchronized
    private fun startConnectThread(device:BluetoothDevice){
         this.thread?.let{
             it.cancel()
             this.thread = null
         }
        this.thread = ConnectThread(device)
        this.thread!!.start()

        setState(1) // connecting
    }

    @Synchronized
    private fun startConnectedThread(socket: BluetoothSocket) {
        this.thread?.let {
            it.cancel()
            this.thread = null
        }

        this.thread = ConnectedThread(socket)
        this.thread!!.start()
        this.setState(2) // connected
    }

    private inner class ConnectThread(dev:BluetoothDevice): PeerThread(){
        /**
         * If the socket cannot be created, state goes to 0 here already, and run stops at the null
         * check below.
         */
        private val socket: BluetoothSocket? = try{
                dev.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
            } catch( e: IOException){
                setState(0)
                null
            }
        override fun run(){
            // The cancel is repeated until the adapter reports no discovery, or until this thread
            // is cancelled.
            while(getAdapter().isDiscovering && !isCancelled()){
                getAdapter().cancelDiscovery()
            }
            if( isCancelled()) return
            this.socket?:let({
                setState(0)
                return
            })
            try{
                getBuffer().clear()
                socket!!.connect()
            }catch (e: IOException) {
                Log.d("ACME3127", e.localizedMessage)
                try{ socket.close() }catch(e:Exception){ Log.d(TAG, e.localizedMessage) }
                setState(0)
                return
            }
            // Clearing the field first keeps startConnectedThread from calling cancel on this
            // thread while it hands over its socket. A thread cancelled while it connected closes
            // its socket instead, and the lock is held until the hand-over is done.
            synchronized(this@SPPDevice) {
                if (isCancelled()) {
                    try{ socket.close() }catch(e:Exception){ Log.d(TAG, e.localizedMessage) }
                    return
                }
                thread = null
                startConnectedThread(socket)
            }
        }
    }

    /**
     * The streams are taken once. If that fails, both stay null, so run leaves its loop at once
     * and closes the socket.
     */
    private inner class ConnectedThread(private val socket: BluetoothSocket): PeerThread(){
        private var input: InputStream? = null
        private var output: OutputStream? = null
        init{
            Log.d(TAG, "create ConnectedThread")

            try {
                input = socket.inputStream
                output = socket.outputStream
            }catch (e: IOException){
                Log.e(TAG, "sockets not created", e)
            }
        }

        /**
         * Closing the input ends the read loop, either at its next null check or through an
         * IOException.
         */
        override fun cancel(){
            super.cancel()
            input?.close()
            input = null
            output?.close()
            output = null
        }

        fun write(bs:ByteArray){
            if( isCancelled()) return
            output?:return
            try{
                output?.write(bs)
            }catch(e:IOException){
                Log.d(TAG, e.localizedMessage)
            }
        }

        override fun run(){
            while(!isCancelled()){
                val input = this.input ?: break
                try {
                    // Checking available first keeps read from blocking, so a cancel is seen on
                    // each pass of the loop.
                    if (input.available() > 0) {
                        // Up to 128 bytes are read per pass. If 40 arrive, a 40-byte copy is
                        // appended, so the buffer never gets the unused tail of buf.
                        val buf = ByteArray(128);
                        var cnt = input.read(buf, 0, buf.size)

                        if (cnt != -1) {
                            val rest = ByteArray(cnt)

                            buf.copyInto(rest, 0, 0, cnt)
                            getBuffer().append(rest, -1)
                        }
                    }
                }catch (e: IOException) {
                    Log.d(TAG, e.localizedMessage)
                    break
                }
            }
            // The socket is closed once the loop ends, whether by cancel, a null stream or a read
            // error. A link that ended without cancel is dead, so the state returns to 0.
            try{ this@ConnectedThread.socket.close() }catch(e:Exception){ Log.d(TAG, e.localizedMessage) }
            synchronized(this@SPPDevice) {
                // Only a thread that is still current clears the field and sets state 0. After
                // stopThread or a new connect, the field is null or holds another thread, so state
                // is left to them.
                if (thread === this@ConnectedThread) {
                    thread = null
                    setState(0) // idle
                }
            }
        }
    }
}
