// Stand-in host that starts the app as its user would, with Robolectric in place of a device (README: Start).
package stubs

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.dorsazo.KEW3127.InitActivity
import jp.co.dorsazo.KEW3127.KEWSmart3127Activity
import jp.co.dorsazo.KEW3127.R
import jp.co.dorsazo.KEW3127.device.DeviceManager
import jp.co.dorsazo.KEW3127.device.Proc
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import storage.PdfFinder
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val looper = shadowOf(Looper.getMainLooper())

    /** Lets the app's threads run while the main looper is idled, until done() or the time is up. */
    private fun runUntil(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            looper.idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun run() {
        val readings = System.getProperty("readings", "3").toInt()
        val out = File(System.getProperty("screens", "target"))
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        // The user has Bluetooth on and grants what the app asks for.
        shadowOf(init.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(init.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // The tester keeps measuring until Stop is pressed; -Dtransport=le makes it an LE device.
        InsulationTester.install(init, readings + 1000, if (System.getProperty("transport") == "le")
            BluetoothDevice.DEVICE_TYPE_LE else BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // -Dlatitude= and -Dlongitude= turn location on, and the GPS provider gets that fix.
        val locations = shadowOf(init.getSystemService(LocationManager::class.java))
        val fix = System.getProperty("latitude")?.let { latitude -> Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude.toDouble(); it.longitude = System.getProperty("longitude").toDouble() } }
        if (fix != null) locations.setLocationEnabled(true)
        looper.idleFor(Duration.ofMillis(3500))
        val main = Robolectric.buildActivity(KEWSmart3127Activity::class.java, shadowOf(init).nextStartedActivity)
            .setup().get()
        fix?.let { locations.simulateLocation(it) }

        main.findViewById<View>(R.id.b_search).performClick()
        val spinner = main.findViewById<Spinner>(R.id.b_device)
        runUntil(5) { spinner.count > 0 }
        spinner.setSelection(0)
        looper.idle()
        println("Found: " + (0 until spinner.count).map { (spinner.getItemAtPosition(it) as android.bluetooth.BluetoothDevice).name })

        main.findViewById<View>(R.id.tb_start).performClick()
        val etime = main.findViewById<TextView>(R.id.l_etime)
        var seen = 0
        DeviceManager.getHolder().readings().observeForever { seen++ }
        seen = 0
        runUntil(30 + 2 * readings) { seen >= readings }
        println("Caption: " + main.findViewById<TextView>(R.id.l_graphcaption).text)
        for (i in 1..4) {
            val ids = main.resources
            val row = listOf("lblCH", "valCH", "untCH").map {
                main.findViewById<TextView>(ids.getIdentifier(it + i, "id", main.packageName)).text
            }
            if (row.any { it.isNotBlank() }) println("Legend: " + row.joinToString(" "))
        }
        println("Elapsed: " + etime.text)
        save(main.window.decorView, File(out, "screen.png"))

        shadowOf(main).clickMenuItem(R.id.InfoMenu)
        looper.idle()
        val info = main.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        val dialog = info.requireDialog()
        for (i in 1..6) {
            val t = dialog.findViewById<TextView>(main.resources.getIdentifier("mModeT$i", "id", main.packageName))
            val v = dialog.findViewById<TextView>(main.resources.getIdentifier("mModeV$i", "id", main.packageName))
            if (t.text.isNotEmpty()) println("Mode table: " + t.text + " " + v.text)
        }
        save(dialog.window!!.decorView, File(out, "info.png"))
        info.dismiss()
        looper.idle()

        shadowOf(main).clickMenuItem(R.id.Gps)
        looper.idle()
        val gps = ShadowAlertDialog.getLatestAlertDialog()
        println("GPS: " + gps.findViewById<TextView>(android.R.id.message).text.lines().joinToString(" "))
        gps.dismiss()

        val before = PdfFinder.getFolder(main).list()?.size ?: 0
        shadowOf(main).clickMenuItem(R.id.Create)
        looper.idle()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(prompt).view as EditText).setText(System.getProperty("comment", "Started from the README"))
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var result: String? = null
        runUntil(20) { (PdfFinder.getFolder(main).list()?.size ?: 0) > before && snackbar(main).also { result = it } != null }
        val report = PdfFinder.getFolder(main).listFiles()!!.maxByOrNull { it.lastModified() }!!
        println("Report: " + report.copyTo(File(out, report.name), true) + " (" + result + ")")

        val stop = main.findViewById<ImageButton>(R.id.tb_stop)
        if (stop.visibility == View.VISIBLE) stop.performClick()
        val start = main.findViewById<ImageButton>(R.id.tb_start)
        runUntil(20) { Proc.getState() == Proc.State.Finish && start.isEnabled }
        println("Stopped: " + snackbar(main) + ", Start " + (if (start.isEnabled) "enabled" else "disabled") +
                ", tester got " + InsulationTester.installed!!.received.map { it.take(2) }.distinct())
    }

    private fun snackbar(activity: KEWSmart3127Activity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Draws the view as the screen shows it. */
    private fun save(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved " + file)
    }
}
