/*
 * Drives the main measuring screen. Readings and settings arrive through the device holder's
 * LiveData and are pushed into two record ring buffers, and each new reading refreshes the mode
 * display, the elapsed-time display and the graph. The 300-slot reading buffer is created lazily
 * together with a one-slot settings buffer, and both post through a main-looper handler. The same
 * reading buffer is given to both the DeviceManager and the GraphController. The options menu
 * shows the newest reading and settings in a dialog, saves a captured graph with a user comment
 * and optional map link as a report, shares or mails reports, and shows the GPS position.
 */
package jp.co.dorsazo.KEW3127

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.model.Categories
import app.model.CategoryGroup
import app.model.CategoryProvider
import share.ShareHelper
import share.IntentFactory
import app.graph.GraphController
import jp.co.dorsazo.KEW3127.device.DeviceManager
import pdf.ReportInfo
import app.ringbuffer.Record
import app.ringbuffer.RecordRingBuffer
import app.settings.SettingsDialog
import app.model.ValueSpec
import support.DeviceSupport

class KEWSmart3127Activity : BaseActivity() {

    /**
     * Holds up to 300 reading records. It stays null until historyBuffer is first read, which
     * onCreate does when it builds the DeviceManager.
     */
    private var historyLong: RecordRingBuffer? = null
    /**
     * One-slot buffer for the latest settings record, created in the same try block as
     * historyLong.
     */
    private var historyShort: RecordRingBuffer? = null
    private lateinit var measurement: GraphController
    private lateinit var deviceManager: DeviceManager
    /**
     * When true, the Report and Mail items are hidden by both menu callbacks.
     */
    private var reportsHidden: Boolean = false

    private lateinit var modeDisplay: ModeDisplay

    private lateinit var reportInfo: ReportInfo

    /**
     * Builds one unnamed group with three categories: resistance, voltage and current. Each
     * category has a single series whose unit label matches the category's unit. It then binds the
     * graph and the mode display to this activity.
     */
    private fun setupMeasurement() {
        val provider = CategoryProvider()
        val group = CategoryGroup(null, "").apply {
            val resistanceCategory = Categories(
                null,
                getString(R.string.Resistance),
                getString(R.string.Ω),
                0
            ).apply {
                addSeries(
                    ValueSpec(
                        getString(R.string.Ω),
                        5,
                        4
                    )
                )
            }
            addCategory(resistanceCategory)
            val voltageCategory = Categories(
                null,
                getString(R.string.Voltage),
                getString(R.string.V),
                0
            ).apply {
                addSeries(
                    ValueSpec(
                        getString(R.string.V),
                        6,
                        4
                    )
                )
            }
            addCategory(voltageCategory)
            val currentCategory = Categories(null, getString(R.string.Current), getString(R.string.A), 0).apply {
                addSeries(
                    ValueSpec(
                        getString(R.string.A),
                        7,
                        4
                    )
                )
            }
            addCategory(currentCategory)
        }
        provider.addGroup(group)

        // historyBuffer returns the instance already created in onCreate, so the graph and the
        // DeviceManager share one buffer.
        this.measurement = GraphController(this, provider, this.historyBuffer)
        this.modeDisplay = ModeDisplay(this)
    }

    /**
     * The title and comment must be set on reportInfo before exportAsync reads it.
     */
    private fun shareCurrentImage(postOperation: MenuItem?) {
        reportInfo.title = modeDisplay.getStatusText() + " " + getString(R.string.Ohm)
        // The map link and modeDisplay.rows go into the export, and postOperation is null on the
        // Create path.
        PdfExporter.exportAsync(this, reportInfo, buildMapsUrl(), modeDisplay.rows, postOperation)
    }

    /**
     * Returns an empty string when the location has no fix. Otherwise it returns a maps query of
     * latitude and longitude joined by a comma; for example, 35.68 and 139.76 give a query ending
     * in ?q=35.68,139.76. The result feeds both the report export and the GPS dialog.
     */
    private fun buildMapsUrl(): String {
        var mapsUrl = ""
        if (location.getLocationTracker().status.value.isFixed()) {
            mapsUrl = ("https://maps.google.com/?q=" + location.getLocationTracker().position.value?.latitude
                .toString() + "," + location.getLocationTracker().position.value?.longitude
                .toString())
        }
        return mapsUrl
    }


    override fun onLoadingChanged(loading: Boolean) {

    }

    override fun onLocationChanged(latitude: Double, longitude: Double) {

    }


    private var mainHandler: Handler? = null

    /**
     * Each instance builds its own handler, so a recreated activity refreshes itself and not the
     * destroyed one.
     */
    private val handler: Handler
        get() {
            if (mainHandler == null) {
                // Message 1 triggers a refresh of the displayed reading.
                mainHandler = object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        try {
                            // Any other message code is ignored, and exceptions from the refresh
                            // are printed and dropped so the main looper keeps running.
                            if (msg.what == 1) {
                                runUpdate(this@KEWSmart3127Activity)
                            }
                        } catch (s: Exception) {
                            s.printStackTrace()
                        }
                    }
                }
            }
            return mainHandler!!
        }

    /**
     * The first access creates both buffers, each posting through the shared handler. Later
     * accesses return the existing long buffer.
     */
    private val historyBuffer: RecordRingBuffer
        get() {
            if (historyLong == null) {
                try {
                    historyLong = RecordRingBuffer(
                        Record::class.java,
                        300,
                        handler
                    )
                    // Capacity 1: only the latest settings record is kept and read back at
                    // index 0.
                    historyShort = RecordRingBuffer(
                        Record::class.java,
                        1,
                        handler
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return historyLong!!
        }

    /**
     * These return null until historyBuffer has been read once, which is why the observers call
     * push through safe calls.
     */
    protected val secondaryHistory: RecordRingBuffer?
        get() = historyShort

    protected val primaryHistory: RecordRingBuffer?
        get() = historyLong

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading historyBuffer here creates both ring buffers before setupMeasurement and the
        // observers use them.
        deviceManager = DeviceManager(this, historyBuffer)

        loadAnimations()

        reportInfo = ReportInfo(this)

        // Sets the companion-level interval, which is shared by every instance rather than held
        // per activity.
        sampleInterval = 300

        setupMeasurement()

        // Settings go to the one-slot buffer with tag 0; readings below go to the 300-slot
        // buffer with tag 1 and trigger a redraw.
        DeviceManager.getHolder().settings().observe(
            this, FunctionObserver { s ->
                secondaryHistory?.push(s, 0)
            }
        )

        // Like the settings observer, this one is bound to the activity's lifecycle: it only
        // delivers while the activity is at least started and is removed on destroy.
        DeviceManager.getHolder().readings().observe(
            this, FunctionObserver { s ->
                primaryHistory?.push(s, 1)
                // Refreshes at once on the observer's thread rather than by posting a message to
                // the handler.
                runUpdate(this)
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        menu.findItem(R.id.Report).isVisible = !reportsHidden
        menu.findItem(R.id.Mail).isVisible = !reportsHidden
        return true
    }

    override fun onDestroy() {
        // The device manager is released before the superclass teardown runs.
        deviceManager.release()
        super.onDestroy()
    }

    /**
     * Dispatches on the item id, and every branch, handled or not, ends by returning the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // When no reading exists yet, dataset stays null, the display is not refreshed, and the
        // dialog opens with only the settings record.
        if (R.id.InfoMenu == id) {
            var dataset: Record? = null
            val rb = historyLong
            // historyShort!!.get(0) below assumes a settings record exists whenever a reading
            // does.
            val s = rb!!.size()
            if (s > 0) {
                dataset = rb.get(s - 1)
                // Same refresh as applyLatestReading, but without the elapsed time or the redraw.
                modeDisplay.update(dataset, historyShort!!.get(0))
            }
            val settingsDialog : SettingsDialog = SettingsDialog.create(historyShort!!.get(0),dataset,modeDisplay)
            settingsDialog.show(supportFragmentManager, "dialog")

        } else if (R.id.Create == item.itemId) {
            try {
                // Report creation does nothing on devices that DeviceSupport does not support.
                if (DeviceSupport.isSupported()) {
                    val result = PdfExporter.checkFileCount(this)
                    // At the file limit only a snackbar is shown, and nothing is captured or
                    // saved.
                    if (result == PdfExporter.SaveResult.FileMax) {
                        showSnackbarRes(R.string.FileMax, null) {
                            Unit
                        }
                    } else {
                        val bitmap : Bitmap = measurement.captureBitmap()
                        val captured = PdfExporter.saveImages(this, bitmap, reportInfo)
                        // The comment prompt appears only after the images were saved. OK stores
                        // the typed text in reportInfo and then exports, while Cancel exports
                        // nothing.
                        if (captured) {
                            val input : EditText = EditText(this)
                            input.setHint(R.string.INPUT_MESSAGE)
                            AlertDialog.Builder(this)
                                    .setIcon(R.drawable.ic_menu_start_conversation)
                                    .setTitle(R.string.Comment)
                                    .setView(input)
                                    .setPositiveButton(android.R.string.ok) { _, _ ->
                                        reportInfo.comment = input.editableText.toString()
                                        shareCurrentImage(null) }
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create()
                                    .show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in checking, capturing, saving or building the dialog is logged, and
                // the menu action ends there.
                e.printStackTrace()
                Log.e("KEW3127", e.localizedMessage)
            }

        } else if (R.id.View == item.itemId) {
            if (DeviceSupport.isSupported()) {
                ShareHelper.instance.sharePdf(this)
            }
        } else if (R.id.Mail == item.itemId) {
            if (DeviceSupport.isSupported()) {
                val builder = IntentFactory.instance.createMailIntent(null, null)
                // Mail sharing runs only when some app resolves the mail intent; otherwise the
                // item does nothing.
                if (ShareHelper.instance.isIntentResolvable(this, builder)) {
                    ShareHelper.instance.shareByMail(this)
                }
            }
        } else if (R.id.Gps == item.itemId) {
            val positionMessage: String
            // With a fix at, for example, 35.68 and 139.76, the message reads "35.68 , 139.76",
            // then a line break, then the maps query from buildMapsUrl. Without a fix the message
            // reads "None , None" and location tracking is stopped.
            if (location.getLocationTracker().status.value.isFixed()) {
                positionMessage = (location.getLocationTracker().position.value?.latitude
                    .toString() + " , " + location.getLocationTracker().position.value?.longitude
                    .toString()
                        + "\r\n" + HtmlCompat.fromHtml(buildMapsUrl(), HtmlCompat.FROM_HTML_MODE_COMPACT))
            } else {
                positionMessage = "None , None"
                location.stopTracking()
            }
            val dialog = AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_compass)
                .setTitle(getString(R.string.GPSLong))
                .setMessage(positionMessage)
                .setPositiveButton(android.R.string.ok, null).create()
            dialog.show()
            // The message view is looked up after show(), because the dialog builds its content
            // views only when shown.
            val messageText =  dialog.findViewById<TextView>(android.R.id.message)
            messageText.autoLinkMask = Linkify.WEB_URLS
            // The mask applies only to text set after it, so the message is set again.
            messageText.text = messageText.text
            messageText.movementMethod = LinkMovementMethod.getInstance()
        } else if (R.id.Explanation == item.itemId) {
            // Asks for confirmation before opening ExplanationActivity; Cancel just closes the
            // dialog.
            AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_menu_info_details)
                .setTitle(getString(R.string.Confirmation))
                .setMessage(R.string.ExpConfirmation)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val intent : Intent = Intent(this, ExplanationActivity::class.java)
                    startActivity(intent) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs before each display of the menu, keeping the two items in step with reportsHidden after
     * the menu was first built.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.Report).isVisible = !reportsHidden
        menu.findItem(R.id.Mail).isVisible = !reportsHidden
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Device support is started each time the activity becomes visible; a failure is printed and
     * the screen still starts.
     */
    override fun onStart() {
        super.onStart()
        if (DeviceSupport.isSupported()) {
            try {
                DeviceSupport.start(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {

        /**
         * Static on the JVM and shared by every instance; onCreate sets it to 300.
         */
        @JvmField
        var sampleInterval : Int = 0

        val isAvailable: Boolean
            get() = true

        /**
         * Takes the activity explicitly so the handler's message callback can reach the owning
         * instance from the companion.
         */
        private fun runUpdate(activity: KEWSmart3127Activity) {
            activity.applyLatestReading()
        }

    }

    /**
     * Does nothing until at least one reading has been pushed; pairs the newest reading with the
     * latest settings record.
     */
    private fun applyLatestReading() {
        val rb = historyLong
        val s = rb!!.size()
        if (s > 0) {
            val dataset = rb.get(s - 1)
            modeDisplay.update(dataset, historyShort!!.get(0))
            // Runs after modeDisplay.update, so the count comes from the display state that call
            // left.
            PdfExporter.showElapsedTime(this, modeDisplay.record.dataCount)
            // The graph is redrawn last, after the display and elapsed time are updated.
            measurement.redraw()
        }
    }

}
