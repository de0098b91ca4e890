package com.caltenia.schd.ha;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBPoolConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The node's part in a high-availability pair: it is a read-only standby while its database is
 * a hot standby in recovery.
 */
public final class HAStatus {

	private static final String POOL = "HAStatus";

	private HAStatus() {
	}

	public static boolean isReadOnlyStandby() {
		if (!DBPoolConnection.isDBEnabled()) {
			return false;
		}
		DBConnection conn = null;
		try {
			conn = DBPoolConnection.get(POOL);
			try (PreparedStatement ps = conn.getPreparedStatement("SELECT pg_is_in_recovery()");
					ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getBoolean(1);
			}
		} catch (Exception e) {
			// Any failure, such as an unreachable database, reads as not standby.
			return false;
		} finally {
			// This runs on every path; conn is still null when get failed.
			DBPoolConnection.release(conn, POOL);
		}
	}
}
