package com.caltenia.util;

/**
 * A 2D position, as Planar gives it.
 */
public class Vec2d {
}
