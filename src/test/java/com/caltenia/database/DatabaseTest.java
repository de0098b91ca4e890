/*
 * Runs the database layer against the configured PostgreSQL server. It covers table creation,
 * storing objects as blocks keyed by time and name, a raw connection's DDL, queries, parameters
 * and transactions, translation of Oracle SQL, and connection failures. Several tests first run
 * CreateAllTablesOnReadOnlyStandby.main so the block tables exist, and the blocks they write stay
 * in the database between tests.
 */
package com.caltenia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltenia.htmlgui.ProfileParser;
import com.caltenia.util.CreateAllTablesOnReadOnlyStandby;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Against the PostgreSQL of cfg/database/DB.xml.
 */
public class DatabaseTest {

    /**
     * A plain object with public fields stored as a block; the list field checks that collection
     * contents survive the round trip.
     */
    public static class Sample {
        public String name;
        public ArrayList<Integer> values;
    }

    @Test
    public void createAllTablesTwiceKeepsTheBlocks() throws Exception {
        CreateAllTablesOnReadOnlyStandby.main(new String[0]);
        Sample s = new Sample();
        s.name = "kept";
        DBDataProvider.insertOrUpdateSBlock(7L, "test.created", s);
        // The second run must leave existing data alone: the block written between the runs is
        // still there.
        CreateAllTablesOnReadOnlyStandby.main(new String[0]);
        assertEquals("kept", ((Sample) DBDataProvider.selectSBlock(7L, "test.created")).name);
        // The test also expects the IMS_PRODUCTDB profile to be off.
        assertFalse(ProfileParser.isEnabled("IMS_PRODUCTDB"));
    }

    @Test
    public void blocksAreWrittenReadAndUpdated() throws Exception {
        CreateAllTablesOnReadOnlyStandby.main(new String[0]);
        long time = System.currentTimeMillis();
        Sample s = new Sample();
        s.name = "first";
        s.values = new ArrayList<>(Arrays.asList(1, 2));
        // A block is keyed by time and name; writing the same key again replaces it.
        DBDataProvider.insertOrUpdateSBlock(time, "test.block", s);
        Sample back = (Sample) DBDataProvider.selectSBlock(time, "test.block");
        assertEquals("first", back.name);
        assertEquals(Arrays.asList(1, 2), back.values);
        s.name = "second";
        DBDataProvider.insertOrUpdateSBlock(time, "test.block", s);
        assertEquals("second", ((Sample) DBDataProvider.selectSBlock(time, "test.block")).name);
        // Keys match exactly: one millisecond later finds nothing and gives null.
        assertNull(DBDataProvider.selectSBlock(time + 1, "test.block"));
    }

    @Test
    public void connectionQueriesUpdatesAndTransactions() throws Exception {
        DBConnection conn = new DBConnection(DBPoolConnection.getDBCfg("test"));
        conn.connect();
        try {
            conn.executeUpdate("DROP TABLE IF EXISTS test_conn");
            // Column types come from translateDataTypeFromOracle, so the DDL is written with
            // Oracle type names and still runs here.
            conn.executeUpdate("CREATE TABLE test_conn (id " + conn.dbsqlBridge.translateDataTypeFromOracle("NUMBER")
                    + "(5), Name " + conn.dbsqlBridge.translateDataTypeFromOracle("VARCHAR2") + "(20))");
            conn.executeUpdate("CREATE SEQUENCE IF NOT EXISTS test_conn_seq");
            conn.commit();
            // The upper-case names must find the table and column created unquoted, which
            // PostgreSQL stores in lower case.
            assertTrue(conn.tableExist("TEST_CONN"));
            assertTrue(conn.columnExist("test_conn", "NAME"));
            assertFalse(conn.columnExist("test_conn", "other"));
            assertTrue(conn.relationExist("test_conn_seq", new String[] { "SEQUENCE" }));
            // The type list filters the match: test_conn exists but is neither a sequence nor a
            // trigger.
            assertFalse(conn.relationExist("test_conn", new String[] { "SEQUENCE", "TRIGGER" }));

            // Parameters are bound, not spliced into the text, so the quote in o'ne is stored as
            // is; the call returns the row count, 1.
            assertEquals(1, conn.executeUpdateAsPS("INSERT INTO test_conn VALUES (?, ?)", new Object[] { 1, "o'ne" }));
            conn.commit();
            // translateMultiValueInsert builds one INSERT holding both row groups; the rollback
            // below discards it, so only row 1 remains.
            conn.executeUpdateAsPS(conn.dbsqlBridge.translateMultiValueInsert("test_conn (id, name)", new String[] { "(?, ?)", "(?, ?)" }),
                    new Object[] { 2, "two", 3, "three" });
            conn.rollback();
            ResultSet rs = conn.executeQuery("SELECT id, name FROM test_conn ORDER BY id");
            assertTrue(rs.next());
            assertEquals("o'ne", DBConnection.getString(rs, "name"));
            assertFalse(rs.next());
            // The Statement is taken from the ResultSet so that both can be closed.
            DBConnection.closeQuietly(rs, rs.getStatement());
            try {
                conn.executeUpdate("INSERT INTO no_such_table VALUES (1)");
                fail();
            } catch (DBException e) {
                // In PostgreSQL a failed statement aborts the transaction, so the rollback is
                // needed before the DROP statements can run.
                conn.rollback();
            }
            conn.executeUpdate("DROP TABLE test_conn");
            conn.executeUpdate("DROP SEQUENCE test_conn_seq");
            conn.commit();
        } finally {
            conn.disconnect();
        }
        // After disconnect the connection reports itself as not connected.
        assertFalse(conn.connected());
    }

    @Test
    public void oracleSqlIsTranslated() throws Exception {
        PostgresSQLBridge bridge = new PostgresSQLBridge();
        // Oracle DATE becomes TIMESTAMP and SYSDATE becomes CURRENT_TIMESTAMP.
        assertEquals("ALTER table users ADD t TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL",
                bridge.translateSQLCmdFromOracle("ALTER table users ADD t DATE DEFAULT SYSDATE NOT NULL"));
        // seq.NEXTVAL becomes nextval('seq') and NVL becomes COALESCE.
        assertEquals("INSERT INTO t (id, v) VALUES (nextval('t_seq'), COALESCE(?, 0))",
                bridge.translateSQLCmdFromOracle("INSERT INTO t (id, v) VALUES (t_seq.NEXTVAL, NVL(?, 0))"));
        // NOMAXVALUE is dropped.
        assertEquals("CREATE SEQUENCE s START WITH 1 INCREMENT BY 1",
                bridge.translateSQLCmdFromOracle("CREATE SEQUENCE s START WITH 1 INCREMENT BY 1 NOMAXVALUE"));
        try {
            bridge.translateSQLCmdFromOracle("CREATE OR REPLACE TRIGGER x before insert on t for each row begin null; end;");
            fail();
        } catch (TranslateCmdException e) {
            // PL/SQL is not translated
        }
    }

    @Test
    public void wrongServerEndsInDBException() throws Exception {
        DBConnectionConfig cfg = new DBConnectionConfig();
        cfg.dbType = "Postgres";
        // Nothing is expected to listen on port 1 of the loopback address, so connect fails; with
        // connectTimeout 2 the test requires the failure within 10 s.
        cfg.serverName = "127.0.0.1";
        cfg.port = 1;
        cfg.dbName = "caltenia";
        cfg.connectTimeout = 2;
        long start = System.currentTimeMillis();
        try {
            new DBConnection(cfg).connect();
            fail();
        } catch (DBException e) {
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
        // The same settings with dbType Oracle must fail with a message naming Oracle.
        cfg.dbType = "Oracle";
        try {
            new DBConnection(cfg).connect();
            fail();
        } catch (DBException e) {
            assertTrue(e.getMessage().contains("Oracle"));
        }
    }
}
