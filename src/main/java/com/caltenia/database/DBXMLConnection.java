/*
 * Opens a database connection with the settings that DBPoolConnection.getDBCfg returns for a null
 * argument, and fails with DBException when there are none. createAllTables then creates
 * SBLOCK_TABLE only where tableExist reports it absent.
 */
package com.caltenia.database;

/**
 * A connection to the database of ../cfg/database/DB.xml, which creates the core tables.
 */
public class DBXMLConnection extends DBConnection {

    public DBXMLConnection() throws DBException {
        super(config());
    }

    /**
     * Static, because it runs inside the super call, before the instance exists.
     */
    private static DBConnectionConfig config() throws DBException {
        DBConnectionConfig cfg = DBPoolConnection.getDBCfg(null);
        if (cfg == null) {
            throw new DBException("No database settings in " + DBPoolConnection.CONFIG);
        }
        return cfg;
    }

    /**
     * Creates the core tables that are missing.
     */
    public void createAllTables() throws DBException {
        // Creating only a missing table makes repeated calls harmless. The key of name and time
        // lets one block name hold several rows.
        if (!tableExist(DBDataProvider.SBLOCK_TABLE)) {
            log.note(null, "Creating table %s", DBDataProvider.SBLOCK_TABLE);
            executeUpdate("CREATE TABLE " + DBDataProvider.SBLOCK_TABLE + " ("
                    + " block_name VARCHAR(128) NOT NULL,"
                    + " block_time BIGINT NOT NULL,"
                    + " block_xml TEXT NOT NULL,"
                    + " PRIMARY KEY (block_name, block_time))");
        }
    }
}
