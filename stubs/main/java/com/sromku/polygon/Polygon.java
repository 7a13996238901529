// Stand-in for the sromku polygon library's com.sromku.polygon.Polygon (not served by any registry):
// a closed polygon built vertex by vertex, answering point-in-polygon tests by ray casting.
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final Point[] mVertices;

    private Polygon(List<Point> vertices) {
        mVertices = vertices.toArray(new Point[0]);
    }

    /**
     * Even-odd rule: casts a ray from the point towards +x and counts how many edges it crosses.
     * The closing edge from the last vertex back to the first is included.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        for (int i = 0, j = mVertices.length - 1; i < mVertices.length; j = i++) {
            Point a = mVertices[i];
            Point b = mVertices[j];
            if ((a.y > point.y) != (b.y > point.y)) {
                float crossX = (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x;
                if (point.x < crossX) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    public static class Builder {
        private final List<Point> mVertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            mVertices.add(point);
            return this;
        }

        /**
         * @throws IllegalStateException when fewer than 3 vertices were added
         */
        public Polygon build() {
            if (mVertices.size() < 3) {
                throw new IllegalStateException("A polygon needs at least 3 vertices, got " + mVertices.size());
            }
            return new Polygon(mVertices);
        }
    }
}
