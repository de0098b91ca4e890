/*
 * Stores TOTP key records and their assignment to users in two tables, and adds a per-user
 * TOTP-required flag as a column of the users table, on top of the superclass lockout validation.
 * Construction creates the column, both tables and, on Oracle, an id sequence and trigger when
 * they are missing. Each static management method takes its own connection, runs its SQL, commits,
 * frees the connection and rethrows failures as UserTOTPManagementException. getRealmValidatorData
 * merges lock state, the flag and assigned key ids into each User, and updateRealmValidatorData
 * writes the keys and flag back.
 */
package com.caltenia.util.login.realm.totp;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBException;
import com.caltenia.database.TranslateCmdException;
import com.caltenia.log.Log;
import com.caltenia.log.Log.Ctrl;
import com.caltenia.util.login.IUserManagement;
import com.caltenia.util.login.User;
import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.LockoutRealmValidatorDB;
import com.caltenia.util.login.realm.RealmValidatorException;
import com.caltenia.xplatform.JS;
import com.caltenia.xplatform.rpc.RPC;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TotpLockoutRealmValidatorDB extends LockoutRealmValidatorDB {
  private static final Log LOG = new Log("TotpLockoutRealmValidatorDB");
  
  public static final String TABLE_TOTP_KEYS = "totp_keys";
  /**
   * Join table from key id to user name; its rows go away with either side through the cascading
   * foreign keys built in createTableTotpUsers.
   */
  public static final String TABLE_TOTP_USERS = "totp_users";
  /**
   * Column of the existing users table; 1 means TOTP is required, and any other value is read as
   * not required.
   */
  private static final String USERS_COL_TOTP_REQUIRED = "totp_required";
  /**
   * The validator lives in a static field, so it is built from the first config and user
   * management passed in, and every later call, on any config object, returns that same instance.
   */
  public static class TotpLockoutRealmValidatorDBCfg extends LockoutRealmValidatorDBCfg {
    private static TotpLockoutRealmValidatorDB inst = null;
    @Override
    public synchronized IRealmLockoutValidator getRealmValidator(IUserManagement userMngm) throws RealmValidatorException{
      if (inst == null) {
        inst = new TotpLockoutRealmValidatorDB(this,userMngm);
      }
      return inst;
    }
  }
  

  /**
   * Validator data placed in User.validatorData: the superclass lock state plus the TOTP flag and
   * the ids of the user's keys. Either may be null when the user has no row in the matching
   * lookup.
   */
  @JS (files = {
      @JS.File(name="../tomcat/webapps/ims/js/util/login/realm/totp/TotpLockoutValidatorData.js")
    })
  public static class TotpLockoutValidatorData extends LockoutValidatorData {
    public Boolean totpRequired;
    public List<Integer> totpIds;
    public TotpLockoutValidatorData() {
      
    }
    public TotpLockoutValidatorData (Boolean isAccountLocked, Boolean totpRequired, List<Integer> totpIds) {
      super (isAccountLocked);
      this.totpRequired = totpRequired;
      this.totpIds = totpIds;
    }
    
  }


  /**
   * Superclass setup runs first, then the schema setup, so a missing users table or an unsupported
   * database type makes construction fail. The log level is set on the static logger shared by
   * every instance.
   */
  protected TotpLockoutRealmValidatorDB(LockoutRealmValidatorDBCfg cfg, IUserManagement userMngm) throws RealmValidatorException {
    super(cfg, userMngm);
    LOG.setLogLevel(5);
    LOG.noteCtrl(Ctrl.L1, "initTotpValidator");
    initTotpValidator();
  }

  
  /**
   * totp_keys must be created before totp_users, whose foreign key refers to it. Any failure,
   * including the checked exceptions of the table builders, is wrapped in one
   * RealmValidatorException, and the connection is freed either way.
   */
  private void initTotpValidator() throws RealmValidatorException {
    DBConnection conn=null;
    try {
      conn = getConnection();
      if (!conn.tableExist("users")) {
        throw new RealmValidatorException("TOTP lockout realm validator not initialized, database table for users not exist!");
      }
      LOG.noteCtrl(Ctrl.L2, "check if exist column %s in table %s", USERS_COL_TOTP_REQUIRED, "users");
      if (!conn.columnExist("users", USERS_COL_TOTP_REQUIRED)) {
        LOG.noteCtrl(Ctrl.L2, "try to add column %s to table %s", USERS_COL_TOTP_REQUIRED, "users");
        // DEFAULT 1 NOT NULL means every user already in the table starts with TOTP required once
        // the column is added.
        String alterSql = new StringBuilder("ALTER table ").append("users").append(" ADD ").append(USERS_COL_TOTP_REQUIRED).append(" ").append(conn.dbsqlBridge.translateDataTypeFromOracle("INTEGER")).append(" DEFAULT 1 NOT NULL").toString();
        conn.executeUpdate(alterSql);
        conn.commit();
      }
      createTableTotpKeys(conn);
      createTableTotpUsers(conn);
    } catch (Exception e) {
      throw new RealmValidatorException ("TOTP lockout realm validator not initialized", e);
    } finally {
      freeConnection (conn);
    }
  }

  /**
   * Builds the join table only when it is missing, but commits in both cases. The composite key
   * (id, user_name) lets a user hold several keys but the same key only once.
   */
  private void createTableTotpUsers(DBConnection conn)
      throws DBException, TranslateCmdException {
    LOG.noteCtrl(Ctrl.L2, "check if exist table %s", TABLE_TOTP_USERS);
    if (!conn.tableExist(TABLE_TOTP_USERS)) {
      LOG.noteCtrl(Ctrl.L2, "try to create table %s", TABLE_TOTP_USERS);
      StringBuilder cmd= new StringBuilder ("create table ");
      cmd.append(TABLE_TOTP_USERS).append(" (");
      // The type of totp_keys.id, which the foreign key below refers to: BIGSERIAL is a BIGINT.
      cmd.append(" id ").append(conn.dbsqlBridge.getDBType().equals("Postgres") ? "BIGINT" : conn.dbsqlBridge.translateDataTypeFromOracle("NUMBER") + "(19)").append(" not null, ");
      cmd.append(" user_name ").append(conn.dbsqlBridge.translateDataTypeFromOracle("VARCHAR2")).append("(64) not null, ");
      cmd.append(" CONSTRAINT PK_").append(TABLE_TOTP_USERS).append(" PRIMARY KEY (ID, user_name)");
      if (conn.dbsqlBridge.getDBType().equals("Oracle")) { 
        cmd.append(" VALIDATE"); //explicit constraints checking
      }
      cmd.append(", ");
      cmd.append(" CONSTRAINT FK_").append(TABLE_TOTP_USERS).append("_totpke FOREIGN KEY (ID) REFERENCES ").append(TABLE_TOTP_KEYS).append(" (ID) ON DELETE CASCADE");
      if (conn.dbsqlBridge.getDBType().equals("Oracle")) {      
        cmd.append(" VALIDATE"); //explicit constraints checking
      }
      cmd.append(", ");
      cmd.append(" CONSTRAINT FK_").append(TABLE_TOTP_USERS).append("_users FOREIGN KEY (user_name) REFERENCES ").append("users").append(" (user_name) ON DELETE CASCADE");
      if (conn.dbsqlBridge.getDBType().equals("Oracle")) {
        cmd.append(" VALIDATE"); //explicit constraints checking
      }
      cmd.append(" ) ");
      LOG.noteCtrl(Ctrl.L5, "try to create table: \n%s", cmd.toString());
      conn.executeUpdate(cmd.toString());
    }
    
    conn.commit();
  }

  /**
   * Gives id an auto-numbered value: Postgres through BIGSERIAL, Oracle through the sequence and
   * trigger below. Any other database type throws when the table has to be created. identifier and
   * totp are each UNIQUE, so a second key reusing either value is refused by the database.
   */
  private void createTableTotpKeys(DBConnection conn)
      throws RealmValidatorException, TranslateCmdException, DBException {
    LOG.noteCtrl(Ctrl.L2, "check if exist table %s", TABLE_TOTP_KEYS);
    if (!conn.tableExist(TABLE_TOTP_KEYS)) {
      LOG.noteCtrl(Ctrl.L2, "try to create table %s", TABLE_TOTP_KEYS);
      StringBuilder cmd= new StringBuilder ("create table ");
      cmd.append(TABLE_TOTP_KEYS).append(" (");
      cmd.append(" id ");
      if (conn.dbsqlBridge.getDBType().equals("Postgres")) { 
        cmd.append("BIGSERIAL");
      } else if (conn.dbsqlBridge.getDBType().equals("Oracle")) {
        cmd.append("NUMBER(19,0)");
      } else {
        throw new RealmValidatorException ("TOTP lockout realm validator not initialized, not supported database type!");
      }
      cmd.append(", ");
      cmd.append(" identifier ").append(conn.dbsqlBridge.translateDataTypeFromOracle("VARCHAR2")).append("(64) not null, ");
      cmd.append(" totp ").append(conn.dbsqlBridge.translateDataTypeFromOracle("VARCHAR2")).append("(64) not null, ");
      cmd.append(" description ").append(conn.dbsqlBridge.translateDataTypeFromOracle("VARCHAR2")).append("(1024), ");
      cmd.append(" creationTime ").append(conn.dbsqlBridge.translateDataTypeFromOracle("TIMESTAMP"));
      cmd.append(" DEFAULT CURRENT_TIMESTAMP not null"); 
      cmd.append(", ");
      cmd.append(" CONSTRAINT PK_").append(TABLE_TOTP_KEYS).append(" PRIMARY KEY (ID)");
      if (conn.dbsqlBridge.getDBType().equals("Oracle")) { 
        cmd.append(" VALIDATE"); //explicit constraints checking
      }
      cmd.append(", ");
      cmd.append(" CONSTRAINT UQ_").append(TABLE_TOTP_KEYS).append("_iden UNIQUE (identifier)");
      if (conn.dbsqlBridge.getDBType().equals("Oracle")) {      
        cmd.append(" VALIDATE"); //explicit constraints checking
      }
      cmd.append(", ");
      cmd.append(" CONSTRAINT UQ_").append(TABLE_TOTP_KEYS).append("_totp UNIQUE (totp)");
      if (conn.dbsqlBridge.getDBType().equals("Oracle")) { 
        cmd.append(" VALIDATE"); //explicit constraints checking
      }
      cmd.append(" ) ");
      LOG.noteCtrl(Ctrl.L5, "try to create table: \n%s", cmd.toString());
      conn.executeUpdate(cmd.toString());
    }
    // Sequence and trigger are checked even when the table already existed, so an Oracle schema
    // that has the table but lacks either object gets it. The trigger sets :new.id from
    // totp_keysid_seq on each insert, which is why addTOTPKey never supplies an id.
    if (conn.dbsqlBridge.getDBType().equals("Oracle")) {
      LOG.noteCtrl(Ctrl.L2, "check if exist sequence %s", TABLE_TOTP_KEYS+"id_seq");
      if (!conn.relationExist(TABLE_TOTP_KEYS+"id_seq", new String[] {"SEQUENCE"})) {
        LOG.noteCtrl(Ctrl.L2, "try to add sequence %s", TABLE_TOTP_KEYS+"id_seq");
        conn.executeUpdate("CREATE SEQUENCE "+TABLE_TOTP_KEYS+"id_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE");
      }
      LOG.noteCtrl(Ctrl.L2, "check if exist trigger %s", TABLE_TOTP_KEYS+"id_trigger");
      if (! conn.relationExist(TABLE_TOTP_KEYS+"id_trigger", new String[] {"TRIGGER"})) {
        LOG.noteCtrl(Ctrl.L2, "try to add trigger %s", TABLE_TOTP_KEYS+"id_trigger");
        conn.executeUpdate("CREATE OR REPLACE TRIGGER "+TABLE_TOTP_KEYS+"id_trigger before insert on " + TABLE_TOTP_KEYS 
            + " for each row begin select "+TABLE_TOTP_KEYS+"id_seq.nextval into :new.id from dual; end;");
      }
    }
    conn.commit();
  }
  
  

  /**
   * Rejects a null or blank identifier or secret, then inserts and commits, letting the database
   * fill id and creationTime. The row is read back by identifier, which the UNIQUE constraint
   * limits to one row. The returned Totp carries the generated id but not the secret.
   */
  @RPC (permissions = { 
      @RPC.Permission (name="UserTOTPManagement")
  })
  public static Totp addTOTPKey (String identifier, String totp, String description) throws UserTOTPManagementException {
    if (identifier==null || "".equals(identifier.trim())) {
      throw new UserTOTPManagementException ("Fail to add TOTP key: identifier is null");
    }
    if (totp == null || "".equals(totp.trim())) {
      throw new UserTOTPManagementException ("Fail to add TOTP key: totp is null");
    }
    DBConnection conn = null;
    try {
      conn = getConnection();
      conn.executeUpdateAsPS("INSERT INTO " + TABLE_TOTP_KEYS + " (identifier, totp, description) values (?, ?, ?) ",  new Object[]{identifier, totp, description});
      conn.commit();
      // Reuses the open connection; a failure in this lookup is already a
      // UserTOTPManagementException and passes the DBException catch unchanged.
      return getTOTPKeyByIdentifier (identifier, conn);
    } catch (DBException e) {
      LOG.errorCtrl(Ctrl.L0, "addTOTPKey: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to add TOTP key", e);
    } finally {
      freeConnection(conn);
    }
  }
  /**
   * Returns the first matching row without the secret, or null when none matches. The caller owns
   * the connection, so only the result set and statement are closed here.
   */
  private static Totp getTOTPKeyByIdentifier(String identifier, DBConnection conn)
      throws UserTOTPManagementException {
    PreparedStatement ps = null ; 
    ResultSet rs = null;
    try {
      ps = conn.getPreparedStatement("select id, identifier, description, creationTime from "+TABLE_TOTP_KEYS+" where identifier = ?");
      ps.setString(1, identifier);
      rs = ps.executeQuery();
      if (rs.next()) {
        return new Totp (rs.getInt("id"), rs.getString("identifier"), DBConnection.getString(rs, "description"), DBConnection.getTimestampMillis(rs, "creationTime"));
      } 
      return null;
    } catch (Exception e) {
      LOG.errorCtrl(Ctrl.L0, "getTOTPKey: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to get TOTP key", e);
    } finally {
      DBConnection.closeQuietly(rs, ps);
    }
  }
  
  /**
   * Same lookup keyed by id; setInt unboxes id, so it must be non-null, which updateTOTPKey checks
   * beforehand.
   */
  private static Totp getTOTPKeyById(Integer id, DBConnection conn)
      throws UserTOTPManagementException {
    PreparedStatement ps = null ;
    ResultSet rs = null;
    try {
      ps = conn.getPreparedStatement("select id, identifier, description, creationTime from "+TABLE_TOTP_KEYS+" where id = ?");
      ps.setInt(1, id);
      rs = ps.executeQuery();
      if (rs.next()) {
        return new Totp (rs.getInt("id"), rs.getString("identifier"), DBConnection.getString(rs, "description"), DBConnection.getTimestampMillis(rs, "creationTime"));
      } 
      return null;
    } catch (Exception e) {
      LOG.errorCtrl(Ctrl.L0, "getTOTPKey: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to get TOTP key", e);
    } finally {
      DBConnection.closeQuietly(rs, ps);
    }
  }

  /**
   * Changes only identifier and description; the totp column is never rewritten here. If no row
   * has the given id, the update touches nothing and the read-back returns null, e.g. id 42 in a
   * table holding ids 1 to 3.
   */
  @RPC (permissions = { 
      @RPC.Permission (name="UserTOTPManagement")
  })
  public static Totp updateTOTPKey (Integer id, String identifier, String description) throws UserTOTPManagementException {
    if (identifier==null || "".equals(identifier.trim())) {
      throw new UserTOTPManagementException ("Fail to update TOTP key: identifier is null");
    }
    if (id == null) {
      throw new UserTOTPManagementException ("Fail to update TOTP key: id is null");
    }
    DBConnection conn = null;
    try {
      conn = getConnection();
      conn.executeUpdateAsPS("UPDATE " + TABLE_TOTP_KEYS + " set identifier = ?, description = ? where id =? ",  new Object[]{identifier, description, id});
      conn.commit();
      return getTOTPKeyById (id, conn);
    } catch (DBException e) {
      LOG.errorCtrl(Ctrl.L0, "updateTOTPKey: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to update TOTP key", e);
    } finally {
      freeConnection(conn);
    }
  }  
  /**
   * Produces a random UUID string of 36 characters, which fits the 64-character totp column.
   * Nothing is stored until the value is passed to addTOTPKey.
   */
  @RPC (permissions = { 
      @RPC.Permission (name="UserTOTPManagement")
  })
  public static String generateRawTOTPKey () {
    return UUID.randomUUID().toString();
  }

  /**
   * Deletes each id with its own statement and commits once at the end. A null id throws
   * UserTOTPManagementException directly, before the commit is reached. An id with no row deletes
   * nothing, and an empty list just commits and returns true.
   */
  @RPC (permissions = { 
      @RPC.Permission (name="UserTOTPManagement")
  })
  public static boolean deleteTOTPKey(List<Integer> ids) throws UserTOTPManagementException {
    if (ids==null) {
      throw new UserTOTPManagementException ("Fail to delete TOTP key: list of ids is null");
    }
    DBConnection conn = null;
    try {
      conn = getConnection();
      for (Integer id : ids) {
        if (id == null) {
          throw new UserTOTPManagementException ("Fail to delete TOTP key: id is null");
        }
        conn.executeUpdateAsPS("DELETE FROM " + TABLE_TOTP_KEYS + " where id =? ",  new Object[]{id});
      }
      conn.commit();
      return true;
    } catch (DBException e) {
      LOG.errorCtrl(Ctrl.L0, "deleteTOTPKey: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to delete TOTP key", e);
    } finally {
      freeConnection(conn);
    }
  }

  /**
   * Lists every key without the secret column, in no set order since the query has no ORDER BY. An
   * empty table gives an empty list, never null.
   */
  @RPC (permissions = { 
      @RPC.Permission (name="UserTOTPManagement")
  })
  public static List<Totp> getTOTPKeys() throws UserTOTPManagementException {
    DBConnection conn = null ;
    PreparedStatement ps = null ; 
    ResultSet rs = null;
    List<Totp> result = new ArrayList<> ();
    try {
      conn = getConnection();
      ps = conn.getPreparedStatement("select id, identifier, description, creationTime from "+TABLE_TOTP_KEYS);
      rs = ps.executeQuery();
      while (rs.next()) {
        result.add(new Totp (rs.getInt("id"), rs.getString("identifier"), DBConnection.getString(rs, "description"), DBConnection.getTimestampMillis(rs, "creationTime")));
      } 
      return result;
    } catch (Exception e) {
      LOG.errorCtrl(Ctrl.L0, "getTOTPKeys: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to get TOTP keys", e);
    } finally {
      DBConnection.closeQuietly(rs, ps);
      freeConnection(conn);
    }
  }
  
  /**
   * Replaces the user's assignments: all rows for the login are deleted, then one row per id is
   * inserted, under a single commit. A null list leaves the user with no keys. Example: login u1
   * with [3, 5] ends with exactly the rows (3, u1) and (5, u1). A repeated id would break the (id,
   * user_name) primary key.
   */
  @RPC (permissions = { 
      @RPC.Permission (name="UserTOTPManagement")
  })
  public static boolean setUserTOTPKeys(String login, List<Integer> ids) throws UserTOTPManagementException {
    if (login==null || "".equals(login.trim())) {
      throw new UserTOTPManagementException ("Fail to set user TOTP keys: login is null");
    }
    DBConnection conn = null;
    try {
      conn = getConnection();
      conn.executeUpdateAsPS("DELETE FROM " + TABLE_TOTP_USERS + " where user_name =? ",  new Object[]{login});
      if (ids != null) {
        for (Integer id : ids) {
          if (id == null) {
            throw new UserTOTPManagementException ("Fail to set TOTP keys: id is null");
          }
          conn.executeUpdateAsPS("INSERT INTO " + TABLE_TOTP_USERS + " (id, user_name) values (?, ?) ",  new Object[]{id, login});
        }
      }
      conn.commit();
      return true;
    } catch (DBException e) {
      LOG.errorCtrl(Ctrl.L0, "setUserTOTPKeys: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to set user TOTP keys", e);
    } finally {
      freeConnection(conn);
    }
  }
  /**
   * Groups all assignment rows by user name, e.g. rows (3, u1), (5, u1), (7, u2) give {u1=[3, 5],
   * u2=[7]}. Users without assignments are absent, so a lookup for them returns null rather than
   * an empty list.
   */
  @RPC (permissions = { 
      @RPC.Permission (name="UserTOTPManagement")
  })
  public static Map<String,List<Integer>> getUserTOTPKeys() throws UserTOTPManagementException {
    DBConnection conn = null ;
    PreparedStatement ps = null ; 
    ResultSet rs = null;
    Map<String,List<Integer>> result = new HashMap<> ();
    try {
      conn = getConnection();
      ps = conn.getPreparedStatement("select id, user_name from "+TABLE_TOTP_USERS+" order by user_name ");
      rs = ps.executeQuery();
      while (rs.next()) {
        String login = rs.getString("user_name");
        List<Integer> ids = result.get(login);
        if (ids == null) {
          ids = new ArrayList<>();
        }
        ids.add(rs.getInt("id"));
        result.put (login, ids);
      } 
      return result;
    } catch (Exception e) {
      LOG.errorCtrl(Ctrl.L0, "getUserTOTPKeys: Error: %s", e.toString());
      LOG.exceptionCtrl(Ctrl.L1, e);
      throw new UserTOTPManagementException("Fail to get user TOTP keys", e);
    } finally {
      DBConnection.closeQuietly(rs, ps);
      freeConnection(conn);
    }
  }
  
  @Override
  public String getRealmValidatorName() {
    return "TotpLockoutRealmValidatorDB";
  }

  /**
   * The array copy is shallow, so the caller's own User objects get the new validatorData. Only
   * entries that are non-null and have a login are filled. A null array is returned as is, and any
   * failure is wrapped in RealmValidatorException.
   */
  @Override
  public User[] getRealmValidatorData(User[] inputUsers) throws RealmValidatorException {
    if (inputUsers == null) {
      return inputUsers;
    }
    User[] users = new User[inputUsers.length];
    System.arraycopy(inputUsers, 0, users, 0, inputUsers.length);
    try {
      Map<String, Boolean> userLocked = getUsersLocked(users);
      // Both this lookup and getUserTOTPKeys read their whole table rather than only the given
      // users.
      Map<String, Boolean> totpRequiredByUser = getUsersTotpRequired (users);
      Map<String,List<Integer>> totpIdsByUser = getUserTOTPKeys();
      for (User us : users) {
        if (us != null && us.login != null) {
          us.validatorData = new TotpLockoutValidatorData(userLocked.get(us.login), totpRequiredByUser.get(us.login), totpIdsByUser.get(us.login));
        }
      }
    } catch (Exception e) {
      throw new RealmValidatorException (e);
    }
    return users;
  }
  
  /**
   * Returns a flag for every row of users, whatever users are passed; the array is only checked
   * for null, which yields null.
   */
  protected Map<String, Boolean> getUsersTotpRequired(User[] inputUsers) throws RealmValidatorException {
    if (inputUsers == null) {
      return null;
    }
    User[] users = new User[inputUsers.length];
    System.arraycopy(inputUsers, 0, users, 0, inputUsers.length);
    DBConnection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = getConnection();
      String sql = "SELECT user_name, "+USERS_COL_TOTP_REQUIRED+" FROM users";
      ps = conn.getPreparedStatement(sql);
      rs = ps.executeQuery();
      Map<String, Boolean> items = new HashMap<>();
      while (rs.next()) {
        String userName = rs.getString("user_name");
        // getInt reads SQL NULL as 0, which maps to false just like an explicit 0.
        Integer totpRequired = rs.getInt(USERS_COL_TOTP_REQUIRED);
        if (userName != null) {
          items.put(userName, totpRequired.equals(1));
        }
      }
      return items;
    } catch (DBException e) {
      throw new RealmValidatorException (e);
    } catch (SQLException e) {
      throw new RealmValidatorException (e);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
        }
      }
      freeConnection(conn);
    }
  }  
  

  /**
   * Stores true as 1 and false as 0, commits, and only then calls notifyListeners. A null login or
   * flag changes nothing and still returns true, as does a login that matches no row.
   */
  public boolean setTotpRequired(String login, Boolean totpRequired) throws RealmValidatorException {
    if (login == null || totpRequired == null) {
      return true;
    }
    DBConnection conn = null;
    PreparedStatement ps = null;
    try {
      conn = getConnection();
      String sql = "UPDATE users SET "+USERS_COL_TOTP_REQUIRED+"=? WHERE user_name=?";
      ps = conn.getPreparedStatement(sql);
      ps.setInt(1, totpRequired?1:0);
      ps.setString(2, login);
      ps.executeUpdate();
      conn.commit();
      notifyListeners();
    } catch (DBException e) {
      throw new RealmValidatorException (e);
    } catch (SQLException e) {
      throw new RealmValidatorException (e);
    } finally {
      DBConnection.closeQuietly(null, ps);
      freeConnection(conn);
    }
    return true;
  }
  

  /**
   * Returns false only for a missing user or login; validatorData of any other type is ignored and
   * true is returned. Keys are replaced and committed before the flag is written, so a failure in
   * setTotpRequired leaves the new key assignments in place. A null totpIds clears the keys, while
   * a null totpRequired leaves the flag unchanged.
   */
  @Override
  public boolean updateRealmValidatorData(User user)
      throws RealmValidatorException {
    if (user == null || user.login == null) {
      return false;
    }
    if (user.validatorData != null && user.validatorData instanceof TotpLockoutValidatorData) {
      TotpLockoutValidatorData tlvd = (TotpLockoutValidatorData) user.validatorData;
      try {
        setUserTOTPKeys(user.login, tlvd.totpIds);
      } catch (UserTOTPManagementException e) {
        throw new RealmValidatorException (e);
      }
      if (tlvd.totpRequired != null) {
        setTotpRequired (user.login, tlvd.totpRequired);
      }
    }
    return true;
  }

}
