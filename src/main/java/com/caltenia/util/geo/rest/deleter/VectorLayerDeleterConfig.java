/*
 * Deletes a vector layer by removing it through the Geoserver REST API and then dropping its
 * database table. IO and database failures are wrapped in DeleterException.
 */
package com.caltenia.util.geo.rest.deleter;

import com.caltenia.database.DBException;
import com.caltenia.log.Log;

import java.io.IOException;
import java.util.Optional;

public class VectorLayerDeleterConfig extends GeoserverLayerDeleterConfig {
    @Override
    public LayerDeleter createInstance(Log log) {
        return new VectorLayerDeleter(this, log);
    }

    static public class VectorLayerDeleter extends GeoserverLayerDeleter {
        public VectorLayerDeleter(VectorLayerDeleterConfig config, Log log) {
            super(config, log);
        }

        @Override
        public void deleteLayer(Layer layer) throws DeleterException {
            try {
                // This calls the private String overload, not this method recursively. The REST
                // call runs first, so a failure there leaves the table untouched.
                deleteLayer(layer.getName());
                dropTableForLayer(layer, log);
            } catch (IOException | DBException e) {
                throw new DeleterException(new StringBuilder().append("Failed to delete vector layer ").append(layer.getName()).toString(), e);
            }
        }

        private void deleteLayer(final String layerName) throws IOException, DeleterException {
            log.noteCtrl(Log.Ctrl.L5, "Deleting layer %s (REST API call)", layerName);
            handleRESTResponse(layerName, uploader.deleteLayer(layerName, Optional.of(Boolean.TRUE)));
        }
    }
}
