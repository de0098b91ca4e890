/*
 * Sends a layer to the deleter named in the config when the layer's type string equals typeToMatch
 * exactly.
 */
package com.caltenia.util.geo.rest.deleter;

public class TypeMatcherConfig extends LayerMatcherConfig {
    public String typeToMatch;

    @Override
    public LayerMatcher createInstance() {
        return new TypeMatcher(this);
    }

    static public class TypeMatcher extends LayerMatcher {
        private final String typeToMatch;

        public TypeMatcher(TypeMatcherConfig config) {
            super(config);
            this.typeToMatch = config.typeToMatch;
        }

        @Override
        public boolean matches(Layer layer) {
            // The comparison is case-sensitive: a type of raster does not match a configured
            // RASTER.
            return layer.getType().equals(typeToMatch);
        }
    }
}
