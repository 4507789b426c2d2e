/*
 * Exposes a named integer value for one series; Categories stores these in order.
 */
package app.model;

public interface GraphGeometry {
    String getName();

    int getValue();
}
