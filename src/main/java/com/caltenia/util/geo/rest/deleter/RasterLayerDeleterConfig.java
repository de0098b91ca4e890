/*
 * Deletes a raster layer in three steps. It removes the coverage through the REST API with the ALL
 * purge option, deletes the layer's folder inside the workspace folder under the data directory,
 * and then drops the layer's table. IO and database failures are wrapped in DeleterException,
 * while a DeleterException from the REST step passes through unchanged.
 */
package com.caltenia.util.geo.rest.deleter;

import com.caltenia.database.DBException;
import com.caltenia.log.Log;
import com.caltenia.util.geo.rest.CoveragestorePurge;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class RasterLayerDeleterConfig extends GeoserverLayerDeleterConfig {
    /**
     * Default data directory, kept whenever the config does not set this field.
     */
    public String dataDir = "/opt/geoserver_data/data/";

    @Override
    public LayerDeleter createInstance(Log log) {
        return new RasterLayerDeleter(this, log);
    }

    static public class RasterLayerDeleter extends GeoserverLayerDeleter {
        private final String dataDir;
        private final File workspace;

        public RasterLayerDeleter(RasterLayerDeleterConfig config, Log log) {
            super(config, log);
            this.dataDir = config.dataDir;
            this.workspace = new File(dataDir, config.workspace);
        }

        @Override
        public void deleteLayer(Layer layer) throws DeleterException {
            // The steps run in this order and stop at the first failure, so a REST error leaves
            // both the directory and the table in place.
            try {
                deleteCoverage(layer.getName());
                deleteDataDir(layer);
                dropTableForLayer(layer, log);
            } catch (IOException | DBException e) {
                throw new DeleterException(new StringBuilder().append("Failed to delete raster layer ").append(layer.getName()).toString(), e);
            }
        }

        private void deleteCoverage(final String coverageName) throws IOException, DeleterException {
            log.noteCtrl(Log.Ctrl.L5, "Deleting coverage %s (REST API call)", coverageName);
            handleRESTResponse(coverageName, uploader.deleteCoverage(coverageName, Optional.of(CoveragestorePurge.ALL), Optional.of(Boolean.TRUE)));
        }

        private void deleteDataDir(Layer layer) throws IOException {
            File dirToDelete = getLayerDir(layer);
            log.noteCtrl(Log.Ctrl.L5, "Deleting directory %s", dirToDelete.getPath());
            FileUtils.deleteDirectory(dirToDelete);
        }

        private File getLayerDir(Layer layer) {
            // FilenameUtils.getName keeps only the text after the last slash or backslash. For
            // example, the name a/b/roads gives the folder roads inside the workspace folder.
            return new File(workspace, FilenameUtils.getName(layer.getName()));
        }
    }
}
