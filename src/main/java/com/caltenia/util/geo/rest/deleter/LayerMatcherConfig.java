/*
 * Base config for a rule that picks a deleter. Subclasses decide whether a layer matches, and each
 * matcher carries the deleter name copied from its config at construction.
 */
package com.caltenia.util.geo.rest.deleter;

abstract public class LayerMatcherConfig {
    public String deleterName;

    abstract public LayerMatcher createInstance();

    abstract static public class LayerMatcher {
        private final String deleterName;

        public LayerMatcher(LayerMatcherConfig config) {
            this.deleterName = config.deleterName;
        }

        abstract public boolean matches(Layer layer);

        public String getDeleterName() {
            return deleterName;
        }
    }
}
