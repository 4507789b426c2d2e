/*
 * Shows one category at a time from a CategoryProvider on a two-page ViewSwitcher of GraphView
 * instances. Acting as the RenderListener given to both graphs, begin() steps to the previous
 * category and reset() to the next. Each step loads the target into the hidden page before
 * animating to it and passes it to the shared LegendPanel. Both graphs and the legend read the
 * same RecordRingBuffer, and the bitmap and redraw methods act only on the page currently shown.
 */
package app.graph

import android.app.Activity
import android.widget.ViewSwitcher
import jp.co.dorsazo.KEW3127.R
import jp.co.dorsazo.KEW3127.graph.GraphView
import app.ringbuffer.RecordRingBuffer
import app.model.CategoryProvider

public class GraphController(parent_: Activity, prov_: CategoryProvider, repo: RecordRingBuffer) : RenderListener {

    private val activity: Activity = parent_
    private val provider: CategoryProvider = prov_
    private val legend: LegendPanel = LegendPanel(parent_, repo)
    private val graph1: GraphView = parent_.findViewById(R.id.graphView1)
    private val graph2: GraphView = parent_.findViewById(R.id.graphView2)
    private val switcher: ViewSwitcher = parent_.findViewById(R.id.graphViewSwitcher)

    /**
     * Both pages slide with the same 500 ms timing; only graph1 gets the starting category here,
     * and graph2 receives one on the first switch.
     */
    init {
        switcher.setInAnimation(android.view.animation.AnimationUtils.loadAnimation(activity, R.anim.top_in))
        switcher.getInAnimation().setDuration(500L)
        switcher.setOutAnimation(android.view.animation.AnimationUtils.loadAnimation(activity, R.anim.top_out))
        switcher.getOutAnimation().setDuration(500L)

        legend.setCategory(prov_.current())

        graph1.setGestureDetector(this)
        graph2.setGestureDetector(this)
        graph1.setCategory(prov_.current())
        graph1.setLegend(legend)
        graph2.setLegend(legend)
        graph1.setRepository(repo)
        graph2.setRepository(repo)
    }

    /**
     * Does nothing when flag is false. current is read before next() so that getting back the same
     * instance (compared by reference) can be detected; in that case the hidden page is still
     * updated, but nothing animates and the legend is left alone.
     */
    private fun switchToNext(flag: Boolean) {
        val current = provider.current()
        if (flag) {
            val target = provider.next()
            val g = if (graph1 === switcher.currentView) graph2 else graph1
            g.setCategory(target)
            if (current !== target) {
                switcher.showNext()
                legend.setCategory(target)
            }
        }
    }

    /**
     * Same as switchToNext, but uses previous() and showPrevious(), and logs the target caption
     * under the tag prev.
     */
    private fun switchToPrevious(flag: Boolean) {
        val current = provider.current()
        if (flag) {
            val target = provider.previous()
            android.util.Log.d("prev", target.getCaption())

            val g = if (graph1 === switcher.currentView) graph2 else graph1
            g.setCategory(target)
            if (current !== target) {
                switcher.showPrevious()
                legend.setCategory(target)
            }
        }
    }

    public override fun begin() {
        switchToPrevious(true)
    }

    public override fun end() {
    }

    public override fun reset() {
        switchToNext(true)
    }

    public override fun refresh() {
    }

    /**
     * The drawing cache is copied into a mutable ARGB_8888 bitmap before the cache is disabled,
     * because disabling it discards the cached bitmap.
     */
    public fun captureBitmap(): android.graphics.Bitmap {
        val gv = switcher.currentView as GraphView
        gv.setDrawingCacheEnabled(true)
        val bmp = gv.getDrawingCache().copy(android.graphics.Bitmap.Config.ARGB_8888, true)
        gv.setDrawingCacheEnabled(false)
        return bmp
    }

    public fun setBitmap(bmp: android.graphics.Bitmap) {
        val gv = switcher.currentView as GraphView
        gv.setBitmap(bmp)
        gv.invalidate()
    }

    public fun redraw() {
        val gv = switcher.currentView as GraphView
        gv.redraw()
        legend.refresh()
    }
}
