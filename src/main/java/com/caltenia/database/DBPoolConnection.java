/*
 * Hands out connections to the database set in DB.xml, which is read once and shared by every
 * pool. Idle connections wait in a stack per pool name; get reuses the last released one that is
 * still open, or connects a new one. release rolls a connection back before pooling it, and closes
 * it instead when the rollback fails. The pool map is guarded by its own lock, the settings by the
 * class lock.
 */
package com.caltenia.database;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Named pools of connections to the database of ../cfg/database/DB.xml.
 */
public final class DBPoolConnection {

    /**
     * A relative path, so java.io.File resolves it against the working directory.
     */
    public static final String CONFIG = "../cfg/database/DB.xml";

    private static final Log log = new Log("database");
    private static final Map<String, Deque<DBConnection>> pools = new HashMap<String, Deque<DBConnection>>();
    /**
     * Null until DB.xml has been read; guarded by the class lock of config.
     */
    private static DBConnectionConfig cfg;

    private DBPoolConnection() {
    }

    private static synchronized DBConnectionConfig config() {
        if (cfg == null) {
            try {
                // A failed read is logged, and while cfg is still null it is tried again at the
                // next call.
                cfg = X2O.mapFromXML(new File(CONFIG));
                X2O.setDefaults(cfg);
            } catch (Exception e) {
                log.error(null, "Cannot read the database settings %s: %s", CONFIG, e.getMessage());
            }
        }
        return cfg;
    }

    /**
     * The same settings serve every pool.
     */
    public static DBConnectionConfig getDBCfg(String pool) {
        // The pool name is not used.
        return config();
    }

    public static String getDBType() {
        DBConnectionConfig c = config();
        return c == null ? null : c.dbType;
    }

    public static boolean isDBEnabled() {
        String type = getDBType();
        // Missing settings, a missing type or "None" in any case mean no database.
        return type != null && !"None".equalsIgnoreCase(type);
    }

    /**
     * An idle connection of the pool, or a new one.
     */
    public static DBConnection get(String pool) throws DBException {
        if (!isDBEnabled()) {
            throw new DBException("The database is not enabled in " + CONFIG);
        }
        synchronized (pools) {
            Deque<DBConnection> idle = pools.get(pool);
            // Connections that are no longer open are dropped from the pool and the next one is
            // tried.
            while (idle != null && !idle.isEmpty()) {
                DBConnection conn = idle.pop();
                if (conn.connected()) {
                    return conn;
                }
            }
        }
        // Connects outside the lock, so a slow server does not hold up other threads using the
        // pools.
        DBConnection conn = new DBConnection(config());
        conn.connect();
        return conn;
    }

    /**
     * Gives the connection back to its pool; what it did not commit is rolled back.
     */
    public static void release(DBConnection conn, String pool) {
        if (conn == null) {
            return;
        }
        try {
            // Ends any open transaction, so the next user starts clean.
            conn.rollback();
        } catch (DBException e) {
            // A connection that cannot roll back is closed and not pooled.
            conn.close();
            return;
        }
        synchronized (pools) {
            Deque<DBConnection> idle = pools.get(pool);
            if (idle == null) {
                idle = new ArrayDeque<DBConnection>();
                pools.put(pool, idle);
            }
            // Pushed to the top, so get hands it out first.
            idle.push(conn);
        }
    }
}
