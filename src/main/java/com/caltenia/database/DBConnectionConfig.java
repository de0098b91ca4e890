package com.caltenia.database;

/**
 * Where and how to connect to the database (../cfg/database/DB.xml).
 */
public class DBConnectionConfig {
    /**
     * Postgres is the type supported.
     */
    public String dbType;
    public String serverName;
    public Integer port;
    public String dbName;
    public String schema;
    public String user;
    public String password;
    /**
     * Seconds to wait for the server before giving up.
     */
    public Integer connectTimeout;

    /**
     * Used where port is null.
     */
    public static final Integer portDefault = 5432;
    /**
     * Seconds, used where connectTimeout is null.
     */
    public static final Integer connectTimeoutDefault = 10;
}
