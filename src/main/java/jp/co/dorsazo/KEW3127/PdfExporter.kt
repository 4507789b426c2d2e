/*
 * Builds a one-page PDF report and runs the export around it. saveImages must run first: it writes
 * the logo and a resized graph as JPEGs into app storage and records their paths on the
 * ReportInfo. exportAsync shows a spinner dialog the user cannot cancel and runs runExport on a
 * worker thread. runExport calls exportPdf, which picks a numbered file name, stamps device and
 * date fields onto the ReportInfo and calls writePdf. The result is posted back through a Handler
 * to showResult, which closes the dialog and reports in the activity's snackbar.
 */
package jp.co.dorsazo.KEW3127

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import pdf.PdfCreator
import pdf.PdfPageSize
import pdf.ReportInfo
import storage.ExtensionFilter
import storage.PdfFinder

object PdfExporter {
    /**
     * Runs on the executor thread: it requests garbage collection around a pause of about 1.5 s,
     * exports, then posts the result so the dialog and snackbar are touched on the thread that
     * created handler.
     */
    private fun runExport(context: BaseActivity,
                  info: ReportInfo,
                  mapsUrl: String?,
                  modeRows: MutableList<Array<String>>,
                  handler: Handler,
                  progress: AlertDialog,
                  item: MenuItem?) {
        try { System.gc(); Thread.sleep(1500) } catch (e: InterruptedException) { }
        System.gc()
        val result = exportPdf(context, info, mapsUrl, modeRows)
        handler.post { showResult(result, context, progress, item)
        }
    }

    private fun showResult(result: SaveResult, context: BaseActivity, progress: AlertDialog, item: MenuItem?) {
        // Only NoError and FileMax have a message resource; PathError and PdfError map to null, so
        // the snackbar shows the literal NG.
        val mesID = when (result) {
            SaveResult.NoError -> android.R.string.ok
            SaveResult.FileMax -> R.string.FileMax
            else -> null
        }
        val msg = mesID?.let { context.getString(it) } ?: "NG"

        progress.dismiss()
        context.showSnackbarText(msg, null) { onDialogClick(it) }
        // A non-null item is passed back into the activity's onOptionsItemSelected, which requires
        // context to be a KEWSmart3127Activity, or the cast throws.
        if ( item!= null )
            (context as KEWSmart3127Activity).onOptionsItemSelected(item)
    }

    private fun onDialogClick(v: View?) {
    }

    enum class SaveResult {
        NoError,  PathError, PdfError, FileMax
    }
    fun showTimedLabel(activity: Activity) {
        activity.findViewById<TextView>(R.id.l_etime).apply {
            setText(activity.resources.getString(R.string.Timed))
        }
    }
    fun showElapsedTime(activity: Activity, elapsed: Int) {
        // E.g. elapsed 3725 gives sec 5, min 2 and hh (62 - 2) / 60 = 1, shown as 00001:02:05;
        // hours are padded to five digits and never wrap.
        val sec = elapsed % 60
        val min = (elapsed / 60) % 60
        val hh  = (elapsed / 60 - min) / 60
        val label = String.format(Locale.JAPAN, "%05d:%02d:%02d", hh, min, sec)
        activity.findViewById<TextView>(R.id.l_etime).apply {
            setText(label)
        }
    }
    /**
     * Draws a 15 pt band filled with bgColor, then rows 15 pt tall below it, each split at the
     * page centre. The total height is 15 * (rows + 1), with 50 pt side margins. Nothing is drawn
     * when rows is less than zero; zero rows draw the band alone.
     */
    private fun drawTable(canvas: Canvas, paint: Paint,
                          VPos: Float, bgColor: Int, rows: Int) {
        if (rows < 0) return
        val paintF = Paint()
        paintF.color = bgColor
        paintF.style = Paint.Style.FILL_AND_STROKE
        // The band is filled first and then outlined in black, so writePdf's black bgColor yields
        // a solid band.
        canvas.drawRect(50f, VPos, canvas.width - 50f, VPos + 15f, paintF)

        paintF.style = Paint.Style.STROKE
        paintF.color = Color.BLACK
        canvas.drawRect(50f, VPos, canvas.width - 50f, VPos + 15f, paintF)

        var rowPos = VPos
        for ( i in 0 until rows) {
            rowPos += 15f
            paintF.color = Color.BLACK
            paintF.style = Paint.Style.STROKE
            canvas.drawRect(50f, rowPos, canvas.width - 50f, rowPos + 15f, paintF)
            // The line at width / 2 splits each row into the label and value columns that writePdf
            // fills, with text starting at 60 and at width / 2 + 10.
            canvas.drawLine((canvas.width / 2).toFloat(), rowPos, (canvas.width / 2).toFloat(), rowPos + 15f, paintF)
        }
    }
    /**
     * Returns false after logging any exception thrown while drawing or saving, and otherwise
     * whatever document.save reports. info.values needs at least as many entries as info.labels,
     * and info.graphPath must point to a decodable image.
     */
    private fun writePdf(c: Context, info: ReportInfo, list: MutableList<Array<String>>, path: String): Boolean {
        try {
            val document = PdfCreator()
            val paint = Paint()

            document.startPage(PdfPageSize.width, PdfPageSize.height, 1)
            val canvas = document.getCanvas()!!

            drawHeader(c, canvas, paint)

            // The info table starts at 70, just below the header rule drawn at 60.
            var vPos = 70f
            paint.reset()

            drawTable(canvas, paint, vPos, Color.BLACK, info.labels.size)

            paint.reset()
            paint.color = Color.BLACK
            for ( i in info.labels.indices) {
                // Each step moves down one 15 pt row, so the first label lands in the row under
                // the black band; the baseline at +12.5 keeps 9 pt text inside the row.
                vPos += 15f
                // The size is set back to 9 on every row because drawFittedText may have shrunk it
                // on the previous one.
                paint.setTextSize(9f)
                paint.style = Paint.Style.FILL

                drawFittedText(canvas, paint, info.labels[i], 60f, vPos + 12.5f)
                drawFittedText(canvas, paint, info.values[i], (canvas.width / 2 + 10).toFloat(), vPos + 12.5f)
            }
            vPos += 30f

            paint.reset()
            val matrix = Matrix()
            val bmp = BitmapFactory.decodeFile(info.graphPath)
            // The graph is first scaled to fill the width between the 50 pt margins. If that is
            // larger than the height ratio with 170 reserved, it is scaled to the height less 300
            // instead. E.g. a 1000 by 1280 graph on a 600 by 800 canvas gives 0.5 > 630 / 1280 ≈
            // 0.49, so the ratio becomes 500 / 1280 ≈ 0.39.
            var ratio = (canvas.width - 100f) / bmp.width
            if ( ratio > ((canvas.height - 170f) / bmp.height))
                ratio = (canvas.height - 300f) / bmp.height
            matrix.postScale(ratio, ratio)
            matrix.postTranslate(50f, vPos)
            canvas.drawBitmap(bmp, matrix, paint)
            // vPos moves past the scaled image height plus 30, so the mode table starts below the
            // graph.
            vPos += bmp.height.toFloat() * ratio
            recycleBitmap(bmp)
            vPos += 30f

            if (list.size > 0) {
                paint.reset()
                // list[0] goes into the cyan band, so only list.size - 1 rows are drawn; a single
                // entry gives just the band.
                drawTable(canvas, paint, vPos, Color.CYAN, list.size - 1)
                val paint1 = Paint()
                // Stepping back 15 places list[0] inside the cyan band, so the first entry serves
                // as the heading and the rest fill the rows below. Every entry needs at least two
                // elements.
                vPos -= 15f
                paint1.color = Color.BLACK
                for (i in list.indices) {
                    vPos += 15f
                    paint1.setTextSize(9f)
                    paint1.style = Paint.Style.FILL
                    drawFittedText(canvas, paint1, list[i][0], 60f, vPos + 12.5f)
                    drawFittedText( canvas, paint1, list[i][1], (canvas.width / 2 + 10).toFloat(), vPos + 12.5f)
                }
            }
            document.finishPage()
            // Only one page is started, so anything laid out past the footer still goes to this
            // page.
            return document.save(path)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("CraatePdfContent", e.localizedMessage)
            return false
        }
    }

    private fun drawSeparator(canvas: Canvas, paint: Paint, VPos: Float) {
        val paint1 = Paint()
        paint1.color = Color.BLACK
        paint1.style = Paint.Style.FILL_AND_STROKE
        paint1.strokeWidth = 1f
        canvas.drawLine(50f, VPos - 3f, canvas.width - 50f, VPos - 3f, paint1)
        paint1.strokeWidth = 2f
        canvas.drawLine(50f, VPos, canvas.width - 50f, VPos, paint1)
    }

    /**
     * Paints the page white, then draws the app name at y 50 over a rule at 60. The logo is scaled
     * to 30 tall and right-aligned at the margin with its bottom at 50. The footer rule sits 50
     * above the page bottom, with company text and URL 10 and 20 below it.
     */
    private fun drawHeader(c: Context, canvas: Canvas, paint: Paint) {
        paint.reset()
        canvas.drawColor(Color.WHITE)
        paint.setTextSize(9f)
        canvas.drawText(c.getString(R.string.app_name), 50f, 50f, paint)
        drawSeparator(canvas, paint, 60f)

        val bmp = BitmapFactory.decodeResource(c.resources, R.drawable.logo)
        val ratio = 30f / bmp.height
        val matrix = Matrix()
        matrix.postScale(ratio, ratio)
        matrix.postTranslate(canvas.width - 50f - bmp.width * ratio, 50f - bmp.height * ratio)
        canvas.drawBitmap(bmp, matrix, paint)
        recycleBitmap(bmp)


        var VPos = canvas.height - 50f
        drawSeparator(canvas, paint, VPos)
        VPos += 10f
        canvas.drawText(c.resources.getString(R.string.Company), 50f, VPos, paint)
        VPos += 10f
        canvas.drawText(c.resources.getString(R.string.HP_URL) , 50f, VPos, paint)
    }

    private fun drawFittedText(canvas: Canvas, paint: Paint, text: String?, left: Float, VPos: Float) {
        // Each column allows half the page width less 115, e.g. 185 on a 600 wide canvas. The text
        // size drops by 0.1 until the text fits, and the reduced size stays on paint afterward.
        val column = (canvas.width / 2) - 115f
        var textwidth = paint.measureText(text)
        while (column < textwidth) {
            paint.setTextSize(paint.textSize - 0.1f)
            textwidth = paint.measureText(text)
        }
        canvas.drawText(text!!, left, VPos, paint)
    }

    private fun saveBitmap(c: Context, fileName:  String, bitmap: Bitmap) {
        val os = c.openFileOutput(fileName, Context.MODE_PRIVATE)
        // JPEG at quality 50, written into app-private storage with MODE_PRIVATE, which replaces
        // any existing file of that name.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os)
        os.flush()
        os.close()
    }

    fun saveImages(context: Context, graph: Bitmap, info: ReportInfo): Boolean {
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo)

        // Save Logo Image
        try {
            val fName = context.getString(R.string.LogoImage)
            saveBitmap(context, fName, logo)
            // A failed logo write returns false before the graph is touched, and both info paths
            // stay as they were.
            recycleBitmap(logo)
        } catch(e: IOException) {
            e.printStackTrace()
            return false
        }

        // Save Graph Image
        val scale = if (graph.height < graph.width)
            1024f / graph.width
        else
            1280f / graph.height
        val resized = Bitmap.createScaledBitmap(graph,
            (graph.width * scale).toInt(), (graph.height * scale).toInt(), false)
        try {
            val fName = context.getString(R.string.GraphImage)
            saveBitmap(context, fName, resized)
            recycleBitmap(resized)
        } catch(e: IOException) {
            e.printStackTrace()
            return false
        }
        // openFileOutput wrote both images into filesDir.
        val HOME = context.filesDir.path + File.separator

        // These paths are set only after both writes succeed; writePdf later decodes graphPath
        // from here.
        info.logoPath = HOME + context.getString(R.string.LogoImage)
        info.graphPath = HOME + context.getString(R.string.GraphImage)
        return true
    }

    fun recycleBitmap(bmp: Bitmap?) {
        if (bmp != null) {
            // A null bitmap is ignored; otherwise the bitmap is recycled, waited on until it
            // reports recycled, then a collection is requested.
            bmp.recycle()
            while (!bmp.isRecycled) { }
            System.gc()
        }
    }

    fun checkFileCount(c: Context):  SaveResult {
        val fName = c.getString(R.string.app_name)
        // Counts PDFs that match the app name filter; 100 or more gives FileMax.
        return if (100 <= PdfFinder.countFiles(c, ExtensionFilter(fName, ".pdf")))
            SaveResult.FileMax
        else
            SaveResult.NoError
    }

    fun exportAsync(context: BaseActivity,
                    info: ReportInfo, mapsUrl: String?,
                    modeRows: MutableList<Array<String>>,
                    item: MenuItem?) {
        System.gc()
        val progress = ProgressBar(context)
        val dialog = AlertDialog.Builder(context)
            .setView(progress)
            .setCancelable(false)
            .show()

        // The no-argument Handler binds to the calling thread's looper, so exportAsync must run on
        // a looper thread for showResult to land there.
        val handler = Handler()
        val service = Executors.newSingleThreadExecutor()

        service.execute { runExport(context, info, mapsUrl, modeRows, handler, dialog, item )
        }
        // shutdown still lets the queued export run but takes no new tasks; each call creates its
        // own executor.
        service.shutdown()
        do {} while (!service.isShutdown && dialog.isShowing)
    }

    fun exportPdf(context: Context,
                  info: ReportInfo,
                  mapsUrl: String?,
                  modeRows: MutableList<Array<String>>): SaveResult {
        val appName = context.getString( R.string.app_name)
        var count = PdfFinder.countFiles(
            context, ExtensionFilter(appName, ".pdf"))

        // Walk the numbered file names until an existing, writable one is found
        var file: File? = null
        try {
            do {
                // Numbering starts at the current count of matching PDFs, and the search stops
                // with FileMax once the count reaches 100.
                if (100 <= count) return SaveResult.FileMax
                // E.g. count 7 formats as the app name followed by -007.pdf; the Japan locale
                // keeps the digits ASCII.
                val path = String.format(Locale.JAPAN, context.getString(R.string.app_name) + "-%03d.pdf", count)
                file = PdfFinder.getFile(context, path)
                Log.d("CreateFile", path)
                count++
            } while (!file!!.exists() || !file.canWrite())
        } catch (e: IOException) { return SaveResult.PathError }

        val format = context.getString(R.string.DATE_FORMAT)
        // SimpleDateFormat here takes the process default locale, which BaseActivity switches to
        // English for non-Japanese defaults.
        val df: DateFormat = SimpleDateFormat(format)
        info.deviceName = context.getString(R.string.DeviceName)
        // Model and OS release are joined with the file separator, e.g. MODEL/RELEASE.
        info.deviceModel = Build.MODEL + File.separator + Build.VERSION.RELEASE
        info.date = df.format(Calendar.getInstance().time)
        info.mapsUrl = mapsUrl

        // The chosen file's path goes to writePdf, and its boolean maps to NoError or PdfError.
        val result = writePdf(context, info, modeRows, file!!.path)
        return if (result) SaveResult.NoError else SaveResult.PdfError
    }
}
