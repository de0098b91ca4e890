/*
 * Tracks failed logins per account in a failed-attempts column of the users database table and
 * treats an account as locked once that count reaches the configured maximum. The configuration
 * class hands out one shared validator, and its constructor checks that the users table exists and
 * adds the column if it is absent. Each operation takes a pooled connection, runs its statement,
 * commits and releases the connection, wrapping database errors in RealmValidatorException. Writes
 * that change counts notify registered listeners, and bulk reads map each given login to a lock
 * flag in which admin-role users never count as locked.
 */
package com.caltenia.util.login.realm;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBException;
import com.caltenia.database.DBPoolConnection;
import com.caltenia.database.TranslateCmdException;
import com.caltenia.util.login.IUserManagement;
import com.caltenia.util.login.User;
import com.caltenia.util.login.UserManagementDB;
import com.caltenia.util.login.UserManagementListener;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of account locking to max login attempts. 
 */
public class LockoutRealmValidatorDB implements IRealmLockoutValidator {

	/**
	 * Supplies the attempt limit; the same object is used for the life of the validator.
	 */
	private LockoutRealmValidatorDBCfg cfg;
	private IUserManagement userManagement;
	/**
	 * Listeners told after counts change; adding and removing synchronize on this list.
	 */
	private List<UserManagementListener> listenersList = new ArrayList<UserManagementListener>();


	/**
	 * Only reached through the configuration class. Fails unless the manager is a
	 * UserManagementDB, and runs the table check before the instance is returned.
	 */
	protected LockoutRealmValidatorDB(LockoutRealmValidatorDBCfg cfg, IUserManagement userManagement) throws RealmValidatorException {
		this.cfg = cfg;
		if (!(userManagement instanceof UserManagementDB)) {
			throw new RealmValidatorException("Lockout realm validator cannot be used without database");
		}
		this.userManagement = userManagement;
		initValidator();
	}

	/**
	 * Per-user result attached by getRealmValidatorData; null means the login was not found in the
	 * users table.
	 */
	public static class LockoutValidatorData extends ValidatorData {
		public Boolean isAccountLocked ;

		public LockoutValidatorData() { }
		public LockoutValidatorData(Boolean isAccountLocked) {
			this.isAccountLocked = isAccountLocked;
		}
	}


	public static class LockoutRealmValidatorDBCfg implements IRealmValidatorCfg {


        /**
         * Static, so one validator is shared by every configuration object; the first call fixes
         * its cfg and user manager, and later calls return it whatever their arguments.
         */
        private static LockoutRealmValidatorDB inst = null;
        private static final Integer MAX_FAILED_ATTEMPTS = 5;

		/**
		 * Public and nullable; getMaxFailedAttempts falls back to 5 when it is null.
		 */
		public Integer maxFailedAttempts = MAX_FAILED_ATTEMPTS;

		/**
		 * @return shared lockout realm validator instance
		 * @throws RealmValidatorException thrown on error
		 */
		public synchronized IRealmLockoutValidator getRealmValidator(IUserManagement userManagement) throws RealmValidatorException {
			// Synchronized so concurrent first calls cannot build two validators and run the table
			// check twice.
			if (inst == null) {
				inst = new LockoutRealmValidatorDB(this, userManagement);
			}
			return inst;
		}

		public Integer getMaxFailedAttempts() {
			if (maxFailedAttempts == null) {
				return MAX_FAILED_ATTEMPTS;
			}
			return maxFailedAttempts;
		}
	}


	/**
	 * Column holding the running count; initValidator adds it when absent.
	 */
	private static final String USERS_COL_USER_FAILED_ATTEMPTS = "user_failed_attempts";

	@Override
	public boolean isAccountLocked(String userName) throws RealmValidatorException {
		if (userName == null) {
			return false;
		}

		// Null means no row matched the name, which is reported as an error rather than as
		// unlocked.
		Integer attempts = getFailedAttempts(userName);
		if (attempts == null) {
			throw new RealmValidatorException("Reading count of failed attempts for user: " 
					+ userName + " failed, unknown user name!");
		}

		// Only the count is compared here; the admin-role exemption applied by getUsersLocked is
		// not used on this path.
		return isLockedCount(attempts, cfg);
	}

	@Override
	public void resetAccountFailedAttempts(String userName) throws RealmValidatorException {
		if (userName == null) {
			return;
		}

		DBConnection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			if (conn == null) {
				throw new RealmValidatorException("Connection to database not available!");
			}

			// The count > 0 condition makes the update touch no row when the count is already 0 or
			// the user is unknown, so listeners are notified only on a real change.
			String sql = "UPDATE users SET " + USERS_COL_USER_FAILED_ATTEMPTS
					+ "=? WHERE user_name=? AND " 
					+ USERS_COL_USER_FAILED_ATTEMPTS + " > 0";
			ps = conn.getPreparedStatement(sql);
			ps.setInt(1, 0);
			ps.setString(2, userName);

			int changedRows = ps.executeUpdate();
			conn.commit();
			if(changedRows > 0) {
				notifyListeners();
			}
		} catch (Exception e) {
			throw new RealmValidatorException(e);
		} finally {
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) { }
			}

			freeConnection(conn);
		}
	}

	@Override
	public void addAccountFailedAttempt(String userName) throws RealmValidatorException {
		if (userName == null) {
			return;
		}


		// Skipping locked accounts caps the stored count at the limit: with limit 5 the count goes
		// 3, 4, 5 and then stays at 5. An unknown user name makes this check throw, so no update
		// is attempted for it.
		if (isAccountLocked(userName)) {
			return;
		}

		DBConnection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			if (conn == null) {
				throw new RealmValidatorException("Connection to database not available!");
			}

			// The increment is done in SQL rather than as a read-modify-write, so the new value
			// does not depend on a count read earlier.
			String sql = "UPDATE users SET " + USERS_COL_USER_FAILED_ATTEMPTS
					+ " = " + USERS_COL_USER_FAILED_ATTEMPTS
					+ " + 1 WHERE user_name=?";
			ps = conn.getPreparedStatement(sql);
			ps.setString(1, userName);

			ps.executeUpdate();
			conn.commit();
			// Listeners are told after the commit, so they see the new count.
			notifyListeners();

		} catch (Exception e) {
			throw new RealmValidatorException(e);
		} finally {
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) { }
			}

			freeConnection(conn);
		}
	}


    /**
     * Called once from the constructor. Fails when the users table is missing; otherwise creates
     * the counter column on first use.
     */
    private void initValidator() throws RealmValidatorException {
    	DBConnection conn = null;
    	try {
    		conn = getConnection();

    		if (!conn.tableExist("users")) {
    			throw new RealmValidatorException("Lockout realm validator not initialized, "
    					+ "database table for users not exist!");
    		}

    		if (!conn.columnExist("users", USERS_COL_USER_FAILED_ATTEMPTS)) {
    			
    			// The Oracle type name is translated for the connected database; DEFAULT 0 NOT
    			// NULL gives existing rows a count of 0, which the reads below rely on.
    			String alterSql = "ALTER table users ADD " + USERS_COL_USER_FAILED_ATTEMPTS + " "
    					+ conn.dbsqlBridge.translateDataTypeFromOracle("NUMBER") + "(5) DEFAULT 0 NOT NULL";
    			conn.executeUpdate(alterSql);
    			conn.commit();
    		}

    	} catch (DBException e) {
    		throw new RealmValidatorException("Lockout realm validator not initialized", e);
    	} catch (TranslateCmdException e) {
    		throw new RealmValidatorException("Lockout realm validator not initialized", e);
		}  finally {
    		freeConnection(conn);
    	}
    }

    /**
     * Returns the stored count, or null when the name is null or no row matches; isAccountLocked
     * turns that null into an exception.
     */
    private Integer getFailedAttempts(String userName) throws RealmValidatorException {
    	if (userName != null) {
    		DBConnection conn = null;
    		PreparedStatement ps = null;
    		ResultSet rs = null;
    		try {
    			conn = getConnection();
    			if (conn == null) {
    				throw new RealmValidatorException("Connection to database not available!");
    			}

    			String sql = "SELECT " + USERS_COL_USER_FAILED_ATTEMPTS + " FROM users"
    					+ " WHERE user_name=?";
    			ps = conn.getPreparedStatement(sql);
    			ps.setString(1, userName);

    			rs = ps.executeQuery();
    			// Only the first matching row is read.
    			if (rs.next()) {
    				return rs.getInt(USERS_COL_USER_FAILED_ATTEMPTS);
    			}
    		} catch (Exception e) {
    			throw new RealmValidatorException(e);
    		} finally {
    			if (rs != null) {
    				try { rs.close(); } catch (SQLException e) { }
    			}
    			if (ps != null) {
    				try { ps.close(); } catch (SQLException e) { }
    			}

    			freeConnection(conn);
    		}
    	}

    	return null;
    }

    @Override
    public User[] getRealmValidatorData(User[] sourceUsers) throws RealmValidatorException {
    	if (sourceUsers != null) {
    		// The array is copied but the User objects are shared, so validatorData is also set on
    		// the caller's objects.
    		User[] users = new User[sourceUsers.length];
    		System.arraycopy(sourceUsers, 0, users, 0, sourceUsers.length);

    		// One query gives a flag per login; entries for logins missing from the table are null
    		// and pass into LockoutValidatorData unchanged.
    		Map<String, Boolean> uislock = getUsersLocked(users);

    		for(User user : users) {
    			if (user != null && user.login != null) {
    				user.validatorData = new LockoutValidatorData(uislock.get(user.login));
    			}
    		}
    		return users;
    	}

    	return sourceUsers;
    }

    /**
     * Reads every row of users in one query and answers from memory, so the number of queries does
     * not grow with the number of users passed. Returns null for a null array; duplicate logins
     * end up as a single map entry.
     */
    protected Map<String, Boolean> getUsersLocked(User[] sourceUsers) throws RealmValidatorException {
    	if (sourceUsers != null) {
    		User[] users = new User[sourceUsers.length];
    		System.arraycopy(sourceUsers, 0, users, 0, sourceUsers.length);

    		DBConnection conn = null;
    		PreparedStatement ps = null;
    		ResultSet rs = null;
    		try {
    			conn = getConnection();
    			StringBuilder sbsql = new StringBuilder();
    			sbsql.append("SELECT ")
    			.append("user_name").append(", ")
    			.append(USERS_COL_USER_FAILED_ATTEMPTS).append(" FROM ")
    			.append("users");
    			String sql = sbsql.toString();
    			ps = conn.getPreparedStatement(sql);
    			rs = ps.executeQuery();

    			/*
    			 * ziskame data o uzivatelach a ich stave v db
    			 */
    			Map<String, Integer> items = new HashMap<String, Integer>();
    			while(rs.next()) {
    				String userName = rs.getString("user_name");
    				Integer failedAttempts = rs.getInt(USERS_COL_USER_FAILED_ATTEMPTS);
    				if (userName != null) {
    					// Rows with a null name are skipped, since lookups are by login.
    					items.put(userName, failedAttempts);
    				}
    			}

    			/*
    			 * vlozime data aktualizacie o zamknuti/odomknuti
    			 */			
    			Map<String, Boolean> uislock = new HashMap<String, Boolean>();
    			for (User user : users) {
    				if (user != null && user.login != null) {
    					// A login absent from users is mapped to null, meaning no lock state is known.
    					Integer failedAttempts = items.get(user.login);
    					uislock.put(user.login, failedAttempts == null ? null : isLocked(user.roles, failedAttempts));
    				}
    			}

    			return uislock;

    		} catch (DBException e) {
    			throw new RealmValidatorException(e);
    		}catch (SQLException e) {
    			throw new RealmValidatorException(e);
    		} finally {
    			if (rs != null) {
    				try { rs.close(); } catch (SQLException e) { }
    			}
    			if (ps != null) {
    				try { ps.close(); } catch (SQLException e) { }
    			}
    			freeConnection(conn);
    		}
    	}

    	return null;
    }

    /**
     * Any role equal to the manager's admin role name exempts the user whatever the count;
     * otherwise the count decides.
     */
    private boolean isLocked(String[] roles, Integer failedAttempts) {
    	/*
    	 * Uzivatel s admin rolou sa nikdy nepovazuje za zamknuteho
    	 */
    	if (roles != null) {
			for (String role : roles) {
				if (isAdminRole(role, userManagement.adminRoleName())){
					return false;
				}
			}
		}
    	
		return isLockedCount(failedAttempts, cfg);
	}

    @Override
	public boolean setRealmAccountStatus(String[] users, Boolean isLocked) throws RealmValidatorException {

    	if ((users != null) && (isLocked != null)) {
    		DBConnection conn = null;
    		PreparedStatement ps = null;
    		
    		/*
			 * Ak sa zamyka ucet, nastavi sa count failed attempts na max hodnotu,
			 * pri odomykani na 0
			 * 			
			 */
			int lockedCount = 0;
			// Locking writes the limit itself so the account is locked at once; with limit 5 the
			// count becomes 5, while unlocking writes 0.
			if (isLocked != null && isLocked) {
				lockedCount = cfg.getMaxFailedAttempts();
			}
    		
    		try {
    			conn = getConnection();

    			// A statement is prepared and closed for each name, and all the updates are
    			// committed together after the loop.
    			for (String user : users) {
    				String sql = "UPDATE users SET " + USERS_COL_USER_FAILED_ATTEMPTS
    						+ "=? WHERE user_name=?" ; 

    				ps = conn.getPreparedStatement(sql);

    				ps.setInt(1, lockedCount);
    				ps.setString(2, user);

    				ps.executeUpdate();
    				ps.close();
    				ps = null;
    			}

    			conn.commit();
    			notifyListeners();
    			return true;

    		} catch (DBException e) {
    			throw new RealmValidatorException(e);
    		} catch (SQLException e) {
    			throw new RealmValidatorException(e);
    		} finally {
    			if (ps != null) {
    				try { ps.close(); } catch (SQLException e) { }
    			}
    			freeConnection(conn);
    		}
    	}

    	// Null inputs count as success with nothing written.
    	return true;
	}

    private boolean isAdminRole(String role, String adminRole) {
		if (role != null) {
			return role.equals(adminRole);
		}
		
		return false;
	}
    
    /**
     * Locked means a count at or above the limit: with limit 5, a count of 4 is unlocked and 5 is
     * locked.
     */
    private boolean isLockedCount(Integer count, LockoutRealmValidatorDBCfg cfg) {

    	if (count >= cfg.getMaxFailedAttempts()) {
    		return true;
    	}

    	return false;
    }

    /**
     * Both helpers use the pool named UserManagement; every method here that gets a connection
     * releases it in a finally block.
     */
    protected static DBConnection getConnection() throws DBException {
		return DBPoolConnection.get("UserManagement");
	}
	protected static void freeConnection(DBConnection con) {
		DBPoolConnection.release(con, "UserManagement");
	}

	@Override
	public String getRealmValidatorName() {
		return LockoutRealmValidatorDB.class.getSimpleName();
	}

	@Override
	public void addUserManagementListener(UserManagementListener listener) {
		if(listener == null) {
			throw new IllegalArgumentException("Listener is null");
		} else {
			synchronized (listenersList) {
				
				listenersList.add(listener);
			}
		}
	}
	
	@Override
	public boolean delUserManagementListener(UserManagementListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener is null");
        }else{
        	synchronized (listenersList) {
        		
        		return listenersList.remove(listener);
			}
        }
    }
	
	/**
	 * Runs each listener's userManagementUpdated on the calling thread, after the change has been
	 * committed.
	 */
	protected void notifyListeners(){
        for(UserManagementListener listener : listenersList) {
            listener.userManagementUpdated();
        }
    }

	/**
	 * Stores nothing and reports success; lock state here changes only through the counts.
	 */
	@Override
	public boolean updateRealmValidatorData(User user) throws RealmValidatorException {
		return true;
	}

}
