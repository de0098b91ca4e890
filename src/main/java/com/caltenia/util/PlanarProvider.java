/*
 * Supplies a list of Planar items and a map from items to text.
 */
package com.caltenia.util;

import java.util.List;
import java.util.Map;

public interface PlanarProvider {

    List<Planar> getCoords();

    Map<Planar, String> getMetadata();
}
