/*
 * Wraps one JDBC connection: connect builds a PostgreSQL URL and properties from the settings and
 * turns auto-commit off, so every change waits for commit or is undone by rollback or disconnect.
 * The schema queries look only at the current schema, which the currentSchema property sets.
 * Statements and prepared statements are made from the open connection; each method that needs one
 * throws when not connected. The static helpers read and close result sets made through
 * executeQuery.
 */
package com.caltenia.database;

import com.caltenia.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;

/**
 * One JDBC connection, without auto-commit, with the SQL dialect of its database.
 */
public class DBConnection {

    /**
     * Set only for the type Postgres, in any case; for any other type it stays null and connect
     * refuses to run.
     */
    public DBSQLBridge dbsqlBridge;

    protected final DBConnectionConfig cfg;
    protected Connection connection;
    protected Log log = new Log("database");

    public DBConnection(DBConnectionConfig cfg) {
        this.cfg = cfg;
        if ("Postgres".equalsIgnoreCase(cfg.dbType)) {
            dbsqlBridge = new PostgresSQLBridge();
        }
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public void connect() throws DBException {
        if (dbsqlBridge == null) {
            throw new DBException("Unsupported database type " + cfg.dbType);
        }
        Properties props = new Properties();
        // Properties takes no null values, so a missing user or password goes in as an empty
        // string.
        props.setProperty("user", cfg.user == null ? "" : cfg.user);
        props.setProperty("password", cfg.password == null ? "" : cfg.password);
        int timeout = cfg.connectTimeout == null ? DBConnectionConfig.connectTimeoutDefault : cfg.connectTimeout;
        // One value, in seconds, serves both driver timeouts; with none set it is 10.
        props.setProperty("connectTimeout", Integer.toString(timeout));
        props.setProperty("loginTimeout", Integer.toString(timeout));
        if (cfg.schema != null) {
            // Without a schema the server's default search path decides what current_schema()
            // returns in the queries below.
            props.setProperty("currentSchema", cfg.schema);
        }
        String url = "jdbc:postgresql://" + cfg.serverName + ":"
                + (cfg.port == null ? DBConnectionConfig.portDefault : cfg.port) + "/" + cfg.dbName;
        try {
            connection = DriverManager.getConnection(url, props);
            // Every change from here waits for commit; the pool's release rolls back what was
            // left.
            connection.setAutoCommit(false);
            log.noteCtrl(Log.Ctrl.L2, "Connected to %s", url);
        } catch (SQLException e) {
            // Left null so connected() reports false and later calls fail with "Not connected".
            connection = null;
            throw new DBException("Cannot connect to " + url + ": " + e.getMessage(), e);
        }
    }

    public boolean connected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Rolls back what is not committed and closes the connection.
     */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        try {
            // Done before close so work that was not committed is discarded explicitly.
            connection.rollback();
        } catch (SQLException e) {
            log.noteCtrl(Log.Ctrl.L2, "Rollback on disconnect failed: %s", e.getMessage());
        }
        try {
            connection.close();
        } catch (SQLException e) {
            log.noteCtrl(Log.Ctrl.L2, "Close failed: %s", e.getMessage());
        }
        // Cleared even when close failed, so the object counts as disconnected and connect can
        // open a new one.
        connection = null;
    }

    public void close() {
        disconnect();
    }

    private Connection connection() throws DBException {
        if (connection == null) {
            throw new DBException("Not connected to the database");
        }
        return connection;
    }

    public void commit() throws DBException {
        try {
            connection().commit();
        } catch (SQLException e) {
            throw new DBException("Commit failed: " + e.getMessage(), e);
        }
    }

    public void rollback() throws DBException {
        try {
            connection().rollback();
        } catch (SQLException e) {
            throw new DBException("Rollback failed: " + e.getMessage(), e);
        }
    }

    /**
     * Binds each parameter as a string in order and reports whether the query returns any row.
     */
    private boolean exists(String sql, String... params) throws DBException {
        try (PreparedStatement ps = getPreparedStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new DBException("Query failed: " + e.getMessage(), e);
        }
    }

    /**
     * Whether the current schema holds the table; names match regardless of case.
     */
    public boolean tableExist(String table) throws DBException {
        return exists("SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema()"
                + " AND lower(table_name) = lower(?)", table);
    }

    public boolean columnExist(String table, String column) throws DBException {
        return exists("SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema()"
                + " AND lower(table_name) = lower(?) AND lower(column_name) = lower(?)", table, column);
    }

    /**
     * Whether a relation of one of the types (TABLE, VIEW, INDEX, SEQUENCE, TRIGGER) has the
     * name.
     */
    public boolean relationExist(String name, String[] types) throws DBException {
        for (String type : types) {
            String kind = type.toUpperCase(Locale.ROOT);
            if ("TRIGGER".equals(kind)) {
                // pg_trigger has no schema column here, so trigger names are matched in every
                // schema.
                if (exists("SELECT 1 FROM pg_trigger WHERE lower(tgname) = lower(?)", name)) {
                    return true;
                }
                continue;
            }
            // Maps the type to the pg_class relkind letter, e.g. "Index" becomes "i" through the
            // upper-casing above.
            String relkind = "TABLE".equals(kind) ? "r" : "VIEW".equals(kind) ? "v"
                    : "INDEX".equals(kind) ? "i" : "SEQUENCE".equals(kind) ? "S" : null;
            // Types are checked in order, so for {"TABLE", "FOO"} an existing table returns true,
            // and only otherwise does FOO throw.
            if (relkind == null) {
                throw new DBException("Unknown relation type " + type);
            }
            if (exists("SELECT 1 FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
                    + " WHERE n.nspname = current_schema() AND lower(c.relname) = lower(?) AND c.relkind = ?",
                    name, relkind)) {
                return true;
            }
        }
        return false;
    }

    public int executeUpdate(String sql) throws DBException {
        try (Statement st = connection().createStatement()) {
            log.noteCtrl(Log.Ctrl.L5, "executeUpdate: %s", sql);
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new DBException("Update failed: " + e.getMessage() + "; SQL: " + sql, e);
        }
    }

    /**
     * Runs the statement with the parameters bound in order; a java.util.Date is bound as a
     * timestamp.
     */
    public int executeUpdateAsPS(String sql, Object[] params) throws DBException {
        try (PreparedStatement ps = getPreparedStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object p = params[i];
                // Only a plain java.util.Date is turned into a Timestamp; java.sql.Date and
                // Timestamp are bound as they are.
                if (p instanceof java.util.Date && !(p instanceof java.sql.Date || p instanceof Timestamp)) {
                    p = new Timestamp(((java.util.Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
            log.noteCtrl(Log.Ctrl.L5, "executeUpdateAsPS: %s", sql);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DBException("Update failed: " + e.getMessage() + "; SQL: " + sql, e);
        }
    }

    /**
     * The caller closes the result set and its statement.
     */
    public ResultSet executeQuery(String sql) throws DBException {
        try {
            log.noteCtrl(Log.Ctrl.L5, "executeQuery: %s", sql);
            // The statement stays open with the result set; closeQuietly takes both.
            return connection().createStatement().executeQuery(sql);
        } catch (SQLException e) {
            throw new DBException("Query failed: " + e.getMessage() + "; SQL: " + sql, e);
        }
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        // Throws SQLException rather than DBException, so callers handle it with their other JDBC
        // errors.
        if (connection == null) {
            throw new SQLException("Not connected to the database");
        }
        return connection.prepareStatement(sql);
    }

    /**
     * Closes the result set before its statement; a failure of one does not stop the other.
     */
    public static void closeQuietly(ResultSet rs, Statement st) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            // nothing more to do
        }
        try {
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
            // nothing more to do
        }
    }

    public static String getString(ResultSet rs, String column) throws SQLException {
        return rs.getString(column);
    }

    /**
     * The timestamp in milliseconds, or null.
     */
    public static Long getTimestampMillis(ResultSet rs, String column) throws SQLException {
        // SQL NULL gives null rather than a zero time.
        Timestamp t = rs.getTimestamp(column);
        return t == null ? null : t.getTime();
    }
}
