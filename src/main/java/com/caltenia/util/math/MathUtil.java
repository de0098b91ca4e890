package com.caltenia.util.math;

import java.awt.geom.Point2D;

/**
 * Geometry helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Whether p continues the line from p1 through p2: p lies at most maxDistance from that line,
     * the direction turns at p2 by at most maxAngle radians, and p does not go back. A p equal to
     * p2 counts as continuing it.
     */
    public static boolean colinearApprox(Point2D.Double p1, Point2D.Double p2, Point2D.Double p,
            double maxDistance, double maxAngle) {
        if (p1 == null || p2 == null || p == null) {
            return false;
        }
        double dx1 = p2.x - p1.x, dy1 = p2.y - p1.y;
        double dx2 = p.x - p2.x, dy2 = p.y - p2.y;
        double len1 = Math.hypot(dx1, dy1), len2 = Math.hypot(dx2, dy2);
        // p on p2 counts as continuing the line, even when p1 equals p2.
        if (len2 == 0) {
            return true;
        }
        double dot = dx1 * dx2 + dy1 * dy2;
        // p1 equal to p2 gives no direction, and a dot product of zero or less means a turn of 90
        // degrees or more.
        if (len1 == 0 || dot <= 0) {
            return false;
        }
        double cross = Math.abs(dx1 * dy2 - dy1 * dx2);
        // cross / len1 is p's distance from the line, and atan2 gives the turn, below pi/2 here.
        // E.g. p1 (0,0), p2 (1,0), p (2,1) give distance 1 and angle pi/4.
        return cross / len1 <= maxDistance && Math.atan2(cross, dot) <= maxAngle;
    }
}
