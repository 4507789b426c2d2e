/*
 * Shows nearby Bluetooth devices in a list and returns the one the user taps to the calling
 * activity. onCreate sets up PermissionHelper and a DeviceScanner that reports back through
 * onDeviceFound. onResume starts scanning only once Bluetooth is on and all permissions are held;
 * otherwise it asks for the missing piece. Found devices whose name contains nameFilter are added
 * once to DeviceAdapter. A tap stops the scan and finishes the activity with the device's address,
 * type and name as result extras.
 */
package jp.co.dorsazo.bluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import discovery.DeviceScanner
import permission.PermissionHelper
import permission.PermissionListener
import app.bluetooth.BluetoothScanner
import app.bluetooth.ScanListener
import ui.R

class DevicesActivity: AppCompatActivity(), ScanListener, PermissionListener {

    /**
     * When the scanner reports that it closed, it is started again, so scanning continues until
     * onStop or a tap stops it.
     */
    override fun onScannerClosed(mgr: BluetoothScanner) {
        mgr.stop()
        mgr.start()
    }

    private var scanner: DeviceScanner? = null

    private var adapter: DeviceAdapter? = null
    private var enableRequested = false
    private var discoverRequested = false

    private val bluetoothHelper = PermissionHelper(this)

    @SuppressLint("MissingPermission")
    private val itemClickListener =
        AdapterView.OnItemClickListener { parent, _, position, _ ->
        scanner?.stop()
        val item = parent.getItemAtPosition(position) as BluetoothDevice
        val intent = Intent()

        // A device whose name equals R.string.none_paired ends the activity with RESULT_CANCELED.
        // Any other device returns RESULT_OK with the extras device_address, device_class (the
        // device type) and device_name.
        when (item.name!!) {
            getString(R.string.none_paired) -> setResult(Activity.RESULT_CANCELED, intent)
            else -> {
                intent.putExtra("device_address", item.address)
                intent.putExtra("device_class", item.type)
                intent.putExtra("device_name", item.name)
                setResult(Activity.RESULT_OK, intent)
            }
        }

        finish()
    }

    /**
     * This initial value is always replaced in onCreate, either by the device_name_filter extra or
     * by R.string.Instrument when that extra is absent.
     */
    private var nameFilter: String? = "KEW"

    private fun ensureBluetoothReady() {
        // Both checks run, so with Bluetooth off and permissions missing, both requests are issued
        // together.
        if (!bluetoothHelper.isEnabled()) bluetoothHelper.requestEnable()

        if (!bluetoothHelper.hasAllPermissions()) bluetoothHelper.request()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)

        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.home_icon))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setTitle(R.string.title)
        nameFilter = intent.getStringExtra("device_name_filter")
        val instrument = getString(R.string.Instrument)
        scanner = DeviceScanner(this, instrument).apply {
            this.setListener(this@DevicesActivity)
        }

        bluetoothHelper.setRequestEnable(true)
        bluetoothHelper.setRequestScan(true)
        bluetoothHelper.setRequestConnect(true)
        bluetoothHelper.setRequestLocation(true)
        bluetoothHelper.setListener(this)

        ensureBluetoothReady()

        adapter = DeviceAdapter(this, R.layout.item_device)
        findViewById<ListView>(R.id.list).apply {
            adapter = this@DevicesActivity.adapter
            onItemClickListener = itemClickListener
        }

        findViewById<View>(R.id.refresh).setOnClickListener {
            // The list is cleared first, so a refresh rebuilds it only from new scan results.
            // Stopping and then starting restarts the scan.
            adapter!!.clear()
            if(bluetoothHelper.hasAllPermissions()) {
                scanner?.stop()
                scanner?.start()
            } else {
                ensureBluetoothReady()
            }
        }

        if (nameFilter == null) nameFilter = instrument
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After finish, the call still falls through to super, and super's result is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Only one branch runs per resume, checked in order: enabling, then permissions, then
        // scanning. The two flags limit onResume to one enable request and one permission request
        // per activity instance, while the refresh button can still ask again.
        if (!bluetoothHelper.isEnabled()) {
            if (!enableRequested) {
                enableRequested = true
                bluetoothHelper.requestEnable()
            }
        } else if (!bluetoothHelper.hasAllPermissions()) {
            if (!discoverRequested) {
                discoverRequested = true
                bluetoothHelper.request()
            }
        } else {
            scanner?.start()
        }
    }

    override fun onStop() {
        super.onStop()

        // The scanner is stopped only while all permissions are held.
        if(bluetoothHelper.hasAllPermissions()) {
            scanner?.stop()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDeviceFound(device: BluetoothDevice) {
        // getPosition returns -1 when no equal device is listed yet, so a device reported again is
        // not added a second time. The name match is a case-sensitive substring test.
        if(null != nameFilter && (device.name.contains(nameFilter!!)) &&
                adapter?.getPosition(device)!! < 0) adapter?.add(device)
    }

    /**
     * Both view methods reuse convertView when one is given, otherwise inflate item_device, and
     * then fill in the device's name and address.
     */
    private inner class DeviceAdapter(context: Context, resource: Int):
        ArrayAdapter<BluetoothDevice>(context, resource) {

        private val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        init { clear() }

        @SuppressLint("MissingPermission")
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)

            return (convertView ?: inflater
                .inflate(R.layout.item_device, null)).apply {
                item?.let {
                    findViewById<TextView>(R.id.name).text = it.name
                    findViewById<TextView>(R.id.address).text = it.address
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Unlike getDropDownView, which skips a null item, this asserts that the item is
            // non-null.
            val item = getItem(position)!!

            return (convertView ?: inflater
                .inflate(R.layout.item_device, null)).apply {
                findViewById<TextView>(R.id.name).text = item.name
                findViewById<TextView>(R.id.address).text = item.address
            }
        }
    }

    override fun onShowRationale(permission: String, granted: Boolean) { }

    override fun onPermissionResult(permission: String, granted: Boolean): Boolean {

        // When the permission is not granted, Bluetooth enabling is requested and the result is
        // reported as handled.
        if(!granted) {
            bluetoothHelper.requestEnable()
            return true
        }

        return false
    }
}
