package app.bluetooth

import android.bluetooth.BluetoothDevice

/**
 * What a BluetoothScanner reports: each accepted device once per scan, and the end of the scan
 * (the scanner closing).
 */
interface ScanListener {
    fun onDeviceFound(device: BluetoothDevice)

    /**
     * Called once the scan has ended, with the scanner that ran it.
     */
    fun onScannerClosed(mgr: BluetoothScanner)
}
