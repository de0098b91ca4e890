package com.caltenia.util.geo.rest.deleter;

/**
 * A GeoServer layer to delete: its name and type (the type the matchers compare, e.g. raster or
 * vector).
 */
public class Layer {
    private final String name;
    private final String type;

    public Layer(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Type first, then name, one space apart; a null part prints as "null".
        return type + " " + name;
    }
}
