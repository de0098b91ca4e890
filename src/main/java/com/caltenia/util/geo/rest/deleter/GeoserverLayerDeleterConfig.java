/*
 * Shared base for deleters that remove a layer from Geoserver over REST and drop its database
 * table. The config fields carry the REST endpoint, credentials, workspace and database settings.
 * Each GeoserverLayerDeleter turns these into an uploader and a connection config when it is
 * constructed. Subclasses then call dropTableForLayer and handleRESTResponse from their
 * deleteLayer.
 */
package com.caltenia.util.geo.rest.deleter;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBConnectionConfig;
import com.caltenia.database.DBException;
import com.caltenia.log.Log;
import com.caltenia.util.geo.rest.BasicXMLGeoserverUploader;
import com.caltenia.util.geo.rest.IGeoserverUploader;
import com.caltenia.util.geo.rest.IResponse;

abstract public class GeoserverLayerDeleterConfig extends LayerDeleterConfig {
    public String url;
    public String userName;
    public String password;
    public String workspace;

    public DBConnectionConfig dbConnectionConfig;

    abstract static public class GeoserverLayerDeleter implements LayerDeleter {
        protected final IGeoserverUploader uploader;
        protected final Log log;
        private final DBConnectionConfig dbConnectionConfig;

        public GeoserverLayerDeleter(GeoserverLayerDeleterConfig config, Log log) {
            this.uploader = new BasicXMLGeoserverUploader(config.url, config.userName, config.password, config.workspace);
            this.dbConnectionConfig = config.dbConnectionConfig;
            this.log = log;
        }

        /**
         * Opens a new connection on each call and drops the table named exactly after the layer,
         * but only if that table exists, so a missing table is not an error. The finally block
         * closes the connection even when connect or the drop throws.
         */
        protected void dropTableForLayer(final Layer layer, final Log log) throws DBException {
            DBConnection conn = null;
            final String layerName = layer.getName();
            try {
                conn = new DBConnection(dbConnectionConfig);
                conn.connect();
                conn.setLog(log);

                if (conn.tableExist(layerName)) {
                    log.noteCtrl(Log.Ctrl.L5, "Dropping table %s", layerName);
                    conn.executeUpdate(new StringBuilder().append("DROP TABLE ").append(layerName).toString());
                    conn.commit();
                }
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
        }

        protected void handleRESTResponse(final String layerName, IResponse response) throws DeleterException {
            // A 404 is only logged, so deleting a layer that is already gone from Geoserver does
            // not fail. Any other code of 400 or above throws with the response body and code.
            if (response.getCode() == 404) {
                log.warningCtrl(Log.Ctrl.L0, "Deleter: layer %s not found on Geoserver", layerName);
            } else if (response.getCode() >= 400) {
                throw new DeleterException(new StringBuilder().append("REST delete layer response: ").append(response.getOutput()).append(" code ").append(response.getCode()).toString());
            }
        }
    }
}
