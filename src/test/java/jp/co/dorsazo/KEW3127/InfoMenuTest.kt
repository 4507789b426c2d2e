/*
 * Checks that the Info dialog shows the tester's settings and the current mode rows. A settings
 * payload and a reading are posted through DeviceManager's holder, and the main looper is idled to
 * deliver them. The dialog fragment's text views are then read in layout order. Times appear as
 * MM:SS, so "0030" becomes "00:30"; volts lose leading zeros, so "01000" becomes "1000V"; mode 0
 * shows as IR. The reading at step 1 with 1500+00 gives the row PI 1.50.
 */
package jp.co.dorsazo.KEW3127

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.dorsazo.KEW3127.device.DeviceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoMenuTest {
    @Test
    fun infoShowsTheTesterSettingsAndModeRows() {
        val a = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        // PI t1, PI t2, DAR t1, DAR t2, DD, SV, mode, set volt, ramp volt, IR time, ramp time, range, spare
        DeviceManager.getHolder().settings().postValue("0030100000150100013002000010000050003000045200")
        // state, counts, date, time, four values, PI value 1.5, step 1
        DeviceManager.getHolder().readings().postValue("100010001240101120000" + "1234+06".repeat(4) + "1500+00" + "1")
        shadowOf(Looper.getMainLooper()).idle()

        shadowOf(a).clickMenuItem(R.id.InfoMenu)
        shadowOf(Looper.getMainLooper()).idle()
        // requireDialog works because the idle above ran the fragment's show transaction.
        val dialog = (a.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireDialog()
        val texts = listOf(R.id.mPIV1, R.id.mPIV2, R.id.mDARV1, R.id.mDARV2, R.id.mDDV1, R.id.mSVV1,
            R.id.mSETV1, R.id.mSETV2, R.id.mRAMPV1, R.id.mIRV1, R.id.mRAMPV2, R.id.mSETV3,
            R.id.mModeT1, R.id.mModeV1, R.id.mModeT2, R.id.mModeV2).map { dialog.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("00:30", "10:00", "00:15", "01:00", "01:30", "02:00", "IR", "1000V", "500V",
            "03:00", "00:45", "Range 2", "Mode", "IR", "PI", "1.50"), texts)
    }
}
