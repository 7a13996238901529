// Stand-in for the sromku polygon library's com.sromku.polygon.Point (not served by any registry):
// a 2D point with float coordinates, plus the distanceTo the project's navigation code calls.
package com.sromku.polygon;

public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean distance between this point and {@code other}, in the units of the coordinates.
     */
    public double distanceTo(Point other) {
        double dx = other.x - x;
        double dy = other.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
