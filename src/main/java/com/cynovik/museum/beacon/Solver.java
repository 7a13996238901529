package com.cynovik.museum.beacon;

/**
 * Finds a position from beacon distances by non-linear least squares (Levenberg-Marquardt): the
 * point whose distances to the beacons best match the measured ones.
 */
public class Solver {
    private static final int MAX_ITERATIONS = 100;
    private static final double MIN_STEP = 1e-6;
    private static final double MIN_DISTANCE = 1e-9;

    private Solver() {
    }

    /**
     * @param data   four values per beacon: x, y, measured distance and max distance. A beacon whose
     *               distance is not below its max distance is out of range and ignored.
     * @param xyCost in: the start point x, y; out: the solved x, y and the cost in [2], the mean
     *               squared distance error, always positive for a solution (an exact fit gives
     *               the smallest positive double, as the caller rejects a cost of 0). The cost is
     *               -1, and x, y stay at the start point, when no beacon is in range.
     */
    public static void solve(double[] data, double[] xyCost) {
        double x = xyCost[0];
        double y = xyCost[1];
        if (countInRange(data) == 0) {
            xyCost[2] = -1;
            return;
        }

        double cost = cost(data, x, y);
        double lambda = 1e-3;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            // Normal equations (J^T J + lambda diag) step = -J^T r of the 2 x 2 problem.
            double a11 = 0, a12 = 0, a22 = 0, g1 = 0, g2 = 0;
            for (int b = 0; b + 3 < data.length; b += 4) {
                if (!(data[b + 2] < data[b + 3])) {
                    continue;
                }
                double dx = x - data[b];
                double dy = y - data[b + 1];
                double dist = Math.max(Math.sqrt(dx * dx + dy * dy), MIN_DISTANCE);
                double r = dist - data[b + 2];
                double jx = dx / dist;
                double jy = dy / dist;
                a11 += jx * jx;
                a12 += jx * jy;
                a22 += jy * jy;
                g1 += jx * r;
                g2 += jy * r;
            }

            boolean improved = false;
            while (!improved && lambda < 1e10) {
                double m11 = a11 + lambda * Math.max(a11, MIN_DISTANCE);
                double m22 = a22 + lambda * Math.max(a22, MIN_DISTANCE);
                double det = m11 * m22 - a12 * a12;
                if (Math.abs(det) < 1e-18) {
                    lambda *= 10;
                    continue;
                }
                double sx = -(m22 * g1 - a12 * g2) / det;
                double sy = -(m11 * g2 - a12 * g1) / det;
                double newCost = cost(data, x + sx, y + sy);
                if (newCost < cost) {
                    x += sx;
                    y += sy;
                    cost = newCost;
                    lambda = Math.max(lambda / 10, 1e-12);
                    improved = true;
                    if (Math.abs(sx) + Math.abs(sy) < MIN_STEP) {
                        i = MAX_ITERATIONS;
                    }
                } else {
                    lambda *= 10;
                }
            }
            if (!improved) {
                break;
            }
        }

        xyCost[0] = x;
        xyCost[1] = y;
        xyCost[2] = Math.max(cost, Double.MIN_NORMAL);
    }

    private static int countInRange(double[] data) {
        int count = 0;
        for (int b = 0; b + 3 < data.length; b += 4) {
            if (data[b + 2] < data[b + 3]) {
                count++;
            }
        }
        return count;
    }

    private static double cost(double[] data, double x, double y) {
        double sum = 0;
        int count = 0;
        for (int b = 0; b + 3 < data.length; b += 4) {
            if (!(data[b + 2] < data[b + 3])) {
                continue;
            }
            double dx = x - data[b];
            double dy = y - data[b + 1];
            double r = Math.sqrt(dx * dx + dy * dy) - data[b + 2];
            sum += r * r;
            count++;
        }
        return sum / count;
    }
}
