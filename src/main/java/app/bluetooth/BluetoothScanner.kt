package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.Closeable

abstract class BluetoothScanner(private val ctx: Context, private val ModelName: String, private val limit: Int) : Closeable {

    private val devices: MutableList<BluetoothDevice> = ArrayList<BluetoothDevice>()
    private var listener: ScanListener? = null
    // Set by the subclass: true from a successful start until stop or the end of the scan.
    protected var running = false

    /**
     * Only named devices whose name contains ModelName are accepted. A device already in
     * the list is ignored, so the listener hears about each device once.
     */
    @SuppressLint("MissingPermission")
    protected fun addDevice(dev: BluetoothDevice): Boolean {
        if (dev.name != null) {
            if (dev.name.contains(ModelName)) {
                if (devices.contains(dev)) return false;
                devices.add(dev)
                listener?.onDeviceFound(dev)
                return true;
            }
        }
        return false
    }

    abstract fun start(): Boolean

    abstract fun stop()

    /**
     * Only notifies the listener; exceptions it throws are printed so close never fails because of
     * it. Scanning is not stopped here.
     */
    override fun close() {
        try {
            listener?.onScannerClosed(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun getAdapter(): BluetoothAdapter {
        var bluetoothManager: BluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return bluetoothManager.adapter
    }


    public fun isRunning(): Boolean {
        return running
    }

    protected fun getContext(): Context {
        return ctx
    }

    /**
     * Returns the live list, so subclass changes affect duplicate checks in addDevice.
     */
    protected fun getDevices(): MutableList<BluetoothDevice> {
        return devices
    }

    fun getListener(): ScanListener? {
        return listener
    }

    fun setListener(listener: ScanListener?) {
        this.listener = listener
    }

}
