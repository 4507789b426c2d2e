/*
 * Runs a demo screen that produces fake meter readings. While the activity is resumed, a
 * single-thread scheduler ticks once a second and hands each tick to a main-thread Handler. That
 * Handler pushes a generated record string into the sample buffer, refreshes the mode display and
 * graph, and stamps a caption over the graph bitmap. The condition buffer holds an init string
 * that startTimer pushes, and updateState pairs it with the newest sample. onCreate must run
 * first, because initComponents creates the Handler and both buffers that startTimer and the tick
 * path dereference with !!.
 */
package jp.co.dorsazo.KEW3127

import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import permission.PermissionHelper
import app.graph.GraphController
import app.model.Categories
import app.model.CategoryGroup
import app.model.CategoryProvider
import share.ShareHelper
import app.settings.SettingsDialog
import app.model.ValueSpec
import pdf.ReportInfo
import app.ringbuffer.Record
import app.ringbuffer.RecordRingBuffer
import support.DeviceSupport
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@Suppress(
    "MemberVisibilityCanBePrivate",
    "ImplicitThis",
    "UNUSED_MEMBER",
    "SameParameterValue",
    "UNUSED_VARIABLE",
    "FunctionName",
    "LocalVariableName"
)
/**
 * Acts as its own click and touch listener, so every registered control goes through onClick or
 * onTouch, and both end in showMessage.
 */
class ExplanationActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {
    /**
     * Set true by startTimer and cleared by stopTimer. The scheduler thread reads it on each tick
     * and drops the tick once it is false.
     */
    private var running: Boolean = false
    /**
     * Created lazily by getSampleBuffer. updateState and the Info menu read only the entry at
     * index size - 1.
     */
    private var samples: RecordRingBuffer? = null
    /**
     * Created alongside samples with 1 as its size argument. startTimer pushes the init string
     * into it, and every reader uses only index 0.
     */
    private var condition: RecordRingBuffer? = null
    private var graph: GraphController? = null
    /**
     * Created by getHandler during onCreate, so it runs its work on the main thread.
     */
    private var handler: Handler? = null
    /**
     * Hides the Report and Mail menu items while true.
     */
    private var menuLocked = false
    private var reportBuilder: ReportInfo? = null;

    private var permissionHelper: PermissionHelper? = null

    /**
     * Last toast shown, kept so that the next message or a menu action can cancel it.
     */
    private var toast: Toast? = null
    private var modeDisplay: ModeDisplay? = null;

    /**
     * Together with timerExecutor, replaced by startTimer and nulled by stopTimer, so stopTimer
     * can be called repeatedly.
     */
    private var timerTask: ScheduledFuture<*>? = null
    private var timerExecutor: ScheduledExecutorService? = null

    companion object {

        internal fun callUpdate(activity: ExplanationActivity) {
            activity.updateState()
        }

        /**
         * Runs on the scheduler thread. It only checks running and posts processTick, so all
         * buffer, view and bitmap work happens on the Handler's thread. handler is non-null here
         * because onCreate created it before any timer started.
         */
        private fun onTimerTick(activity: ExplanationActivity) {
            synchronized(activity.running) { if (!activity.running) return }
            activity.handler!!.post { processTick(activity) }
        }

        /**
         * The stamp is pushed before updateState so that the update sees it. runCount is bumped
         * last, so the log line and the stamp of one tick share the same count.
         */
        private fun processTick(activity: ExplanationActivity) {
            println("run-" + activity.runCount)
            activity.getSampleBuffer().push(activity.buildStampCode(), 1)
            activity.updateState()
            activity.drawMessage(activity.getString(R.string.DemoMessage))
            activity.runCount++
            System.gc()
        }

        /**
         * Set to 300 in onCreate and copied into KEWSmart3127Activity.sampleInterval. It lives in
         * the companion, so all instances share it.
         */
        private var maxSamples: Int = 0
    }

    private fun cancelToast() {
        if (toast != null) toast!!.cancel()
    }

    private fun showMessage(d: String) {
        val toast = Toast.makeText(this, d, Toast.LENGTH_SHORT)
        displayToast(toast)
    }




    /**
     * Cancels any toast still showing, so messages replace each other instead of queueing. Each
     * direct TextView child is then enlarged to 24 sp. If the toast has no view, or its view is
     * not a ViewGroup, the text keeps its default size.
     */
    private fun displayToast(toast: Toast) {
        if (this.toast != null) this.toast?.cancel()

        this.toast = toast

        val t = toast.view

        if (t is ViewGroup) {
            val count = t.childCount
            for (i in 0 until count) {
                val child = t.getChildAt(i)

                if (child is TextView) {
                    child.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                }
            }
        }
        toast.show()
    }

    /**
     * Stamped by startTimer and by every updateState.
     */
    private var lastUpdate: Date? = null
    /**
     * Tick counter that starts at 1 and is not reset on resume. buildRandomCode multiplies a
     * random int by it and retries while the log is infinite, so it must stay nonzero or that
     * retry loop cannot end.
     */
    private var runCount = 1

    /**
     * Builds one group with an empty name holding three categories, resistance, voltage and
     * current, each with a single series spec named by its unit. Constructing GraphController
     * calls getSampleBuffer, which also creates the condition buffer and the Handler that later
     * steps rely on.
     */
    private fun initComponents() {

        val provider = CategoryProvider()
        run {
            val group = CategoryGroup(
                null,
                ""
            )
            run {
                val category = Categories(
                    null,
                    getString(R.string.Resistance),
                    getString(R.string.Ω),
                    0
                )
                category.addSeries(
                    ValueSpec(
                        getString(R.string.Ω),
                        5,
                        4
                    )
                )
                group.addCategory(category)
            }
            run {
                val category = Categories(
                    null,
                    getString(R.string.Voltage),
                    getString(R.string.V),
                    0
                )
                category.addSeries(
                    ValueSpec(
                        getString(R.string.V),
                        6,
                        4
                    )
                )
                group.addCategory(category)
            }
            run {
                val category = Categories(
                    null,
                    getString(R.string.Current),
                    getString(R.string.A),
                    0
                )
                category.addSeries(
                    ValueSpec(
                        getString(R.string.A),
                        7,
                        4
                    )
                )
                group.addCategory(category)
            }
            provider.addGroup(group)
        }
        graph = GraphController(this, provider, getSampleBuffer())

        modeDisplay = ModeDisplay(this)
    }

    /**
     * Zero-pads to four digits, so runCount 7 gives 0007. From 10000 on, the string is longer than
     * four characters.
     */
    private fun formatRunCount(): String {
        return String.format("%04d", this.runCount)

    }

    /**
     * Messages with what == 1 trigger updateState. Any exception thrown during that update is
     * printed and dropped.
     */
    private fun getHandler(): Handler {
        if (handler == null)
            handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    try {
                        if (msg.what == 1) {
                            callUpdate(this@ExplanationActivity)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        return handler!!
    }


    /**
     * Every insert goes to index 0, so the result reads in reverse call order. It starts with 1,
     * then the run count twice, then a yyMMddhhmmss time, then the random code with +06. Three
     * separately drawn inverse codes follow with +03, -03 and -04, and it ends with 0999-02 and 2.
     * With a four-digit run count the string is 57 characters long.
     */
    private fun buildStampCode(): String {
        val buf = StringBuilder()
        buf.setLength(0)
        buf.insert(0, "2")
        buf.insert(0, "0999-02")
        buf.insert(0, buildInverseCode() + "-04")
        buf.insert(0, buildInverseCode() + "-03")
        buf.insert(0, buildInverseCode() + "+03")
        buf.insert(0, buildRandomCode() + "+06")
        buf.insert(
            0,
            DateFormat.format("yyMMddhhmmss", Calendar.getInstance())
        )
        buf.insert(0, formatRunCount())
        buf.insert(0, formatRunCount())
        buf.insert(0, "1")
        return buf.toString()

    }
    
    /**
     * Takes ln(n * runCount) for a random n in 0..4 and returns 0000 if the result is zero
     * (product 1). While the log is infinite (n = 0), it retries with n in 0..9. It then
     * multiplies by ten until reaching 1000. The value starts below 1000, so it ends in [1000,
     * 10000) and truncates to four digits. Example: n 2 and runCount 3 give ln 6 ≈ 1.792, which
     * scales to 1791.8, so the result is 1791.
     */
    private fun buildRandomCode(): String {
        val rand = Random()
        val buf = StringBuilder()
        buf.setLength(0)
        var v = Math.log((rand.nextInt(5) * this.runCount).toDouble()) * 1
        if (v == 0.0) return "0000"
        while (java.lang.Double.isNaN(v) || v == -1 * java.lang.Double.POSITIVE_INFINITY || v == java.lang.Double.POSITIVE_INFINITY)
            v = Math.log((rand.nextInt(10) * this.runCount).toDouble()) * 1
        // a zero would never reach 1000 below
        if (v == 0.0) return "0000"
        while (v < 1000) v *= 10.0
        var r = String.format("%1d", v.toInt())
        buf.append(r)
        if (buf.length < 4) while (buf.length < 4) buf.append("0")
        r = buf.toString()
        return r
    }

    /**
     * Computes 1 / (ln(n * runCount))^2. A product of 0 makes the log -Infinity and v exactly 0,
     * so 0000 is returned at once. A product of 1 makes v +Infinity, which triggers retries with n
     * in 0..9. A zero that comes from a retry becomes 0.0001 instead of returning. Scaling works
     * as in buildRandomCode: a product of 2 gives 1 / 0.4805 ≈ 2.081, which scales to 2081.4, so
     * the result is 2081.
     */
    private fun buildInverseCode(): String {
        val rand = Random()
        val buf = StringBuilder()
        buf.setLength(0)
        var v = 1 / Math.pow(Math.log((rand.nextInt(5) * this.runCount).toDouble()), 2.0)
        if (v == 0.0) return "0000"
        while (java.lang.Double.isNaN(v) || v == -1 * java.lang.Double.POSITIVE_INFINITY || v == java.lang.Double.POSITIVE_INFINITY)
            v = 1 / Math.pow(Math.log((rand.nextInt(10) * this.runCount).toDouble()), 2.0)
        if (0.0 == v) v = 0.0001
        while (v < 1000) v *= 10.0
        var r = String.format("%1d", v.toInt())
        buf.append(r)
        if (buf.length < 4) while (buf.length < 4) buf.append("0")
        r = buf.toString()
        return r
    }

    /**
     * Creates both buffers on the first call, passing 300 for samples and 1 for condition, both
     * with the Handler. Later calls return the existing samples buffer; condition is reached only
     * through its field.
     */
    private fun getSampleBuffer(): RecordRingBuffer {
        if (this.samples == null) {
            try {
                this.samples = RecordRingBuffer(
                    Record::class.java,
                    300, getHandler()
                )
                this.condition = RecordRingBuffer(
                    Record::class.java,
                    1,
                    getHandler()
                )

            } catch (exception: Exception) {
                exception.printStackTrace()
            }

        }
        // If construction threw, samples is still null and this line throws.
        return this.samples!!
    }

    /**
     * Inserting at index 0 reverses the calls, so the constant 46-character result starts with the
     * last inserted 0000 and ends with the first inserted 00.
     */
    private fun buildInitCode(): String {
        val buf = StringBuilder()
        buf.setLength(0)
        buf.insert(0, "00")
        buf.insert(0, "4")
        buf.insert(0, "3000")
        buf.insert(0, "3000")
        buf.insert(0, "05000")
        buf.insert(0, "05000")
        buf.insert(0, "0")
        buf.insert(0, "0100")
        buf.insert(0, "0100")
        buf.insert(0, "1000")
        buf.insert(0, "0000")
        buf.insert(0, "1000")
        buf.insert(0, "0000")
        return buf.toString()

    }

    /**
     * Uses only the newest sample (index size - 1) together with the single condition entry. If
     * update returns false, the Timed label is shown and the graph is redrawn.
     */
    private fun updateState() {
        // Recorded in lastUpdate and logged under the MeterDemo tag.
        val currentTime = java.util.Calendar.getInstance().time
        this.lastUpdate = currentTime
        Log.d("MeterDemo", "update : " + currentTime)

        // value becomes the index of the newest record; for example, 5 stored records give index
        // 4.
        var value = samples!!.size()

        if (value > 0) {
            value--

            val word = samples!!.get(value)

            if (!modeDisplay!!.update(word, this.condition!!.get(0))) {
                PdfExporter.showTimedLabel(this)
                graph!!.redraw()
            }
        }
        // With no samples there is no record, so the elapsed time and redraw below are skipped.
        if (this.samples!!.size() <= 0) return
        

        // Runs whenever a sample exists, whatever update returned, and shows the data count of the
        // mode display's record.
        PdfExporter.showElapsedTime(this, modeDisplay!!.record.dataCount)

        val record = modeDisplay!!.record
        // A record count of 9999 suppresses this redraw. Otherwise, when update returned false,
        // the graph is redrawn twice in one call.
        if (record == null || record.recordCount != 9999) {
            graph!!.redraw()
        }
    }

    override fun onLocationChanged(latitude: Double, longitude: Double) {
    }

    override fun onLoadingChanged(loading: Boolean) {
    }




    /**
     * Draws white 36-pixel anti-aliased text onto a bitmap captured from the graph and hands it
     * back through setBitmap, so the caption sits over the graph's last drawing. fontMetrics.top
     * is negative, so subtracting it moves the baseline below the centre. In landscape, the
     * horizontal offset comes from the canvas height and the vertical one from the width. Portrait
     * example: width 800 and text 200 wide give px = 300.
     */
    fun drawMessage(msg: String) {
        val bitmap = graph!!.captureBitmap()
        val canvas = Canvas(bitmap)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.textSize = 36f
        paint.color = Color.WHITE
        val metric = paint.fontMetrics
        var px: Float
        var py: Float

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            px = canvas.height / 2.0f - metric.top
            py = canvas.width / 2.0f - paint.measureText(msg) / 2.0f
        } else {
            px = canvas.width / 2.0f - paint.measureText(msg) / 2.0f
            py = canvas.height / 2.0f - metric.top
        }

        canvas.drawText(msg, px, py, paint)
        graph!!.setBitmap(bitmap)
    }

    

    /**
     * Toolbar and status controls show their own description. Channel value fields prefix it with
     * the current graph caption text. Any other view falls back to its own description.
     */
    override fun onClick(src: View) {
        var descText = ""
        when (src.id) {
            R.id.l_etime, R.id.tb_start, R.id.tb_stop, R.id.b_search -> descText = src.contentDescription.toString()

            R.id.valCH1, R.id.valCH2, R.id.valCH3, R.id.valCH4 -> {
                val textField = src as TextView
                val label = findViewById<TextView>(R.id.l_graphcaption)
                descText = "" + label.text + textField.contentDescription
            }

            else -> descText = src.contentDescription.toString()
        }
        showMessage(descText)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * initComponents must run before onResume's startTimer and before any tick, because it creates
     * the graph, mode display, buffers and Handler that those paths use with !!. The explanation
     * dialog appears each time the activity is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadAnimations()
        reportBuilder = ReportInfo(this)

        maxSamples = 300
        KEWSmart3127Activity.sampleInterval = maxSamples
        initComponents()

        findViewById<View>(R.id.b_search).setOnClickListener(this)
        // A Spinner does not accept an OnClickListener, so it gets the touch listener instead.
        // That listener's ACTION_UP branch shows the description and performs the click.
        findViewById<View>(R.id.b_device).setOnTouchListener(this)
        findViewById<Spinner>(R.id.b_device).prompt = findViewById<View>(R.id.b_device).contentDescription

        findViewById<View>(R.id.tb_start).setOnClickListener(this)
        findViewById<View>(R.id.tb_stop).setOnClickListener(this)

        findViewById<View>(R.id.l_graphcaption).setOnClickListener(this)
        findViewById<View>(R.id.lblCH1).setOnClickListener(this)
        findViewById<View>(R.id.valCH1).setOnClickListener(this)
        findViewById<View>(R.id.untCH1).setOnClickListener(this)

        findViewById<View>(R.id.l_etime).setOnClickListener(this)

        this.permissionHelper = PermissionHelper(this)

        // The four message lines are joined with the platform line separator.
        AlertDialog.Builder(this)


            .setTitle(R.string.explanation)
            .setMessage(
                getString(R.string.ExpMsgLine1) + System.getProperty("line.separator")
                        + getString(R.string.ExpMsgLine2) + System.getProperty("line.separator")
                        + getString(R.string.ExpMsgLine3) + System.getProperty("line.separator")
                        + getString(R.string.ExpMsgLine4)
            ).setIcon(android.R.drawable.ic_dialog_info).setCancelable(true)
            .setPositiveButton(android.R.string.ok, null).show()

    }

    /**
     * Report and Mail follow menuLocked both here and in onPrepareOptionsMenu, so a change takes
     * effect the next time the menu is prepared.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu, menu)
        menu.findItem(R.id.Report).isVisible = !menuLocked
        menu.findItem(R.id.Mail).isVisible = !menuLocked
        return true
    }

    override fun onDestroy() {
        this.stopTimer()
        super.onDestroy()
    }

    /**
     * Most branches end in a toast naming the action, and the item is always passed to the
     * superclass, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // record is only set when a sample exists; the dialog shows None without one.
            R.id.InfoMenu -> {
                var record: Record? = null
                if (samples!!.size() > 0) {
                    record = samples!!.get(samples!!.size() - 1)
                    // Refreshes the mode display from the newest record before the dialog reads
                    // it.
                    modeDisplay!!.update(record, condition!!.get(0))
                }

                val dialog = SettingsDialog.create(
                    this.condition!!.get(0),
                    record, modeDisplay!!
                )

                dialog.show(supportFragmentManager, "dialog")
                showMessage(getString(R.string.MenuInfoTitle))
            }

            // Creating a report only shows its toast here.
            R.id.Create -> {


                showMessage(getString(R.string.MenuPDFCTitle))
            }

            R.id.View -> {
                cancelToast()

                // Without all permissions nothing happens, not even the toast. With them, the
                // toast appears even on devices where sharing is skipped.
                if (permissionHelper!!.hasAllPermissions()) {
                    if (DeviceSupport.isSupported()) {
                        ShareHelper.instance.sharePdf(this)
                    }
                    showMessage(getString(R.string.MenuPDFVTitle))
                }
            }

            R.id.Mail -> {
                cancelToast()

                // Uses the same gating as View, but shares by mail.
                if (permissionHelper!!.hasAllPermissions()) {
                    if (DeviceSupport.isSupported()) {
                        ShareHelper.instance.shareByMail(this)
                    }
                    showMessage(getString(R.string.MenuMAILTitle))
                }
            }
            R.id.Gps ->{
                // Shows a fixed resource message rather than a location.
                AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_menu_compass)
                    .setTitle(R.string.MenuGPSTitle)
                    .setMessage(getString(R.string.bt_notfound))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                showMessage(getString(R.string.MenuGPSTitle))
            }
            R.id.Explanation -> {
                showMessage(getString(R.string.MenuExpTitle))
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * onPause and onStop both stop the timer. The second call finds the fields already null and
     * only clears them again and requests gc.
     */
    override fun onPause() {
        this.stopTimer()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.Report).isVisible = !menuLocked
        menu.findItem(R.id.Mail).isVisible = !menuLocked
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // The timer restarts on every resume. The first tick comes 1000 ms later, then one every
        // 1000 ms, because startTimer's period is fixed.
        this.startTimer(1000)
    }

    override fun onStop() {
        this.stopTimer()
        super.onStop()
    }

    /**
     * Returns false so the event still reaches the view's own handling. The description toast
     * and the click happen only on ACTION_UP.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val msg = view.contentDescription.toString()
                showMessage(msg)
                // Fires the click on ACTION_UP, and the false return still lets the view process
                // the same touch itself.
                view.performClick()
            }
        }
        return false
    }
    /**
     * Redraws the caption on every focus change, so it appears before the first tick.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        this.drawMessage(getString(R.string.DemoMessage))
    }
	/**
	 * Cancels the task with interruption and clears running, which drops later scheduler ticks,
	 * though ticks already posted to the Handler still run. It then shuts the executor down and
	 * blocks the caller for up to 10 seconds before forcing shutdownNow. An interrupt while
	 * waiting also forces shutdownNow and is logged.
	 */
	fun stopTimer() {
        if (timerTask != null) timerTask!!.cancel(true)
        if (timerExecutor != null) {
            synchronized(running) { if (running) running = false }
            timerExecutor!!.shutdown()
            println("shutdown")
            try {
                if (!timerExecutor!!.awaitTermination(10, TimeUnit.SECONDS)) {
                    println("shutdownNow")
                    timerExecutor!!.shutdownNow()
                }
                while (!timerExecutor!!.isShutdown);
            } catch (e: InterruptedException) {
                timerExecutor!!.shutdownNow()
                Log.e(PdfExporter::class.java.simpleName, e.localizedMessage)
            }

        }
        timerTask = null
        timerExecutor = null
        System.gc()
    }

    /**
     * Requires the condition buffer from onCreate. running is set before scheduling so that the
     * first tick is not dropped. The initial delay is interval, but the period is always 1000 ms.
     * Pair each call with stopTimer, because a second call replaces the executor and task fields
     * without shutting the old ones down.
     */
    fun startTimer(interval: Int) {
        running = true
        this.lastUpdate = java.util.Calendar.getInstance().time

        condition!!.push(buildInitCode(), 0)


        timerExecutor = Executors.newSingleThreadScheduledExecutor()
        timerTask = timerExecutor!!.scheduleAtFixedRate(
            { onTimerTick(this) },
            interval.toLong(), 1000, TimeUnit.MILLISECONDS
        )
    }
}
