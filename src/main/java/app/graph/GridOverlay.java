/*
 * Paints the plot background and grid for a GraphView. draw fills the plot rectangle black, rules
 * it into a ten-by-ten grid of grey lines, then hands the canvas to the base painter. The
 * rectangle comes from Companion.plotBounds, which HistoryLabelsOverlay also calls so that its
 * labels line up with the same area.
 */
package app.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.jvm.internal.Intrinsics;

import jp.co.dorsazo.KEW3127.KEWSmart3127Activity;
import jp.co.dorsazo.KEW3127.graph.GraphView;

public final class GridOverlay extends GraphPainter {
    public static final Companion companion = new Companion(null);

    public GridOverlay(GraphView owner) {
        super(owner);
        Intrinsics.checkNotNull(owner);
    }

    @Override
    public void draw(Canvas canvas) {
        GraphView owner = this.getOwner();
        Rect bounds = companion.plotBounds(owner);
        // Ten equal cells each way: an 800-pixel-wide plot gives cellWidth 80, so vertical lines
        // fall at left+80 through left+720 and the outer edges get no line.
        float cellWidth = bounds.width() / 10.0F;
        float cellHeight = bounds.height() / 10.0F;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        Intrinsics.checkNotNull(canvas);
        // Paint defaults to fill style, so this fills the whole plot area black before the grid
        // lines go on top.
        canvas.drawRect(bounds, paint);
        // Nine vertical and nine horizontal grid lines
        paint.setColor(Color.rgb(68, 68, 68));
        paint.setStrokeWidth(1.0F);
        float x = bounds.left + cellWidth;
        float top = bounds.top;
        float bottom = bounds.bottom;
        for (int i = 1; i < 10; i++) {
            canvas.drawLine(x, top, x, bottom, paint);
            x += cellWidth;
        }
        float left = bounds.left;
        float right = bounds.right;
        float y = bounds.top + cellHeight;
        for (int i = 0; i < 9; i++) {
            canvas.drawLine(left, y, right, y, paint);
            y += cellHeight;
        }
        // The base painter runs last, so whatever it draws lands over the grid.
        super.draw(canvas);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        // Plot area: 80 px left margin, 8 px top and right, 48 px bottom
        public final Rect plotBounds(GraphView owner) {
            // For a view with left 0, top 0, right 1080 and bottom 600, the layout branch gives
            // Rect(80, 8, 1072, 552); getX and getY add any translation to left and top.
            Intrinsics.checkNotNullParameter(owner, "owner");
            // Uses view x/y when isAvailable is set, else the layout left/top; right and
            // bottom always come from layout.
            return KEWSmart3127Activity.Companion.isAvailable()
                    ? new Rect((int) owner.getX() + 80, (int) owner.getY() + 8, owner.getRight() - 8,
                    owner.getBottom() - 48)
                    : new Rect(owner.getLeft() + 80, owner.getTop() + 8, owner.getRight() - 8, owner.getBottom() - 48);
        }
    }
}
