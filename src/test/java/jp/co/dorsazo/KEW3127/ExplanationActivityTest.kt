/*
 * Drives the demo screen reached from the main activity's Explanation menu. Confirming the dialog
 * starts ExplanationActivity, which shows an explanatory message. A running timer then fills the
 * caption, legend, value and elapsed time, and draws a white message on the graph. A second test
 * checks that menu items and on-screen controls answer with toasts naming what they do. Native
 * graphics mode is needed so the graph renders real pixels for the white check.
 */
package jp.co.dorsazo.KEW3127

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExplanationActivityTest {
    /**
     * idle runs everything queued on the main looper. ticks waits 1.5 s so at least one tick is
     * posted, then pauses before idling, so ticks already queued still run and, as the first test
     * checks, no later ones do.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The timer ticks every second on its own thread and posts each tick to the main looper.
    private fun ticks(run: ActivityController<ExplanationActivity>) { Thread.sleep(1500); run.pause(); idle() }

    private fun text(a: ExplanationActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun demoTicksThroughTheDisplayPath() {
        val main = Robolectric.buildActivity(KEWSmart3127Activity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.Explanation)
        // Confirming the dialog is what starts the next activity; idling lets the click's work
        // finish before nextStartedActivity is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ExplanationActivity::class.java.name, next.component!!.className)
        // Builds ExplanationActivity from the intent the main activity started, as the system
        // would.
        val controller = Robolectric.buildActivity(ExplanationActivity::class.java, next).setup()
        val a = controller.get()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith(a.getString(R.string.ExpMsgLine1)))

        ticks(controller)
        assertEquals("Resistance", text(a, R.id.l_graphcaption))
        assertEquals("Ω:", text(a, R.id.lblCH1))
        assertTrue(text(a, R.id.valCH1).isNotBlank())
        // Elapsed time has five hour digits, and after the 1.5 s wait it shows between 1 and 9
        // seconds.
        assertTrue(text(a, R.id.l_etime).matches(Regex("00000:00:0[1-9]")))
        // The message is the one white thing on the graph.
        val graph = a.findViewById<ViewSwitcher>(R.id.graphViewSwitcher).currentView
        // Draws the current graph into an off-screen bitmap so its pixels can be searched.
        val shot = Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888).also { graph.draw(Canvas(it)) }
        assertTrue(IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }.contains(Color.WHITE))

        // The timer was paused in ticks. This text is compared again after 1.1 s, longer than one
        // tick period, so a timer still running would have changed it.
        val stopped = text(a, R.id.l_etime)
        Thread.sleep(1100)
        idle()
        assertEquals(stopped, text(a, R.id.l_etime))
    }

    @Test
    fun menuItemsAndControlsShowTheirDescriptions() {
        val a = Robolectric.buildActivity(ExplanationActivity::class.java).setup().pause().get()
        shadowOf(a).clickMenuItem(R.id.InfoMenu)
        idle()
        // The Info menu both adds a dialog fragment tagged "dialog" and shows the "Info" toast.
        assertNotNull(a.supportFragmentManager.findFragmentByTag("dialog"))
        assertEquals("Info", ShadowToast.getTextOfLatestToast())
        shadowOf(a).clickMenuItem(R.id.Gps)
        // GPS reports "Not found" in an alert and still shows its own toast.
        assertEquals("Not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("GPS", ShadowToast.getTextOfLatestToast())
        shadowOf(a).clickMenuItem(R.id.Create)
        assertEquals("Create report", ShadowToast.getTextOfLatestToast())
        shadowOf(a).clickMenuItem(R.id.Explanation)
        assertEquals("Explanation", ShadowToast.getTextOfLatestToast())

        a.findViewById<View>(R.id.tb_start).performClick()
        assertEquals("Start measuring", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.lblCH1).performClick()
        assertEquals("Channel name", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.valCH1).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Resistance"))
        // The device button gets a bare ACTION_UP touch rather than performClick, and the toast is
        // expected from that event alone.
        val up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0)
        a.findViewById<View>(R.id.b_device).dispatchTouchEvent(up)
        assertEquals("Choose the tester", ShadowToast.getTextOfLatestToast())
    }
}
