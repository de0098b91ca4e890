/*
 * Type for anything that reports its planar coordinates as a Vec2d.
 */
package com.caltenia.util;

public interface Planar {

    Vec2d getCoords();
}
