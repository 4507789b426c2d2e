package support

import android.app.Activity
import android.os.Build
import storage.PdfFinder

/**
 * Whether this device can make the PDF reports, and the preparation they need on it.
 */
object DeviceSupport {
    // The reports are written with android.graphics.pdf.PdfDocument, added in API 19.
    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT

    // Makes the folder that holds the reports, so they can be written and listed.
    @JvmStatic
    fun start(activity: Activity) {
        // mkdirs does nothing when the folder already exists, so start may run on every launch.
        PdfFinder.getFolder(activity).mkdirs()
    }
}
