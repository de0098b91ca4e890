/*
 * Builds a Deleter by mapping an XML config file into a DeleterConfig through X2O. The shorter
 * overloads fill in the default path and a default log.
 */
package com.caltenia.util.geo.rest.deleter;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;

public final class DeleterFactory {
    /**
     * This is a relative path, so File resolves it against the process working directory.
     */
    public static final String DEFAULT_CONFIG = "../cfg/station/GeoserverDeleter.xml";

    private DeleterFactory() {}

    public static Deleter createDeleter(String pathToConfig, Log log) throws IOException, XException {
        return new Deleter((DeleterConfig) X2O.mapFromXML(new File(pathToConfig)), log);
    }

    public static Deleter createDeleter(Log log) throws IOException, XException {
        return createDeleter(DEFAULT_CONFIG, log);
    }

    public static Deleter createDeleter() throws IOException, XException {
        return createDeleter(DEFAULT_CONFIG, new Log("GeoserverDeleter"));
    }
}
