/*
 * Finds classic Bluetooth devices by listening for two system broadcasts while the adapter runs
 * discovery. start forgets the previous scan's devices, registers the receiver at most once and
 * starts discovery; stop cancels discovery and unregisters. The registered flag keeps registration
 * and unregistration paired, and running is written by start, stop and the receiver, which clears
 * it when discovery ends.
 */
package discovery

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.bluetooth.BluetoothScanner

/**
 * Classic Bluetooth discovery. Each ACTION_FOUND goes through addDevice; the end of discovery
 * closes the scanner, which tells the listener. Each start is a new scan, so the devices of the
 * last one are reported again.
 */
@SuppressLint("MissingPermission")
class DeviceScanner(ctx: Context, modelName: String) : BluetoothScanner(ctx, modelName, 0) {

    /**
     * Tracks whether the receiver is registered, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    @Suppress("DEPRECATION")
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // A found broadcast without a device extra is skipped.
                    device?.let { addDevice(it) }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Cleared before close, so the scanner already reads as stopped while close
                    // runs.
                    running = false
                    close()
                }
            }
        }
    }

    override fun start(): Boolean {
        getDevices().clear()
        if (!registered) {
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            // From Android 13 a registration takes an explicit export flag; older releases only
            // have the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            else
                getContext().registerReceiver(receiver, filter)
            registered = true
        }
        // startDiscovery returns false when discovery cannot begin, and then both running and the
        // result report that.
        running = getAdapter().startDiscovery()
        return running
    }

    override fun stop() {
        // Once the receiver is unregistered, a later finished broadcast no longer reaches it, so
        // stop by itself does not call close.
        getAdapter().cancelDiscovery()
        running = false
        if (registered) {
            getContext().unregisterReceiver(receiver)
            registered = false
        }
    }
}
