/*
 * Holds the matcher and deleter config lists that Deleter builds its instances from.
 */
package com.caltenia.util.geo.rest.deleter;

import java.util.ArrayList;

public class DeleterConfig {
    public ArrayList<LayerMatcherConfig> matchers;
    public ArrayList<LayerDeleterConfig> deleters;
}
