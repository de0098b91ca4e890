/*
 * Stores objects as X2O XML in the sblocks table, one row for each block name and time, through a
 * connection taken from the DataProvider pool. Each method gets its connection from
 * DBPoolConnection and gives it back in finally, whose release rolls back anything not committed.
 */
package com.caltenia.database;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Blocks kept in the database: an object stored as its X2O XML under a block name and a time.
 */
public final class DBDataProvider {

    static final String SBLOCK_TABLE = "sblocks";

    /**
     * Name of the pool these methods share in DBPoolConnection.
     */
    private static final String POOL = "DataProvider";

    private DBDataProvider() {
    }

    public static void insertOrUpdateSBlock(Long time, String block, Object obj) throws DBException {
        DBConnection conn = DBPoolConnection.get(POOL);
        try {
            // The upsert keeps one row per name and time: writing the same block at the same time
            // again replaces its XML.
            conn.executeUpdateAsPS("INSERT INTO " + SBLOCK_TABLE + " (block_name, block_time, block_xml) VALUES (?, ?, ?)"
                    + " ON CONFLICT (block_name, block_time) DO UPDATE SET block_xml = EXCLUDED.block_xml",
                    new Object[] { block, time, X2O.mapToXML(obj) });
            // Needed before release, whose rollback would otherwise discard the write.
            conn.commit();
        } catch (XException e) {
            throw new DBException("Cannot write block " + block + ": " + e.getMessage(), e);
        } finally {
            DBPoolConnection.release(conn, POOL);
        }
    }

    /**
     * The object of the block at the time, or null where there is none.
     */
    public static Object selectSBlock(Long time, String block) throws DBException {
        DBConnection conn = DBPoolConnection.get(POOL);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.getPreparedStatement("SELECT block_xml FROM " + SBLOCK_TABLE + " WHERE block_name = ? AND block_time = ?");
            ps.setString(1, block);
            // Bound with setObject, so the Long goes to the driver as a number.
            ps.setObject(2, time);
            rs = ps.executeQuery();
            // Only the first row is read.
            return rs.next() ? X2O.mapFromXML(new StringReader(rs.getString(1))) : null;
        } catch (SQLException | XException | java.io.IOException e) {
            throw new DBException("Cannot read block " + block + ": " + e.getMessage(), e);
        } finally {
            // Closed before release so no statement stays open on a pooled connection.
            DBConnection.closeQuietly(rs, ps);
            DBPoolConnection.release(conn, POOL);
        }
    }
}
