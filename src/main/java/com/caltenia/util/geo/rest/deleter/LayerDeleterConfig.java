/*
 * Base config for a named deletion strategy. The name is the key that matchers refer to, and
 * createInstance builds the deleter that acts on a layer.
 */
package com.caltenia.util.geo.rest.deleter;

import com.caltenia.log.Log;

abstract public class LayerDeleterConfig {
    public String name;

    abstract public LayerDeleter createInstance(Log log);

    public String getName() {
        return name;
    }

    public interface LayerDeleter {
        void deleteLayer(Layer layer) throws DeleterException;
    }
}
