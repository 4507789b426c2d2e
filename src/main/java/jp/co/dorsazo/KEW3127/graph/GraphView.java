package jp.co.dorsazo.KEW3127.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.graph.GridOverlay;
import app.graph.HistoryLabelsOverlay;
import app.graph.LegendPanel;
import app.graph.RenderListener;
import app.graph.RulerPainter;
import app.graph.SeriesPainter;
import app.model.Categories;
import app.ringbuffer.RecordRingBuffer;

/**
 * Shows one category of the repository as a graph. redraw paints the grid, the series, the ruler
 * labels and the date and time labels into a bitmap the size of the view, and onDraw shows that
 * bitmap.
 */
public class GraphView extends View {
    private Categories category;
    private LegendPanel legend;
    private RecordRingBuffer repository;
    private Bitmap bitmap;
    private GestureDetector gestureDetector;

    private final GridOverlay grid;
    private final RulerPainter ruler;
    private final SeriesPainter series;
    private final HistoryLabelsOverlay labels;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new GridOverlay(this);
        ruler = new RulerPainter(this);
        series = new SeriesPainter(this, ruler);
        labels = new HistoryLabelsOverlay(this);
    }

    public Categories getCategory() {
        return category;
    }

    /**
     * Redraws at once, so a view that is off screen is ready when it is shown.
     */
    public void setCategory(Categories category) {
        this.category = category;
        redraw();
    }

    public void setLegend(LegendPanel legend) {
        this.legend = legend;
    }

    public RecordRingBuffer getRepository() {
        return repository;
    }

    public void setRepository(RecordRingBuffer repository) {
        this.repository = repository;
    }

    public String getUnit() {
        // Needs setCategory first; until then category is null.
        return category.getUnit();
    }

    /**
     * A bitmap set here is shown until the next redraw, which replaces it unless it is mutable and
     * the view's exact size.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * A vertical fling calls begin() when it goes up and reset() when it goes down.
     */
    public void setGestureDetector(final RenderListener listener) {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Unless onDown returns true, the detector drops the rest of the gesture and never
                // reports a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly sideways fling is not consumed, so it falls through to the view's own
                // handling.
                if (Math.abs(velocityY) <= Math.abs(velocityX)) {
                    return false;
                }
                // Screen y grows downward, so a negative velocity means an upward fling.
                if (velocityY < 0) {
                    listener.begin();
                } else {
                    listener.reset();
                }
                return true;
            }
        });
    }

    /**
     * Does nothing until the view has a size. The series are drawn before the ruler, which takes
     * its range from them.
     */
    public void redraw() {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is 0, and createBitmap throws for a zero width or height.
        if (width == 0 || height == 0) {
            return;
        }
        // Canvas needs a mutable bitmap. An old one is reused only when it is mutable and exactly
        // the view's size; otherwise a new one is made.
        if (bitmap == null || !bitmap.isMutable() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            // Clears the last frame so nothing from it shows through the new drawing.
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(bitmap);
        grid.draw(canvas);
        series.draw(canvas);
        ruler.draw(canvas);
        labels.draw(canvas);
        // Makes onDraw run to show the new bitmap.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change redraws; the first one is also the first moment a size is known.
        redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the detector consumes stop here; all others go to View.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the first redraw has made a bitmap.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
