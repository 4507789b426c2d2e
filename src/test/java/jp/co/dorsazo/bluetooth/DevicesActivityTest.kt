/*
 * Exercises the device picker by faking discovery broadcasts one device at a time. It checks which
 * names the list shows with a name filter and without one, that a repeated address is listed once,
 * and that refresh clears the list. It also checks that picking a row returns the address, type
 * and name as an OK result and finishes the activity. The @Before grants the Bluetooth and
 * location permissions and turns the adapter on before any activity starts.
 */
package jp.co.dorsazo.bluetooth

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import ui.R

@RunWith(RobolectricTestRunner::class)
class DevicesActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun bluetoothReady() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    /**
     * The filter goes in as the device_name_filter extra only when it is non-null, so start(null)
     * tests what the activity does without one.
     */
    private fun start(filter: String?): DevicesActivity {
        val intent = Intent(app, DevicesActivity::class.java)
        filter?.let { intent.putExtra("device_name_filter", it) }
        return Robolectric.buildActivity(DevicesActivity::class.java, intent).setup().get()
    }

    // What discovery broadcasts for each device it finds.
    private fun found(name: String, address: String) {
        // The device is built with this address, and its name and type are set on its shadow
        // before the broadcast.
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // Idling delivers the broadcast to the activity's receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The adapter's items as device names, in list order.
     */
    private fun listed(a: Activity) = a.findViewById<ListView>(R.id.list).adapter.let { adapter ->
        (0 until adapter.count).map { (adapter.getItem(it) as BluetoothDevice).name }
    }

    @Test
    fun filteredDevicesListOnceAndAPickReturnsTheDevice() {
        val a = start("KEW")
        found("IRTester KEW-1", "00:11:22:33:44:55")
        // Same address a second time: only one entry may result.
        found("IRTester KEW-1", "00:11:22:33:44:55")
        // Only the first name is expected to pass; the last one contains the filter text yet must
        // still be left out.
        found("IRTester 2", "00:11:22:33:44:56")
        found("KEW phone", "00:11:22:33:44:57")
        assertEquals(listOf("IRTester KEW-1"), listed(a))

        // Refresh empties the list, and a device found afterwards appears again.
        a.findViewById<android.view.View>(R.id.refresh).performClick()
        assertEquals(listOf<String>(), listed(a))
        found("IRTester KEW-1", "00:11:22:33:44:55")
        assertEquals(listOf("IRTester KEW-1"), listed(a))

        val list = a.findViewById<ListView>(R.id.list)
        // performItemClick with the row's own view acts like a tap on the first row.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val result = shadowOf(a).resultIntent
        assertEquals("00:11:22:33:44:55", result.getStringExtra("device_address"))
        // device_class carries the device type; the default of -1 would show that it is missing.
        assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, result.getIntExtra("device_class", -1))
        assertEquals("IRTester KEW-1", result.getStringExtra("device_name"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun withoutAFilterTheInstrumentNameMatchesAndHomeFinishes() {
        val a = start(null)
        found("IRTester 2", "00:11:22:33:44:56")
        found("Other", "00:11:22:33:44:58")
        // Without a filter, only the first of the two names is expected to match.
        assertEquals(listOf("IRTester 2"), listed(a))
        // The home (Up) item finishes the picker.
        shadowOf(a).clickMenuItem(android.R.id.home)
        assertTrue(a.isFinishing)
    }
}
