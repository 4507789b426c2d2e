/*
 * Declares four no-argument callbacks, reset, refresh, begin and end, for implementers to supply.
 */
package app.graph;

public interface RenderListener {
    void reset();
    void refresh();
    void begin();
    void end();
}
