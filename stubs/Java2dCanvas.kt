// Stand-in for the platform's 2D renderer, which Robolectric's legacy graphics leaves out: a Canvas that draws with Java2D into an image.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage

/** width and height in the caller's units, scale pixels to a unit. */
class Java2dCanvas(private val w: Int, private val h: Int, scale: Int) : Canvas() {
    val image = BufferedImage(w * scale, h * scale, BufferedImage.TYPE_INT_RGB)
    private var g: Graphics2D = image.createGraphics()
    private val saved = ArrayDeque<Graphics2D>()

    init {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.scale(scale.toDouble(), scale.toDouble())
        drawColor(android.graphics.Color.WHITE)
    }

    // Robolectric's Paint starts at colour 0 where Android's starts opaque black, and the copy a
    // text layout draws with keeps neither colour nor size: that text is drawn black at 16.
    private fun use(paint: Paint?): Graphics2D {
        g.color = Color(if (paint == null || paint.color == 0) 0xFF000000.toInt() else paint.color, true)
        g.stroke = BasicStroke(maxOf(1f, paint?.strokeWidth ?: 1f))
        if (paint != null) g.font = Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(if (paint.textSize > 0) paint.textSize else 16f)
        return g
    }

    override fun getWidth() = w

    override fun getHeight() = h

    override fun save(): Int {
        saved.addLast(g)
        g = g.create() as Graphics2D
        return saved.size
    }

    override fun saveLayer(bounds: RectF?, paint: Paint?) = save()

    override fun saveLayerAlpha(bounds: RectF?, alpha: Int) = save()

    override fun saveLayerAlpha(l: Float, t: Float, r: Float, b: Float, alpha: Int) = save()

    override fun getSaveCount() = saved.size + 1

    override fun restore() {
        g.dispose()
        g = saved.removeLast()
    }

    override fun restoreToCount(count: Int) {
        while (saved.isNotEmpty() && saved.size >= count) restore()
    }

    // Layouts draw only the lines inside these bounds.
    override fun getClipBounds(bounds: Rect?): Boolean {
        val c = g.clipBounds ?: g.transform.createInverse()
            .createTransformedShape(java.awt.Rectangle(0, 0, image.width, image.height)).bounds
        bounds?.set(c.x, c.y, c.x + c.width, c.y + c.height)
        return !c.isEmpty
    }

    override fun translate(dx: Float, dy: Float) = g.translate(dx.toDouble(), dy.toDouble())

    override fun scale(sx: Float, sy: Float) = g.scale(sx.toDouble(), sy.toDouble())

    override fun clipRect(l: Float, t: Float, r: Float, b: Float): Boolean {
        g.clip(Rectangle2D.Float(l, t, r - l, b - t))
        return true
    }

    override fun clipRect(l: Int, t: Int, r: Int, b: Int) = clipRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat())

    override fun clipRect(r: Rect) = clipRect(r.left, r.top, r.right, r.bottom)

    override fun clipRect(r: RectF) = clipRect(r.left, r.top, r.right, r.bottom)

    override fun drawColor(color: Int) {
        g.color = Color(color, true)
        g.fill(Rectangle2D.Float(-w.toFloat(), -h.toFloat(), 3f * w, 3f * h))
    }

    override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) =
        use(paint).draw(Line2D.Float(x0, y0, x1, y1))

    override fun drawPoint(x: Float, y: Float, paint: Paint) {
        val r = maxOf(1f, paint.strokeWidth) / 2
        use(paint).fill(Rectangle2D.Float(x - r, y - r, 2 * r, 2 * r))
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val rect = Rectangle2D.Float(left, top, right - left, bottom - top)
        if (paint.style != Paint.Style.STROKE) use(paint).fill(rect)
        if (paint.style != Paint.Style.FILL) use(paint).draw(rect)
    }

    override fun drawRect(r: RectF, paint: Paint) = drawRect(r.left, r.top, r.right, r.bottom, paint)

    override fun drawRect(r: Rect, paint: Paint) =
        drawRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), paint)

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        val t = use(paint)
        val width = t.fontMetrics.stringWidth(text)
        val left = when (paint.textAlign) {
            Paint.Align.CENTER -> x - width / 2f
            Paint.Align.RIGHT -> x - width
            else -> x
        }
        // Legacy text measuring gives views too narrow for their text: text is not clipped.
        val clip = t.clip
        t.clip = null
        t.drawString(text, left, y)
        t.clip = clip
    }

    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        drawText(text.substring(start, end), x, y, paint)

    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        drawText(text.subSequence(start, end).toString(), x, y, paint)

    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        drawText(String(text, index, count), x, y, paint)

    override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int,
                             x: Float, y: Float, isRtl: Boolean, paint: Paint) =
        drawText(String(text, index, count), x, y, paint)

    override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int,
                             x: Float, y: Float, isRtl: Boolean, paint: Paint) = drawText(text, start, end, x, y, paint)

    override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) {
        val v = FloatArray(9).also { matrix.getValues(it) }
        g.drawImage(image(bitmap), AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]), null)
    }

    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
        g.drawImage(image(bitmap), AffineTransform.getTranslateInstance(left.toDouble(), top.toDouble()), null)
    }

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
        val s = src ?: Rect(0, 0, bitmap.width, bitmap.height)
        g.drawImage(image(bitmap), Math.round(dst.left), Math.round(dst.top), Math.round(dst.right),
            Math.round(dst.bottom), s.left, s.top, s.right, s.bottom, null)
    }

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) = drawBitmap(bitmap, src, RectF(dst), paint)

    private fun image(bitmap: Bitmap): BufferedImage {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB).also {
            it.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        }
    }
}
