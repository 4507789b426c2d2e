/*
 * Covers PermissionHelper, both through the activities that use it and on a bare
 * AppCompatActivity. It checks which permissions are requested, how each result reaches a
 * PermissionListener, and when a rationale replaces the system request. It also checks the toast
 * on denial and the settings page offered after location is denied. answer fakes the system's
 * reply to the latest request by calling onRequestPermissionsResult with the same result for every
 * permission asked. Grants, denials and rationale flags are set on Robolectric shadows of the
 * application and package manager, and the main looper is idled after each reply.
 */
package permission

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import jp.co.dorsazo.KEW3127.KEWSmart3127Activity
import jp.co.dorsazo.bluetooth.DevicesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use fetches the adapter again from BluetoothManager.
     */
    private val bluetooth get() = app.getSystemService(BluetoothManager::class.java).adapter

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // What the system hands back once the user has answered the last request.
    private fun answer(a: AppCompatActivity, result: Int): Array<String> {
        // Only the newest request is answered; any earlier ones are left as they were.
        val asked = shadowOf(a).lastRequestedPermission
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        idle()
        // Returns what was asked so that callers can assert on the request.
        return asked.requestedPermissions
    }

    @Test
    fun devicePickerAsksForWhatIsMissingAndToastsADenial() {
        shadowOf(bluetooth).setEnabled(true)
        // With Bluetooth on and nothing granted, building the picker must request all four
        // permissions.
        val a = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        // Compared as sets, so the order of the request is not checked here.
        assertEquals(setOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), answer(a, PERMISSION_DENIED).toSet())
        // Only the ending of the toast text is fixed.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" permission was denied."))
    }

    @Test
    fun grantedResultsReachTheListenerAndARationaleAsksNothing() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        // The helper is made right after create, before start; setRequestLocation(true) is
        // expected to bring the two location permissions into the request.
        val helper = PermissionHelper(controller.get()).apply { setRequestLocation(true) }
        val heard = ArrayList<String>()
        helper.setListener(object : PermissionListener {
            // Records each call as the permission plus its result.
            override fun onPermissionResult(aPermission: String, isGranted: Boolean): Boolean { heard += "$aPermission $isGranted"; return false }
            override fun onShowRationale(aPermission: String, isGranted: Boolean) { heard += "rationale $aPermission" }
        })
        val a = controller.start().resume().get()
        helper.request()
        // The grant goes to the shadow app as well as into the reply, so later checks see the
        // permissions as held.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        answer(a, PERMISSION_GRANTED)
        // One listener call per permission, in request order.
        assertEquals(listOf("$ACCESS_FINE_LOCATION true", "$ACCESS_COARSE_LOCATION true"), heard)

        // Denied now, with a rationale due for both permissions, so request() is expected to call
        // onShowRationale.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true)
        val asked = shadowOf(a).lastRequestedPermission
        helper.request()
        // The latest request is unchanged, so no new system request was made.
        assertEquals(asked, shadowOf(a).lastRequestedPermission)
        // The last listener call is the rationale for fine location.
        assertEquals("rationale $ACCESS_FINE_LOCATION", heard.last())
    }

    @Test
    fun withoutRationalesAndToastsTheSystemAsksAndDenialsReachTheListener() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        // Rationales and denial toasts are both switched off for this helper.
        val helper = PermissionHelper(controller.get()).apply { setRequestLocation(true); setRationaleEnabled(false); setToastOnDenied(false) }
        val heard = ArrayList<String>()
        helper.setListener(object : PermissionListener {
            override fun onPermissionResult(aPermission: String, isGranted: Boolean): Boolean { heard += "$aPermission $isGranted"; return false }
            override fun onShowRationale(aPermission: String, isGranted: Boolean) { heard += "rationale $aPermission" }
        })
        val a = controller.start().resume().get()
        // The rationale flags are set, yet with rationales disabled the helper still goes to the
        // system.
        listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        helper.request()
        // Fine location first, then coarse.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(a).lastRequestedPermission?.requestedPermissions?.toList())
        // Denied for good: no rationale is due any more.
        listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        answer(a, PERMISSION_DENIED)
        // Both denials reach the listener as false, and no rationale call is recorded.
        assertEquals(listOf("$ACCESS_FINE_LOCATION false", "$ACCESS_COARSE_LOCATION false"), heard)
    }

    @Test
    fun deniedLocationOpensTheAppSettingsPageFromTheDialog() {
        // With Bluetooth off and only BLUETOOTH_CONNECT granted, the main activity is expected to
        // ask for the two location permissions alone, fine before coarse.
        shadowOf(bluetooth).setEnabled(false)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        val a = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), answer(a, PERMISSION_DENIED).toList())
        // The dialog is found by its fragment tag; requireDialog throws if the fragment has no
        // dialog.
        val dialog = (a.supportFragmentManager.findFragmentByTag("PermissionAlertDialogFragment") as DialogFragment).requireDialog() as AlertDialog
        assertEquals("Fine location permission is needed.", shadowOf(dialog).message)
        // Drains the activities already started, so the next one read is the one the button
        // starts.
        while (shadowOf(a).nextStartedActivity != null) continue
        // The positive button must open this package's details page in the system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
    }
}
