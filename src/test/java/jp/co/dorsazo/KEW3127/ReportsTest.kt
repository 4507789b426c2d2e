/*
 * Checks report files kept under filesDir/reports. Create captures images, asks for a title and
 * writes the next numbered PDF in the background. View lists the reports and opens the one picked,
 * and Mail attaches the pick to a mail intent. Numbering stops at a hundred. Each test starts a
 * fresh activity and writes files whose text is their own name, so what a content URI opens can be
 * checked.
 */
package jp.co.dorsazo.KEW3127

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import jp.co.dorsazo.KEW3127.device.DeviceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import pdf.ReportInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(vararg files: String): KEWSmart3127Activity {
        // FileProvider keeps the roots it found first: the files folder of an earlier test.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val a = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        // Each file goes into reports with its own name as its text. The folder is expected to
        // exist once the activity is set up.
        files.forEach { File(a.filesDir, "reports/$it").writeText(it) }
        return a
    }

    /**
     * Returns null when no snackbar is showing.
     */
    private fun snackbar(a: Activity) =
        a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Opens the content URI through the activity's content resolver.
     */
    private fun read(a: Activity, uri: Uri) = a.contentResolver.openInputStream(uri)!!.reader().readText()

    @Test
    fun createWritesTheReportInTheBackground() {
        val a = start("IRTester-000.pdf", "other.pdf")
        // The G0 settings (mode 0, IR) and two H2 readings (step 1, PI), as the device sends them.
        DeviceManager.getHolder().settings().postValue("0000100000001000010001000050000500030003000400")
        // The settings are posted once. The loop posts two readings with data counts 1 and 2 and
        // idles after each, so both are delivered.
        for (n in 1..2) {
            DeviceManager.getHolder().readings().postValue("10001000${n}250101120000" + "1234+060500+030405-060100+001500+001")
            idle()
        }

        shadowOf(a).clickMenuItem(R.id.Create)
        // Both images are written before the title prompt appears.
        assertTrue(File(a.filesDir, "logo.jpg").length() > 0 && File(a.filesDir, "graph.jpg").length() > 0)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(prompt).view as EditText).setText("Panel 3")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Export reports back by snackbar. The loop idles the looper every 100 ms, for at most 30
        // s, until the snackbar reads OK.
        val end = System.currentTimeMillis() + 30000
        while (snackbar(a) != a.getString(android.R.string.ok) && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            idle()
        }

        assertEquals(a.getString(android.R.string.ok), snackbar(a))
        // IRTester-000 already exists, so the new report takes 001; other.pdf is not counted.
        val pdf = File(a.filesDir, "reports/IRTester-001.pdf").readBytes().toString(Charsets.ISO_8859_1)
        // "/Count 1>>" is the page tree's count, so the report has one page.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 1>>"))
    }

    @Test
    fun viewListsInNaturalOrderAndOpensThePick() {
        // Only IRTester names ending in .pdf are listed; other.pdf and the .txt file are left out.
        val a = start("IRTester-010.pdf", "IRTester-002.pdf", "IRTester-001.pdf", "other.pdf", "IRTester-003.txt")
        shadowOf(a).clickMenuItem(R.id.View)
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        val names = chooser.listView.adapter
        // Listed by number: 001, 002, 010.
        assertEquals(listOf("IRTester-001.pdf", "IRTester-002.pdf", "IRTester-010.pdf"), (0 until names.count).map { names.getItem(it) })

        shadowOf(chooser).clickOnItem(1)
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The pick goes out as a content URI under the FileProvider authority, typed as PDF.
        // Reading it back returns the file's own name.
        assertEquals("content://jp.co.dorsazo.KEW3127.FileProvider/reports/IRTester-002.pdf", sent.dataString)
        assertEquals("application/pdf", sent.type)
        assertEquals("IRTester-002.pdf", read(a, sent.data!!))
    }

    @Test
    fun mailSendsThePickWithTheFileAttached() {
        val a = start("IRTester-000.pdf")
        val mail = ActivityInfo().apply { packageName = "mail"; name = "mail.Compose" }
        // Registers an activity for ACTION_SEND with type message/rfc822, so the package manager
        // reports a mail app.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("message/rfc822"),
            ResolveInfo().apply { activityInfo = mail })
        shadowOf(a).clickMenuItem(R.id.Mail)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)

        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The subject is the IRTester base name, and the attached stream opens the chosen file.
        assertEquals("IRTester", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("IRTester-000.pdf", read(a, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
    }

    @Test
    fun mailNeedsAMailApp() {
        val a = start("IRTester-000.pdf")
        shadowOf(a).clickMenuItem(R.id.Mail)
        // With no mail app registered, no chooser appears and no send intent is started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNotEquals(Intent.ACTION_SEND, shadowOf(a).nextStartedActivity?.action)
    }

    @Test
    fun reportsAreNumberedUpToAHundred() {
        // Files 000 to 098 fill 99 of the hundred numbers; notes.pdf does not count.
        val a = start(*Array(99) { "IRTester-%03d.pdf".format(it) }, "notes.pdf")
        val info = ReportInfo(a).apply { title = "1.000M"; comment = "" }
        PdfExporter.saveImages(a, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), info)
        // Exporting directly, without the menu, takes the last free number, 099. The next export
        // returns FileMax.
        assertEquals(PdfExporter.SaveResult.NoError, PdfExporter.exportPdf(a, info, "", mutableListOf()))
        assertTrue(File(a.filesDir, "reports/IRTester-099.pdf").length() > 100)
        assertEquals(PdfExporter.SaveResult.FileMax, PdfExporter.exportPdf(a, info, "", mutableListOf()))

        // At the limit Create says so and captures nothing.
        File(a.filesDir, "graph.jpg").delete()
        // graph.jpg was deleted just before, so checking that it is still absent shows whether
        // Create wrote it.
        shadowOf(a).clickMenuItem(R.id.Create)
        idle()
        assertEquals(a.getString(R.string.FileMax), snackbar(a))
        assertTrue(!File(a.filesDir, "graph.jpg").exists() && ShadowAlertDialog.getLatestAlertDialog() == null)
    }
}
