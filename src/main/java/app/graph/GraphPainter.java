/*
 * Base type for painters that draw onto a GraphView's canvas: subclasses reach the drawing view
 * through getOwner, and the base draw does nothing.
 */
package app.graph;

import android.graphics.Canvas;

import jp.co.dorsazo.KEW3127.graph.GraphView;

public abstract class GraphPainter {
    private final GraphView owner;
    private final GraphPainter parent;

    public final GraphView getOwner() {
        return owner;
    }

    protected GraphPainter(GraphView owner) {
        super();
        parent = null;
        this.owner = owner;
    }

    protected void draw(Canvas canvas) {
    }
}
