/*
 * Checks that saveLayerAlphaCompat pushes exactly one layer and returns the save count from before
 * it. Restoring to that count pops the layer again.
 */
package compat

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CanvasCompatTest {
    @Test
    fun savesALayerThatRestores() {
        val canvas = Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val count = CanvasCompat.saveLayerAlphaCompat(canvas, 0f, 0f, 4f, 4f, 128)
        assertEquals(count + 1, canvas.saveCount)
        canvas.restoreToCount(count)
        assertEquals(count, canvas.saveCount)
    }
}
