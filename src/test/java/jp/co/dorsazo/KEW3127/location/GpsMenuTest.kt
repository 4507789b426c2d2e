/*
 * Checks how location fixes reach the screens. It covers the GPS menu's dialog text with and
 * without a fix, and what happens when location is turned off, including after another activity
 * has come and gone. It also covers the removal of the receiver for provider changes and the order
 * of the callbacks BaseActivity gives subclasses. Each test starts with location permissions
 * granted and location enabled, pushes fixes through the shadow LocationManager, and idles the
 * main looper so that callbacks run before anything is asserted.
 */
package jp.co.dorsazo.KEW3127.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import jp.co.dorsazo.KEW3127.BaseActivity
import jp.co.dorsazo.KEW3127.ExplanationActivity
import jp.co.dorsazo.KEW3127.KEWSmart3127Activity
import jp.co.dorsazo.KEW3127.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GpsMenuTest {
    /** Records what BaseActivity hands its subclasses. */
    class Probe : BaseActivity() {
        /**
         * Callbacks in arrival order: a Boolean records a loading change and a Pair records a fix.
         */
        val seen = ArrayList<Any>()
        override fun onLoadingChanged(loading: Boolean) { seen += loading }
        override fun onLocationChanged(latitude: Double, longitude: Double) { seen += latitude to longitude }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun locationOn() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The fused location provider's stand-in serves the GPS provider's fixes.
    private fun fix(latitude: Double, longitude: Double) {
        // simulateLocation hands the fix to listeners registered with the shadow LocationManager;
        // the idle then runs whatever they posted to the main looper.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude })
        idle()
    }

    private fun gps(a: Activity): String {
        shadowOf(a).clickMenuItem(R.id.Gps)
        idle()
        // Reads the newest alert dialog, so each call opens a fresh one through the menu.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    /**
     * Counts registered receivers whose filter has PROVIDERS_CHANGED_ACTION, which is how the
     * tests see whether location on or off is being watched.
     */
    private fun watching() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(LocationManager.PROVIDERS_CHANGED_ACTION) }

    @Test
    fun fixShowsInTheGpsMenuUntilLocationIsTurnedOff() {
        val a = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        fix(35.5, 139.25)
        // With a fix, the message is latitude, " , ", longitude, then CRLF and a maps query for
        // the same point.
        assertEquals("35.5 , 139.25\r\nhttps://maps.google.com/?q=35.5,139.25", gps(a))
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // Turning location off on the shadow is not noticed until this broadcast reaches the
        // registered receiver.
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        idle()
        assertEquals("None , None", gps(a))
    }

    @Test
    fun locationOffReachesTheMainScreenAfterTheDemo() {
        val main = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup()
        // Main is paused while the explanation activity goes through its whole lifecycle and is
        // then resumed; the broadcast that follows must still clear the location shown.
        main.pause()
        Robolectric.buildActivity(ExplanationActivity::class.java).setup().pause().stop().destroy()
        main.resume()
        fix(35.5, 139.25)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        idle()
        assertEquals("None , None", gps(main.get()))
    }

    @Test
    fun noFixShowsNoneAndStopsTracking() {
        val a = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        // Exactly one receiver is watching right after setup.
        assertEquals(1, watching())
        assertEquals("None , None", gps(a))
        // Opening the menu with no fix leaves no such receiver registered.
        assertEquals(0, watching())
    }

    @Test
    fun observersSeeLoadingThenTheFix() {
        val a = Robolectric.buildActivity(Probe::class.java).setup().get()
        // Idling first lets the startup callbacks run before the fix arrives.
        idle()
        fix(1.5, 2.5)
        // Delivery order matters: loading true, then the fix, then loading false.
        assertEquals(listOf(true, 1.5 to 2.5, false), a.seen)
    }
}
