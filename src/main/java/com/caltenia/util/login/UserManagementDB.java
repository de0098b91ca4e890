/*
 * Keeps users, roles, user-role links, numeric user ids and API tokens in database tables reached
 * through pooled connections tagged "UserManagement", and serves the IUserManagement operations on
 * them. Guarded operations start with preconditions, which throws on a read-only HA standby, fails
 * when the database is disabled and, when the configured usage needs the HTTP context check, can
 * demand the admin role; several readers then narrow results to the remote user unless that user
 * is an admin. Each method that borrows a connection runs prepared statements, commits its own
 * writes and releases the connection in a finally block. checkTables creates, drops or repairs the
 * tables, default roles and admin user; start runs it, and getUserImp and getUsersImpl2 run it
 * again before retrying a failed read. Passwords are stored as MD5 digests from
 * UserManagement.digest, and an optional validator from the configuration checks new passwords and
 * adds account data to listings.
 */
package com.caltenia.util.login;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBException;
import com.caltenia.database.DBPoolConnection;
import com.caltenia.i18n.I18n;
import com.caltenia.log.Log;
import com.caltenia.log.message.LogMessages;
import com.caltenia.schd.ha.HAStatus;
import com.caltenia.util.StringUtils;
import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.RealmValidatorException;
import com.caltenia.xplatform.ToXMLStringDecorator;
import com.caltenia.xplatform.rpc.HttpContextBridge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Standard implementation of the IUserManagement interface with database
 * installed in default local database.
 *
 * @see IUserManagement
 * @see UserManagement
 */
public final class UserManagementDB implements IUserManagement {

	 /**
	  * Prefix written at the start of every trace line that isAdminAccount logs, so its start,
	  * per-role and finish messages share one searchable marker.
	  */
	 private static final String IS_ADMIN_ACCOUNT_PREFIX_MSG = "isAdminAccount:";
    /**
     * Table with data about users.
     */
    public static final String USERSTABLE = "users";

    /**
     * Table with data about roles.
     */
    public static final String ROLESTABLE = "roles";

    /**
     * Table with data about connections between users and roles.
     */
    public static final String USERROLESTABLE = "user_roles";

    /**
     * Table of API tokens keyed by user; the four token methods read and write it, and checkTables
     * creates it when the users table exists without it, or drops it together with both role
     * tables when only those survive.
     */
    private static final String USER_API_TOKENS = "user_api_tokens";

    /**
     * Table giving each login a numeric id. Inserts and deletes touch it only after
     * conn.tableExist confirms it, while getUserID and getAllUsersByIDs query it directly and turn
     * a missing table into a logged error.
     */
    private static final String USERIDS = "user_ids";
    /**
     * Text of the IllegalStateException raised by preconditions and by both synchronization
     * readers when HAStatus reports a read-only standby; the exception escapes to the caller
     * instead of becoming a 0 or empty result.
     */
    private static final String STANDBY_SERVER_ERROR = "User management can be performed on the MAIN server only.";
    /**
     * Used only by the synchronization readers, which throw when the pool reports the database
     * disabled; preconditions handles the same state by returning false without a message.
     */
    private static final String NO_DB_CONNECTION_ERROR="No database connection. DB cannot be reached.";

    // internal values
    private static final int MAXNUMBEROFROLES = 256;
    /**
     * Size of the scratch arrays in getUsersImpl and getUsersImpl2, and the user count above which
     * getUsersImpl3 throws instead of returning a list.
     */
    private static final int MAXNUMBEROFUSERS = 1024;
    /**
     * Page size written as a literal into the paging SQL of getUsers2, as LIMIT for the default
     * dialect and as a ROWNUM bound for Oracle; for example next=0 returns the first 10 logins in
     * name order.
     */
    private static final int LIMITOFFSET=10;
    /**
     * Permission name that SecurityManager.checkPermission must grant, using the request context,
     * before deleteUser2 removes a list containing the login "admin"; a SecurityException cancels
     * the whole deletion.
     */
    private static final String ADMIN_DELETABLE = "AdminDeletable";
    /**
     * Logger named after the configuration's cfgName; the admin-role constructor inserts "BASIC."
     * into the name, the configuration constructor does not.
     */
    private final Log log;
    /**
     * Configuration held for the life of the instance; its usage decides whether HTTP context and
     * admin checks run and can be swapped by setUsageType, while getIfActive gates default-data
     * import in checkTables.
     */
    private final UserManagementDBConfig cfg;

    /**
     * Creates a fresh configuration and sets only its admin role name. It does not call start, so
     * table checks and action-log creation wait until start is invoked separately.
     */
    UserManagementDB(String adminRoleName) {
        cfg = new UserManagementDBConfig();
        log = new Log("UserManagement.BASIC." + cfg.cfgName);
        cfg.adminRoleName = adminRoleName;
    }

    /**
     * Builds the held configuration from the given one and calls start immediately, so this
     * constructor already checks the tables and creates an action log per user when the database
     * is enabled.
     */
    UserManagementDB(UserManagementDBConfig cfg) {
        this.cfg = new UserManagementDBConfig(cfg);
        log = new Log("UserManagement." + cfg.cfgName);
        start();
    }
    /**
     * Logs the database type and whether a password validator is configured, then, only when the
     * pool reports the database enabled, runs checkTables before listing users so missing tables
     * exist first. Each listed login gets UserManagement.createUserActionsLog; a failure while
     * listing is logged and swallowed so startup continues.
     */
    @Override
    public final void start() {
        log.note("l(0)", "Using %s database.", DBPoolConnection.getDBType());
        log.note("l(0)", "Password validator %s", (cfg.passwordValidator == null) ? "disabled" : "enabled");
        if (DBPoolConnection.isDBEnabled()) {
            checkTables();
            try {
                // getUsersImpl wraps any read failure in IllegalStateException, which the catch
                // below logs without stopping start.
                for (User user : getUsersImpl()) {
                    UserManagement.createUserActionsLog(user.login);
                }
            } catch (Exception e) {
                log.exception(null, e);
            }
        }
    }

    /**
     * Counts rows of the users table behind an admin-only precondition. When preconditions fails
     * it returns 1 instead of a real count; database errors are not caught, so they propagate
     * after the finally block closes the result set and statement and returns the connection.
     */
    @Override
    public Integer getUsersCount() throws Exception {

        if (!preconditions("GetUsersCount", true)) {
            return 1;
        }
        int count = 0;
        DBConnection conn = null;
        String sql = "SELECT count(user_name) FROM "+USERSTABLE;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.getPreparedStatement(sql);
            rs = ps.executeQuery();
            // A count query yields one row; the guard leaves 0 when none comes back.
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return count;
    }

    /**
     * Resolves a login to its numeric id in user_ids with no preconditions or context check. It
     * returns -1 both when no row matches and when the query fails, the failure being logged with
     * its SQL instead of thrown.
     */
    @Override
    public Integer getUserID(String user_name) throws Exception  {
        int id=-1;
        String sql=null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        DBConnection conn=null;
        try {
            conn = getConnection();
            sql="SELECT id FROM "+USERIDS+" WHERE USER_NAME = ?";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, user_name);
            rs = ps.executeQuery();
            if(rs.next()){
                id=rs.getInt(1);
            }
        } catch (Exception e) {
            log.error(null, "getUser error: %s.", e.getMessage());
            log.error("l(3)", "sql: %s", sql);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return id;
    }

    /**
     * Returns null, not an empty map, when preconditions fails; admin rights are not required, so
     * any caller passing the standby and database checks gets the whole id map.
     */
    @Override
    public HashMap<Integer,String> getAllUsersIDs() throws Exception{
        if (!preconditions("getAllUsersIDs", false)) {
            return null;
        }
        return getAllUsersByIDs();
    }

    /**
     * Reads every id and login pair from user_ids into a map keyed by id. A failure is logged and
     * the map collected so far, possibly empty, is returned, so callers cannot tell an error from
     * an empty table.
     */
    private HashMap<Integer,String> getAllUsersByIDs() throws Exception{
        HashMap<Integer,String> users=new HashMap<>();
        String sql=null;
        DBConnection conn=null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try{
            conn=getConnection();
            sql="SELECT ID, USER_NAME FROM "+USERIDS;
            ps=conn.getPreparedStatement(sql);
            rs=ps.executeQuery();
            while(rs.next()){
                users.put(rs.getInt("ID"),rs.getString("USER_NAME"));
            }
        } catch (Exception e) {
            log.error(null, "getAllUsersIDs error: %s.", e.getMessage());
            log.error("l(3)", "sql: %s", sql);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return users;
    }

    /**
     * Reads one user with roles. Under usage that needs the HTTP context check, a non-admin caller
     * is redirected to their own remote user whatever login was asked for, and gets null when no
     * remote user is set; admins and internal usage read the requested login.
     */
    @Override
    public User getUser(String userLogin) throws Exception {
        if (!preconditions("getUser " + userLogin, false)) {
            return null;
        }

        String login = userLogin;
        if (cfg.usage.needsHTTPContextCheck()) {
            HttpContextBridge.Context context = HttpContextBridge.getContext();
            String remoteUser = context.getRemoteUser();
            if (!userIsAdmin(context)){
                if (remoteUser != null) {
                    login = remoteUser;
                }
                else{
                    return null;
                }
            }
        }
        return getUserImp(login);
    }

    private User getUserImp(String login) {
        return getUserImp(login, true);
    }

    /**
     * Builds one User from users left-joined with user_roles. The join gives one row per assigned
     * role, or one row with a null role_name for a user without roles, so the user columns are
     * re-read on every row and only non-null role names are kept. An unknown login leaves a User
     * with no login and an empty roles array.
     */
    private User getUserImp(String login, boolean tryAgain) {
        User u = new User();
        String sql = null;
        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            // Holds at most MAXNUMBEROFROLES names; extra roles are dropped after a warning.
            String[] u_roles = new String[MAXNUMBEROFROLES];
            sql = "SELECT useri.user_name as user_name, useri.user_pass as user_pass, "
                    + "useri.user_realname as user_realname, useri.user_email as user_email, "
                    +"useri.user_smsnumber as user_smsnumber, useri.user_lineid as user_lineid, "
                    + "useri.user_active as user_active, roles.role_name as role_name "
                    + "FROM " + USERSTABLE + " useri LEFT OUTER JOIN "
                    + USERROLESTABLE + " roles ON (useri.user_name = roles.user_name) "
                    + "WHERE useri.user_name = ? ";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, login);
            rs = ps.executeQuery();

            int index=0;
            while (rs.next()) {
                u.login = rs.getString("user_name");
                u.password = rs.getString("user_pass");
                u.realName=rs.getString("user_realname");
                u.email= rs.getString("user_email");
                // Only 1 and 0 set isActivated; JDBC getInt returns 0 for SQL NULL, so a null
                // column reads as inactive, while any other number leaves the field as new User()
                // set it.
                if(rs.getInt("user_active")==1){
                    u.isActivated=true;
                }
                else if(rs.getInt("user_active")==0){
                    u.isActivated=false;
                }
                u.smsNumber=rs.getString("user_smsnumber");
                u.lineId=rs.getString("user_lineid");

                // Checked before storing so the array is never written past its end; the user
                // fields of this row were already read, so breaking out loses only the role.
                if (index >= MAXNUMBEROFROLES) {
                    log.warning(null, "MAXNUMBEROFROLES overflow");
                    break;
                }
                final String role = rs.getString("role_name");
                if (role != null) {
                    u_roles[index++] = role;
                }
            }
            // Trims the scratch array to the roles actually collected; with no roles this yields
            // an empty array, not null.
            u.roles = new String[index];
            System.arraycopy(u_roles, 0, u.roles, 0, index);
        } catch (Exception e) {
            // A failure may come from missing or outdated tables, so checkTables creates or
            // repairs them and the lookup is repeated once with tryAgain false; that second call
            // logs instead of retrying, which bounds the recursion to one extra attempt, and its
            // failure is logged rather than thrown.
            if (tryAgain) {
                checkTables();
                u = getUserImp(login, false);
            } else {
                log.error(null, "getUser error: %s.", e.getMessage());
                log.error("l(3)", "sql: %s", sql);
                log.exception(null, e);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return u;
    }

    /**
     * Paged user listing. A non-admin under the HTTP context check gets an array holding only
     * their own record, or null without a remote user; admins and internal usage get one page from
     * getUsersImpl2. Both results pass through the password validator's account data, and
     * passwords are left as read.
     */
    @Override
    public User[] getUsers2(String indexUser,int next) throws Exception {
        if (!preconditions("Users", false)) {
            return new User[0];
        }
        HttpContextBridge.Context context = HttpContextBridge.getContext();
        if (cfg.usage.needsHTTPContextCheck() && !userIsAdmin(context)) {
            // returns current logged user
            String remoteUser = context.getRemoteUser();
            User[] users = null;
            if (remoteUser != null) {
                users = new User[1];
                users[0] = getUser(remoteUser);
            }
            return getPasswordValidatorAccountData(users);
        } else {
            return getPasswordValidatorAccountData(getUsersImpl2(indexUser,next));
        }
    }

    private User[] getUsersImpl2(String indexUser,int next) {
        return getUsersImpl2(indexUser,next, true);
    }

    /**
     * Builds dialect-specific paging SQL, binds the index user when the mode needs it, and for
     * each page row calls getUserImp for the roles before overwriting the fields from the row
     * itself. Only next values -1, 0, 1 and 10 have a query. A SQLException or DBException
     * triggers one checkTables and retry; the second failure is logged and rethrown as
     * IllegalStateException.
     */
    private User[] getUsersImpl2(String indexUser,int next, boolean tryAgain) {
        String sql = null;
        User[] users = null;
        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            conn = getConnection();
            User[] u = new User[MAXNUMBEROFUSERS];
            String selectFields = "user_name, user_pass, user_realName, user_email, user_active, user_smsnumber, user_lineid";

            // The pool's type string must equal "Oracle" exactly to get the ROWNUM form; every
            // other type gets the LIMIT form.
            if("Oracle".equals(DBPoolConnection.getDBType())) {
                sql = getUsersImpl2Oracle(indexUser,next,selectFields);
            }
            else {
                sql = getUsersImpl2Postgres(indexUser, next, selectFields);
            }

            ps = conn.getPreparedStatement(sql);
            // queries paging relative to an index user take it as the only parameter
            if (next == -1 || next == 1 || next == 10) {
                ps.setString(1, indexUser);
            }

            rs = ps.executeQuery();

            int index = 0;

            while (rs.next()){
                // getUserImp borrows its own pooled connection while this method still holds one,
                // so two connections are in use for each row; its values for login, password and
                // contact fields are then overwritten by this row, leaving only its roles in
                // effect.
                u[index] = getUserImp(rs.getString("user_name"));
                u[index].login=rs.getString("user_name");
                u[index].password=rs.getString("user_pass");
                u[index].realName=rs.getString("user_realname");
                u[index].email= rs.getString("user_email");
                if(rs.getInt("user_active")==1){
                    u[index].isActivated=true;
                }
                else if(rs.getInt("user_active")==0){
                    u[index].isActivated=false;
                }
                u[index].smsNumber=rs.getString("user_smsnumber");
                u[index].lineId=rs.getString("user_lineid");
                if (index >= MAXNUMBEROFUSERS) {
                    log.warning(null, "MAXNUMBEROFUSERS overflow");
                    break;
                }
                index++;
            }
            // Trims to the rows read so the caller gets no trailing null slots.
            users = new User[index];
            System.arraycopy(u, 0, users, 0, index);
        } catch (SQLException e) {
            if (tryAgain) {
                checkTables();
                users = getUsersImpl2(indexUser,next, false);
            } else {
                log.error(null, "getUsers error: %s.", e.getMessage());
                log.error("l(3)", "sql: %s", sql);
                log.exception(null, e);
                throw new IllegalStateException(e);
            }
        } catch (DBException e) {
            if (tryAgain) {
                checkTables();
                users = getUsersImpl2(indexUser,next, false);
            } else {
                log.error(null, "getUsers error: %s.", e.getMessage());
                log.error("l(3)", "sql: %s", sql);
                log.exception(null, e);
                throw new IllegalStateException(e);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return users;
    }

    /**
     * LIMIT-based paging. Mode -1 takes the 10 names just below the index in descending order
     * inside a subquery and re-sorts them ascending; 0 is the first page; 1 starts strictly after
     * the index; 10 starts at the index itself, which reloads the current page. Example with
     * logins a to z and index m: mode -1 selects l down to c, returned as c to l.
     */
    private String getUsersImpl2Postgres(String indexUser,int next ,String selectFields) {
        String sql=null;
        // The outer query of mode -1 reads through the alias user_table, so its column list
        // carries that prefix while the inner query uses the plain selectFields.
        String selectUserFields="user_table.user_name, user_table.user_pass, user_table.user_realName, user_table.user_email," +
                " user_table.user_active, user_table.user_smsnumber, user_table.user_lineid";

        switch (next){
            case -1:
                sql = "SELECT "+selectUserFields+" FROM " + "(select "+selectFields+" from "+ USERSTABLE + " where user_name<? order by user_name desc LIMIT "+LIMITOFFSET+") AS user_table order by user_table.user_name";
                break;
            case 0:
                sql = "SELECT "+selectFields+" FROM " + USERSTABLE + " order by user_name LIMIT "+LIMITOFFSET;
                break;
            case 1:
                sql = "SELECT "+selectFields+" FROM " + USERSTABLE + " where user_name>? order by user_name LIMIT "+LIMITOFFSET;
                break;
            case 10:
                sql = "SELECT "+selectFields+" FROM " + USERSTABLE + " where user_name>=? order by user_name LIMIT "+LIMITOFFSET;
                break;
        }
        return sql;
    }

    /**
     * Same four modes with ROWNUM. ROWNUM is assigned before ORDER BY within one query block, so
     * the ordering sits in a subquery and the bound applies to the already sorted rows; mode -1
     * sorts descending inside, keeps 10, and re-sorts ascending outside.
     */
    private String getUsersImpl2Oracle(String indexUser,int next ,String selectFields) {
        String sql=null;
        switch (next){
            case -1:
                sql = "select "+selectFields+" from (select "+selectFields+" from "+USERSTABLE+" where user_name<? order by user_name desc) where rownum <= "+LIMITOFFSET+" order by user_name ";
                break;
            case 0:
                sql = "select "+selectFields+" from (select "+selectFields+" from "+USERSTABLE+" order by user_name) where rownum <= "+LIMITOFFSET;
                break;
            case 1:
                sql = "select "+selectFields+" from (select "+selectFields+" from "+USERSTABLE+" where user_name>? order by user_name) where rownum <= "+LIMITOFFSET;
                break;
            case 10:
                sql = "select "+selectFields+" from (select "+selectFields+" from "+USERSTABLE+" where user_name>=? order by user_name) where rownum <= "+LIMITOFFSET;
                break;
        }
        return sql;
    }

    /**
     * Like getUsers2 but unpaged. The non-admin branch clears the password of the single record it
     * returns, and the admin branch uses getUsersImpl3, whose rows carry no passwords; both then
     * go through the password validator's account data.
     */
    @Override
    public User[] getUsers3() throws Exception {
        if (!preconditions("Users", false)) {
            return new User[0];
        }
        HttpContextBridge.Context context = HttpContextBridge.getContext();
        if (cfg.usage.needsHTTPContextCheck() && !userIsAdmin(context)) {
            // returns current logged user
            String remoteUser = context.getRemoteUser();
            User[] users = null;
            if (remoteUser != null) {
                users = new User[1];
                users[0] = getUser(remoteUser);
                // getUser returns null when its own preconditions fail, so the record is checked
                // before its password is cleared.
                if(users[0]!=null){
                    users[0].password=null;
                }
            }
            return getPasswordValidatorAccountData(users);
        } else {
            return getPasswordValidatorAccountData(getUsersImpl3());
        }
    }

    /**
     * Loads all users and all role links in two queries and joins them in memory by login instead
     * of one query per user. It throws IllegalStateException above 1024 users; getAllUsersWithData
     * inside it applies its own non-admin preconditions.
     */
    private User[] getUsersImpl3() throws Exception {

        User[] users = getAllUsersWithData();
        if (users.length > MAXNUMBEROFUSERS) {
            throw new IllegalStateException("Number of users reached max limit: " + MAXNUMBEROFUSERS);
        }

        Map<String, List<String>> userRoles = getAllUserRoles();

        // A user with no user_roles row gets an empty roles array rather than null.
        for (User user: users) {
            if (userRoles.containsKey(user.login)){
                List<String> roles = userRoles.get(user.login);
                user.roles = roles.toArray(new String[roles.size()]);
            } else {
                user.roles = new String[0];
            }
        }
        return users;
    }


    /**
     * Maps each login to its role names as read from user_roles, with no ordering, so list order
     * follows the database and duplicate links stay duplicated. Exceptions propagate; closeQuietly
     * and freeConnection run in the finally block.
     */
    private Map<String, List<String>> getAllUserRoles() throws DBException, SQLException {
        Map<String, List<String>> result = new HashMap<>();
        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.getPreparedStatement("SELECT user_name, role_name FROM "+USERROLESTABLE);
            rs = ps.executeQuery();
            while(rs.next()){
                String userName = rs.getString("user_name");
                String roleName = rs.getString("role_name");

                // The first role seen for a login creates its list; later rows append to it.
                if (result.get(userName) == null) {
                    result.put(userName, new ArrayList<String>());
                }
                result.get(userName).add(roleName);
            }
            return result;
        } finally {
            DBConnection.closeQuietly(rs, ps);
            freeConnection(conn);
        }
    }

    /**
     * Unpaged listing that still carries password digests. The context is fetched and logged
     * before preconditions so its absence shows in the log. A non-admin under the HTTP context
     * check gets only their own record, or null without a remote user; unlike getUsers2 and
     * getUsers3 the result skips the password validator.
     */
    @Override
    public User[] getUsers() throws Exception {
        HttpContextBridge.Context context = HttpContextBridge.getContext();
        log.note("l(0)", "Context is at getContext null?: %b", context == null);

        if (!preconditions("Users", false)) {
            return new User[0];
        }
        if (cfg.usage.needsHTTPContextCheck() && !userIsAdmin(context)) {
            // returns current logged user
            String remoteUser = context.getRemoteUser();
            User[] users = null;
            if (remoteUser != null) {
                users = new User[1];
                users[0] = getUser(remoteUser);
            }
            return users;
        } else {
            return getUsersImpl();
        }
    }

    /**
     * Lists logins and password digests in name order, calling getUserImp per row for roles and
     * contact fields and then setting login and password from this row. Any failure is logged and
     * rethrown as IllegalStateException without a retry; start and getUsers depend on it.
     */
    private User[] getUsersImpl() {
        String sql = null;
        User[] users = null;
        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            User[] u = new User[MAXNUMBEROFUSERS];
            sql = "SELECT user_name, user_pass FROM " + USERSTABLE + " " +
                    "order by user_name";
            ps = conn.getPreparedStatement(sql);
            rs = ps.executeQuery();

            int index = 0;
            while (rs.next()) {
                u[index] = getUserImp(rs.getString("user_name"));
                u[index].login = rs.getString("user_name");
                u[index].password = rs.getString("user_pass");
                if (index >= MAXNUMBEROFUSERS) {
                    log.warning(null, "MAXNUMBEROFUSERS overflow");
                    break;
                }
                index++;
            }
            users = new User[index];
            System.arraycopy(u, 0, users, 0, index);
        } catch (Exception e) {
            log.error(null, "getUsers error: %s.", e.getMessage());
            log.error("l(3)", "sql: %s", sql);
            log.exception(null, e);
            throw new IllegalStateException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return users;
    }

    /**
     * Reads every user's non-password columns in one ordered query and leaves roles unset for
     * getUsersImpl3 to fill. Errors are logged and the users read so far are returned, possibly
     * none.
     */
    @Override
    public User[] getAllUsersWithData() throws Exception{

        if (!preconditions("User list with data", false)) {
            return new User[0];
        }
        List<User> users = new ArrayList<User>();
        String sql = null;
        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();

            sql = "SELECT user_name, user_realname, user_email, user_active, user_smsnumber, user_lineid FROM " + USERSTABLE + " " +
                    "order by user_name";
            ps = conn.getPreparedStatement(sql);
            rs = ps.executeQuery();

            while (rs.next()) {
                User u = new User();
                u.login = rs.getString("user_name");
                // Password is always null here, so listings built on this method carry no digests.
                u.password = null;
                u.realName=rs.getString("user_realname");
                u.email= rs.getString("user_email");
                if(rs.getInt("user_active")==1){
                    u.isActivated=true;
                }
                else if(rs.getInt("user_active")==0){
                    u.isActivated=false;
                }
                u.smsNumber=rs.getString("user_smsnumber");
                u.lineId=rs.getString("user_lineid");
                users.add(u);
            }
        } catch (Exception e) {
            log.error(null, "getAllUsersWithData error: %s.", e.getMessage());
            log.error("l(3)", "sql: %s", sql);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return users.toArray(new User[users.size()]);
    }

    /**
     * Runs the two-argument form with preconditions enabled.
     */
    @Override
    public int deleteRoles(String[] roles_name) throws Exception {
        return deleteRoles(roles_name, true);
    }

    /**
     * Deletes roles only when none of them is in use according to UserManagement.getUsedRoles; a
     * single used role aborts the whole request with 0. For each name it removes the roles row and
     * every user_roles link, then commits once. Returns 1 on success and 0 on refusal or a logged
     * error.
     */
    @Override
    public int deleteRoles(String[] roles_name, boolean checkPreconditions) throws Exception {
        String what = "Deleting roles " + Arrays.toString(roles_name);

        if (checkPreconditions && !preconditions(what, true)) {
            return 0;
        }

        int i = 0;
        // A null list of used roles is treated as failure, so nothing is deleted when usage cannot
        // be determined.
        ArrayList<String> using_roles = UserManagement.getUsedRoles();
        if (using_roles == null) {
            return 0;
        }

        for (i = 0; i < roles_name.length; i++) {
            // indexOf compares with equals, so the in-use check is case-sensitive; for example
            // "Operator" passes when only "operator" is used.
            if (using_roles.indexOf(roles_name[i]) != -1) {
                log.note(null, "Role '%s' is in use. Delete roles aborted.", roles_name[i]);
                return 0;
            }
        }
        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        try {
            conn = getConnection();
            if (conn == null) {
                return 0;
            }

            // INTERNAL usage removes any role row; other usages only remove rows of type
            // 'user_role', so roles typed "default" keep their roles row, while the user_roles
            // delete below still removes their links.
            if (cfg.usage.equals(UserManagementDBConfig.Usage.INTERNAL)) {
                sql = "delete from " + ROLESTABLE + " where role_name = ? ";
            } else {
                sql = "delete from " + ROLESTABLE + " where role_type='user_role' and role_name = ? ";
            }
            ps1 = conn.getPreparedStatement(sql);

            sql = "delete from " + USERROLESTABLE + " where role_name = ? ";
            ps2 = conn.getPreparedStatement(sql);
            for (i = 0; i < roles_name.length; i++) {
                ps1.setString(1, roles_name[i]);
                ps1.executeUpdate();
                ps2.setString(1, roles_name[i]);
                ps2.executeUpdate();
            }
            // One commit after all names, so every deletion of the request is committed together.
            conn.commit();
            // A one-name request logs the singular message and code, a longer one the plural.
            if (roles_name.length == 1) {
                log.note(null, "Role %s is deleted.", Arrays.asList(roles_name));
                log.note("U", Log.addCode(LogMessages.USER_MANAGE_ROLE_DELETED, "Role %s is deleted."), Arrays.asList(roles_name));
            } else {
                log.note(null, "Roles %s are deleted.", Arrays.asList(roles_name));
                log.note("U", Log.addCode(LogMessages.USER_MANAGE_ROLES_DELETED, "Roles %s are deleted."), Arrays.asList(roles_name));
            }
            return 1;
        } catch (Exception e) {
            log.error(null, "deleteRoles error: %s.", sql);
            log.exception(null, e);
        } finally {
            // closing statement
            if (ps1 != null) {
                try {
                    ps1.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return 0;
    }

    @Override
    public int addRole(String role_name) throws Exception {
        return addRole(role_name, true);
    }

    /**
     * Validates the name, refuses duplicates and inserts the role with type 'user_role'. Returns 1
     * when added, -1 when a role of that name exists, and 0 when preconditions fail, no connection
     * is obtained or a database error is logged; an invalid name is logged and rethrown as
     * IllegalStateException.
     */
    @Override
    public int addRole(String role_name, boolean checkPreconditions) throws Exception {
        String what = "Adding role " + role_name;

        if (checkPreconditions && !preconditions(what, true))
            return 0;
        String sql = null;
        DBConnection conn = null;
        ResultSet rx = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            // Java's \w without flags is [A-Za-z_0-9], so "ops_team1" is accepted and "ops-team"
            // or an empty name is rejected.
            if (!role_name.matches("^\\w+$")) {
                throw new IllegalStateException("Rolename may contain only word characters (A-Za-z_0-9)");
            }
            conn = getConnection();
            if (conn == null) {
                return 0;
            }

            sql = " SELECT count(role_name) FROM " + ROLESTABLE + " where role_name= ? ";
            // -1 stays only if the count query returns no row, which then falls to the insert
            // branch.
            int count = -1;

            ps = conn.getPreparedStatement(sql);
            ps.setString(1, role_name);
            rx = ps.executeQuery();
            while (rx.next()) {
                count = rx.getInt(1);
            }
            if (count > 0) {
                log.error(null, "Role with name '%s' already exists!", role_name);
                return -1;
            } else {
                // The insert lists no columns, so it depends on the roles table having exactly two
                // columns in the order name then type.
                sql = "insert into " + ROLESTABLE + " values (?, ?)";
                ps2 = conn.getPreparedStatement(sql);
                ps2.setString(1, role_name);
                ps2.setString(2, "user_role");
                ps2.executeUpdate();
                conn.commit();
                log.note(null, "New role [%s] is added.", role_name);
                log.note("U", Log.addCode(LogMessages.USER_MANAGE_ROLE_ADDED, "New role [%s] is added."), role_name);
                return 1;
            }
        } catch (IllegalStateException e) {
            log.error(null, "addRole: Wrong name error: %s.", sql);
            log.exception(null, e);
            throw e;
        } catch (Exception e) {
            log.error(null, "addRole error: %s.", sql);
            log.exception(null, e);

        } finally {
            if (rx != null) {
                try {
                    rx.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return 0;
    }

    /**
     * Sizes the result from a count of the roles table, then fills it with role names in name
     * order. If the count query returns no row the array falls back to 256 slots and unused slots
     * stay null. Errors are logged and whatever array exists is returned, or null if it was never
     * created.
     */
    @Override
    public String[] getRoles() throws Exception {
        if (!preconditions("getRoles", false)) {
            return new String[0];
        }
        String sql = null;
        String[] roles = null;
        DBConnection conn = null;
        ResultSet rs = null;
        ResultSet rx = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            conn = getConnection();
            sql = " SELECT count(role_name) FROM " + ROLESTABLE;
            ps = conn.getPreparedStatement(sql);
            rx = ps.executeQuery();
            int tableSize = MAXNUMBEROFROLES;
            while (rx.next()) {
                tableSize = rx.getInt(1);
            }
            roles = new String[tableSize];
            sql = "SELECT role_name FROM " + ROLESTABLE + " order by role_name";
            ps2 = conn.getPreparedStatement(sql);
            rs = ps2.executeQuery();

            int index = 0;
            while (rs.next()) {
                roles[index++] = rs.getString("role_name");
            }
        } catch (Exception e) {
            log.error(null, "getRoles error: %s.", e.getMessage());
            log.error("l(3)", "sql: %s", sql);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (rx != null) {
                try {
                    rx.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return roles;
    }

    /**
     * Reads role names from the distinct values in user_roles rather than the roles table, so only
     * roles assigned to at least one user appear. The count column is read through its alias
     * pocet; sizing and error handling match getRoles.
     */
    @Override
    public String[] getRolesOld() throws Exception {
        if (!preconditions("getRoles", false)) {
            return new String[0];
        }

        String sql = null;
        String[] roles = null;
        DBConnection conn = null;
        ResultSet rs = null;
        ResultSet rx = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            conn = getConnection();
            sql = " SELECT count(1) as pocet from (select distinct(role_name) FROM " + USERROLESTABLE + ") foo";
            ps = conn.getPreparedStatement(sql);
            rx = ps.executeQuery();
            int tableSize = MAXNUMBEROFROLES;
            while (rx.next()) {
                tableSize = rx.getInt("pocet");

            }
            roles = new String[tableSize];
            sql = "SELECT distinct(role_name) FROM " + USERROLESTABLE + " order by role_name";
            ps2 = conn.getPreparedStatement(sql);
            rs = ps2.executeQuery();

            int index = 0;
            while (rs.next()) {
                roles[index++] = rs.getString("role_name");
            }

        } catch (Exception e) {
            log.error(null, "getUser error: %s.", e.getMessage());
            log.error("l(3)", "sql: %s", sql);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (rx != null) {
                try {
                    rx.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return roles;
    }

    /**
     * Flow: preconditions without admin; under the HTTP context check a logged-in remote user is
     * required; a non-admin changing their own password needs the ChangeOwnPassword permission; a
     * non-admin changing another login gets 0. Admins and internal usage may change any login. The
     * password is then validated, stored as an MD5 digest and committed, and the expiration record
     * updated. Returns 1 on success, 0 on refusal or database error.
     */
    @Override
    public int changePassword(String login, String passwd) throws Exception {
       if (!preconditions("Password change", false)) {
         return 0;
       }
       HttpContextBridge.Context context = HttpContextBridge.getContext();
       if (cfg.usage.needsHTTPContextCheck()) {
           if (context == null
                   || context.getRemoteUser() == null) {
               return 0;
           }
       }

       // In internal usage the context may be null; the remote user then stays null, the
       // own-password branch is skipped and the else branch does not apply, so the change
       // proceeds.
       String remoteUser = context == null ? null : context.getRemoteUser();
       log.note(null, "User %s tries to change password of the user %s. ", remoteUser, login);
       if (remoteUser != null && remoteUser.equals(login) && !userIsAdmin(context)) {
           try {
               // A SecurityException means the permission is not granted; it is logged and
               // rethrown, so the caller receives an exception rather than 0.
               com.caltenia.xplatform.rpc.SecurityManager.checkPermission("ChangeOwnPassword", null);
           } catch (SecurityException e) {
               log.error(null, "Access denied: unconfigured security permission ChangeOwnPassword", remoteUser, login);
               throw e;
           }

       } else if (cfg.usage.needsHTTPContextCheck() && !userIsAdmin(context)) {
           // user not logged in. OR
           // logged user (remoteUser) is not the same as passed login or
           // user is not logged in
           return 0;
       }

       // Runs before the try, so a rejected password escapes as the validator's
       // IllegalStateException instead of a 0 result, and nothing is written.
       validateVerboseQuietly(passwd);

       DBConnection conn = null;
       PreparedStatement ps = null;
       String sql = "update " + USERSTABLE + " set user_pass = ? "
               + "where user_name = ? ";

       try {
           conn = getConnection();

           if (conn == null) {
               return 0;
           }
           ps = conn.getPreparedStatement(sql);
           // The digest from UserManagement.digest is stored, the same call addUser2, addUser and
           // checkTables use for their password columns.
           ps.setString(1, UserManagement.digest(passwd, "MD5"));
           ps.setString(2, login);
           ps.executeUpdate();
           conn.commit();
           log.note("U", Log.addCode(LogMessages.USER_MANAGE_PASSWD_CHANGED, "Password of the user %s is changed."), login);
           // Called after the commit; validator errors here are only logged, so a stored password
           // still returns 1.
           updatePasswordExpirationQuietly(login);
       } catch (Exception e) {
           log.error(null, "changePassword error: %s.", sql);
           log.exception(null, e);
           return 0;
       } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
       }
       return 1;
    }

    /**
     * Accepts any password when no validator is configured. A null response means accepted; any
     * other string is the rejection reason and is thrown as an IllegalStateException.
     */
    private void validateVerboseQuietly(String passwd) {
        PasswordValidatorFactory passValidator = getPasswordValidator();
        if (passValidator != null) {
            String response = passValidator.validateVerbose(passwd);
            if (response != null) {
                throw new IllegalStateException(response);
            }
        }
    }

    /**
     * A null login or missing validator does nothing; a PasswordValidatorException is logged and
     * not propagated.
     */
    private void updatePasswordExpirationQuietly(String login) {
        if (login == null)
            return;
        PasswordValidatorFactory passValidator = getPasswordValidator();
        if (passValidator != null) {
            try {
                passValidator.updatePasswordExpiration(login);
            } catch (PasswordValidatorException e) {
                log.exception(null, e);
            }
        }
    }

    /**
     * Lets the configured validator attach its per-account data to the users. On a validator error
     * the problem is logged and the input array is returned unchanged, as it is when no validator
     * is configured.
     */
    private User[] getPasswordValidatorAccountData(User[] users) {
        PasswordValidatorFactory validator = getPasswordValidator();
        if (validator != null) {
            try {
                return validator.getPasswordVaidatorAccountData(users);
            } catch (PasswordValidatorException e) {
                log.error(null, StringUtils.trimException(e));
                log.exception(null, e);
                return users;
            }
        } else {
            return users;
        }

    }

    @Override
    public int addUser2(User user)  throws Exception {
        return addUser2(user, true);
    }

    /**
     * Steps: optional admin preconditions, password validation, login check, verification that
     * every requested role exists, insert of the users row with an MD5 digest and contact fields,
     * one multi-row insert of role links, an optional user_ids row, a single commit, and the
     * user's action log. Returns 1 on success, 0 on a missing role, no connection or a logged
     * database error.
     */
    @Override
    public int addUser2(User user, boolean checkPreconditions)  throws Exception {
        if (checkPreconditions && !preconditions("Adding " + user.login, true)) {
            return 0;
        }
        // Runs before the try block, so a rejected password escapes as IllegalStateException
        // before any database access.
        validateVerboseQuietly(user.password);

        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        PreparedStatement psUser = null;
        PreparedStatement psRoles = null;
        PreparedStatement psID = null;
        PreparedStatement psRoleName=null;

        try {
            // Example: "jsmith_2" passes; "j.smith" throws, and the IllegalStateException handler
            // below logs and rethrows it.
            if (!user.login.matches("^\\w+$")) {
                throw new IllegalStateException("Username may contain only word characters (A-Za-z_0-9)");
            }
            conn = getConnection();
            if (conn == null) {
               return 0;
            }
            // user.roles must not be null; an empty array skips both the existence check and the
            // link insert, creating a user with no roles.
            if(user.roles.length > 0) {
                psRoleName = conn.getPreparedStatement("SELECT ROLE_NAME FROM "+ROLESTABLE);
                rs = psRoleName.executeQuery();
                // All role names are loaded once into a set. Example: with roles admin and
                // operator defined, a request for [operator, ghost] logs an error naming ghost and
                // returns 0 before anything is inserted.
                HashSet<String> existingRoles = new HashSet<>();
                while(rs.next()){
                    existingRoles.add(rs.getString(1));
                }
                for (String role : user.roles) {
                    if(!existingRoles.contains(role)) {
                        log.error(null, "New user %s was about to be added with roles: %s.\n" +
                                        "But role %s does not exist.",
                                user.login, Arrays.asList(user.roles), role
                        );
                        return 0;
                    }
                }
            }

            // Only these six columns are set; user_active and any other columns take their table
            // defaults.
            psUser = conn.getPreparedStatement("INSERT INTO " + USERSTABLE + " (USER_NAME, USER_PASS," +
                    " USER_REALNAME, USER_EMAIL, USER_SMSNUMBER, USER_LINEID) VALUES" +
                    " (?, ?, ?, ?, ?, ?)");

            psUser.setString(1, user.login);
            psUser.setString(2, UserManagement.digest(user.password, "MD5"));
            psUser.setString(3, user.realName);
            psUser.setString(4, user.email);
            psUser.setString(5, user.smsNumber);
            psUser.setString(6, user.lineId);
            psUser.executeUpdate();

            if (user.roles.length > 0) {
                String table = USERROLESTABLE + " (USER_NAME, ROLE_NAME)";
                String[] values = new String[user.roles.length];
                for (int i = 0; i < user.roles.length; i++) {
                    values[i] = "(?, ?)";
                }
                // The bridge turns the table and one "(?, ?)" group per role into the database's
                // multi-row insert form; for two roles the statement has four parameters bound as
                // login, role one, login, role two.
                final String cmd = conn.dbsqlBridge.translateMultiValueInsert(table, values);
                psRoles = conn.getPreparedStatement(cmd);
                log.note("l(1)", "Adding user roles `%s` for user `%s`", Arrays.asList(user.roles), user.login);
                log.note("l(5)", "Adding user roles query: `%s`", cmd);
                int parameterIndex = 1;
                for(String role : user.roles)
                {
                    psRoles.setString(parameterIndex++, user.login);
                    psRoles.setString(parameterIndex++, role);
                }
                psRoles.executeUpdate();
            }

            // The id row is written only when user_ids exists, matching the other methods that
            // treat that table as optional.
            if(conn.tableExist(USERIDS)){
                psID = conn.getPreparedStatement("INSERT INTO " + USERIDS + " (USER_NAME) VALUES (?)");
                psID.setString(1, user.login);
                psID.executeUpdate();
            }

            // A single commit after all inserts, so the users row, links and id row are committed
            // together before the action log is created.
            conn.commit();
            UserManagement.createUserActionsLog(user.login);
            log.note("U", Log.addCode(LogMessages.USER_MANAGE_USER_WITH_ROLES_ADDED, "New user %s with roles %s is added."), user.login, Arrays.asList(user.roles));
            return 1;
        } catch (IllegalStateException e) {
            log.error(null, "addUser: Wrong name error: %s.", e);
            log.exception(null, e);
            throw e;
        } catch (Exception e) {
            log.error(null, "addUser error: %s.", e);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }

            if (psUser != null) {
                try {
                    psUser.close();
                } catch (Exception ignore) {
                }
            }

            if (psRoles != null) {
                try {
                    psRoles.close();
                } catch (Exception ignore) {
                }
            }

            if(psID!=null){
                try{
                    psID.close();
                } catch (Exception ignore){
                }
            }

            if(psRoleName!=null){
                try{
                    psRoleName.close();
                }catch (Exception ignore){
                }
            }

            freeConnection(conn);
        }
        return 0;
    }

    /**
     * Deprecated insert path: requires admin preconditions, validates the password and login,
     * inserts the users row with no column list binding only login and digest, then one link row
     * per role without checking that the roles exist, and an optional user_ids row. The generic
     * handler catches every exception, including an invalid name, and returns 0.
     */
    @Override
    @Deprecated
    public int addUser(User user) throws Exception {
        if (!preconditions("Adding " + user.login, true)) {
            return 0;
        }
        validateVerboseQuietly(user.password);
        String sql = null;
        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        PreparedStatement psUserRoles = null;
        PreparedStatement psUserIds = null;
        try {
            if (!user.login.matches("^\\w+$")) {
                throw new IllegalStateException("Username may contain only word characters (A-Za-z_0-9)");
            }
            conn = getConnection();
            if (conn == null) {
               return 0;
            }

            sql = "insert into " + USERSTABLE + " values (?, ?)";
            ps = conn.getPreparedStatement(sql);

            ps.setString(1, user.login);
            ps.setString(2, UserManagement.digest(user.password, "MD5"));
            ps.executeUpdate();

            sql = "insert into " + USERROLESTABLE + " values (?, ?)";
            psUserRoles = conn.getPreparedStatement(sql);

            for (int i = 0; i < user.roles.length; i++) {
                psUserRoles.setString(1, user.login);
                psUserRoles.setString(2, user.roles[i]);
                psUserRoles.executeUpdate();
            }

            if(conn.tableExist(USERIDS)){
                sql="insert into "+USERIDS+"(user_name) values (?)";
                psUserIds=conn.getPreparedStatement(sql);
                psUserIds.setString(1,user.login);
                psUserIds.executeUpdate();
            }

            conn.commit();
            UserManagement.createUserActionsLog(user.login);
            log.note("U", Log.addCode(LogMessages.USER_MANAGE_USER_WITH_ROLES_ADDED, "New user %s with roles %s is added."), user.login, Arrays.asList(user.roles));
            return 1;
        } catch (Exception e) {
            log.error(null, "addUser error: %s.", sql);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }

            if (psUserRoles != null) {
                try {
                    psUserRoles.close();
                } catch (Exception ignore) {
                }
            }

            if(psUserIds!=null){
                try{
                    psUserIds.close();
                }catch (Exception ignore){
                }
            }

            freeConnection(conn);
        }

        return 0;
    }
    /**
     * Replaces a user's role set after verifying every new role. Each role must count exactly 1 in
     * the roles table, or the method returns 0 before changing anything; otherwise all existing
     * links are deleted, the new ones inserted and one commit made. An empty roles array leaves
     * the user with no roles.
     */
    @Override
    public int updateRoles2(User user)  throws Exception {
        if (!preconditions("Role update of " + user.login, true)) {
            return 0;
        }

        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            conn = getConnection();
            if (conn == null) {
               return 0;
            }

            int i = 0;

            sql = "select count(role_name) FROM " + ROLESTABLE + " where role_name = ?";
            ps = conn.getPreparedStatement(sql);

            for (i = 0; i < user.roles.length; i++) {
                ps.setString(1, user.roles[i]);
                // The ResultSet is closed by try-with-resources on each pass, so the statement can
                // be re-executed for the next role.
                try (ResultSet rs = ps.executeQuery()) {
                    // A count query returns one row; 0 means the role is missing. Example: roles
                    // [operator, x] with x undefined logs an error naming x and returns 0.
                    if (rs.next() && rs.getInt(1) != 1) {
                        log.error(null, "Roles of the user %s are going to be updated with roles: %s.\n" +
                                        "But role %s not exist.",
                                user.login, Arrays.asList(user.roles), user.roles[i]
                        );
                        return 0;
                    }
                }
            }

            // Delete then insert, so afterwards the user's links equal user.roles exactly,
            // duplicates included.
            sql = "delete from " + USERROLESTABLE + " where user_name = ?";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, user.login);
            ps.executeUpdate();

            sql = "insert into " + USERROLESTABLE + " (user_name, role_name) values (?,?)";
            ps2 = conn.getPreparedStatement(sql);

            for (i = 0; i < user.roles.length; i++) {

                ps2.setString(1, user.login);
                ps2.setString(2, user.roles[i]);
                ps2.executeUpdate();
            }
            conn.commit();
            log.note("U", Log.addCode(LogMessages.USER_MANAGE_ROLE_ASSIGNMENT_UPDATED, "Roles of the user %s are updated to %s. "), user.login, Arrays.asList(user.roles));
            return 1;
        } catch (Exception e) {
            log.error(null, "updateRoles error: %s.", sql);
            log.exception(null, e);
        } finally {
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }

            freeConnection(conn);
        }
        return 0;
    }

    /**
     * Same delete-then-insert replacement as updateRoles2 but without any role existence check.
     * Requires admin preconditions; returns 1 after the commit, 0 on a logged error.
     */
    @Override
    public int updateRoles(User user) throws Exception {
        if (!preconditions("Role update of " + user.login, true)) {
            return 0;
        }
        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            conn = getConnection();
            if (conn == null) {
               return 0;
            }
            sql = "delete from " + USERROLESTABLE + " where user_name = ? ";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, user.login);
            ps.executeUpdate();

            sql = "insert into " + USERROLESTABLE + " (user_name, role_name) values (?,?)";
            ps2 = conn.getPreparedStatement(sql);

            for (int i = 0; i < user.roles.length; i++) {
                ps2.setString(1, user.login);
                ps2.setString(2, user.roles[i]);
                ps2.executeUpdate();
            }
            conn.commit();
            log.note("U", Log.addCode(LogMessages.USER_MANAGE_ROLE_ASSIGNMENT_UPDATED, "Roles of the user %s are updated to %s. "), user.login, Arrays.asList(user.roles));
            return 1;
        } catch (Exception e) {
            log.error(null, "updateRoles error: %s.", sql);
            log.exception(null, e);
        } finally {
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }

            freeConnection(conn);
        }
        return 0;
    }

    /**
     * Overwrites real name, email, SMS number and line id of one login, leaving password, roles
     * and activity untouched. Under the HTTP context check a non-admin may only update their own
     * login, and any other attempt is logged and returns 0. Returns 1 after the commit and 0 on a
     * logged error.
     */
    @Override
    public int updateUserFields(User user) throws Exception {
        if (!preconditions("User fields update of " + user.login, false)) {
            return 0;
        }

        HttpContextBridge.Context context = HttpContextBridge.getContext();
        if (cfg.usage.needsHTTPContextCheck()) {
            // Internal usage may run without a context; under the HTTP check a missing context
            // makes remoteUser null, which fails the own-login test for a non-admin.
            String remoteUser = context == null ? null : context.getRemoteUser();
            if (!userIsAdmin(context) && (remoteUser == null || !remoteUser.equals(user.login))) {
                log.note(null, "User %s has tried to update datafields of user %s, but has insufficent priviledges.", remoteUser, user.login);
                return 0;
            }
            log.note(null, "Datafields of the user %s are going to be updated by the user %s. ", user.login, remoteUser);
        }

        String sql = null;
        DBConnection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            if (conn == null) {
               return 0;
            }

            sql = "update " + USERSTABLE + " set "
                    + "user_realname = ?, "
                    + " user_email = ?, "
                    + " user_smsnumber = ?, "
                    + " user_lineid = ?  "
                    + "where user_name = ? ";

            ps = conn.getPreparedStatement(sql);
            int parameterIndex = 1;
            ps.setString(parameterIndex++, user.realName);
            ps.setString(parameterIndex++, user.email);
            ps.setString(parameterIndex++, user.smsNumber);
            ps.setString(parameterIndex++, user.lineId);
            ps.setString(parameterIndex++, user.login);
            ps.executeUpdate();

            conn.commit();
            log.note("U", Log.addCode(LogMessages.USER_MANAGE_USER_DATAFIELDS_UPDATED, "Datafields of the user %s are updated to %s. "), user.login, user.toString());
        } catch (Exception e) {
            log.error(null, "updateUserFields error: %s.", sql);
            log.exception(null, e);
            return 0;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return 1;
    }
    @Override
    public int deleteUser2(String[] logins)  throws Exception {
        return deleteUser2(logins, true);
    }

    /**
     * With checks on: admin preconditions, a non-empty list, and under the HTTP context check the
     * AdminDeletable permission when the list contains the login "admin". Then, per login, links,
     * users row and the optional user_ids row are deleted, followed by one commit and a log line
     * per login. With checkPreconditions false every check, including the empty-list test, is
     * skipped. Returns 1 on success, 0 otherwise.
     */
    @Override
    public int deleteUser2(String[] logins, boolean checkPreconditions)  throws Exception {
        if (checkPreconditions) {
            String what = "Deleting users " + Arrays.toString(logins);
            if (!preconditions(what, true) || logins.length < 1) {
                return 0;
            }

            HttpContextBridge.Context context = HttpContextBridge.getContext();
            if (cfg.usage.needsHTTPContextCheck()) {
                String remoteUser = context.getRemoteUser();
                // containsAdmin matches the literal login "admin" only, independent of
                // adminRoleName.
                if (containsAdmin(logins)) {
                    try {
                        com.caltenia.xplatform.rpc.SecurityManager.checkPermission(ADMIN_DELETABLE, null, context);
                    } catch (SecurityException e) {
                        log.note(null, "User %s tried to delete 'admin' user which is not permitted. Deletion cancelled.", remoteUser);
                        return 0;
                    }
                }
            }
        }
        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        try {
            int i = 0;
            conn = getConnection();
            if (conn == null) {
               return 0;
            }

            sql = "delete from " + USERROLESTABLE + " where user_name = ?";
            ps = conn.getPreparedStatement(sql);

            sql = "delete from " + USERSTABLE + " where user_name = ?";
            ps2 = conn.getPreparedStatement(sql);

            boolean tabUserIdsExist=false;
            // The optional table is checked once per call and its statement prepared only then, so
            // ps3 stays null when user_ids is absent.
            if(conn.tableExist(USERIDS)){
                sql = "delete from "+USERIDS+" where user_name = ?";
                ps3=conn.getPreparedStatement(sql);
                tabUserIdsExist=true;
            }

            // Links are removed before the users row for each login.
            for (i = 0; i < logins.length; i++) {
                ps.setString(1, logins[i]);
                ps.executeUpdate();
                ps2.setString(1, logins[i]);
                ps2.executeUpdate();
                if(tabUserIdsExist){
                    ps3.setString(1,logins[i]);
                    ps3.executeUpdate();
                }
            }

            conn.commit();
            for (i = 0; i < logins.length; i++) {
                log.note("U", Log.addCode(LogMessages.USER_MANAGE_USER_DELETED, "User %s is deleted."), logins[i]);
            }
            return 1;
        } catch (Exception e) {
            log.error(null, "deleteUser error: %s.", sql);
            log.exception(null, e);
        } finally {
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }
            if(ps3!=null){
                try{
                    ps3.close();
                }catch (Exception ignore){

                }
            }
            freeConnection(conn);
        }
        return 0;
    }

    /**
     * Removes one user's links and users row under admin preconditions and commits. Unlike
     * deleteUser2 it applies no AdminDeletable check and leaves any user_ids row in place.
     */
    @Override
    public int deleteUser(String login) throws Exception {
        if (!preconditions("Deleting user " + login, true)) {
            return 0;
        }
        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            conn = getConnection();
            if (conn == null) {
               return 0;
            }
            sql = "delete from " + USERROLESTABLE + " where user_name = ? ";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, login);
            ps.executeUpdate();
            sql = "delete from " + USERSTABLE + " where user_name = ?";
            ps2 = conn.getPreparedStatement(sql);
            ps2.setString(1, login);
            ps2.executeUpdate();
            conn.commit();
            log.note("U", Log.addCode(LogMessages.USER_MANAGE_USER_DELETED, "User %s is deleted."), login);
            return 1;
        } catch (Exception e) {
            log.error(null, "deleteUser error: %s.", sql);
            log.exception(null, e);
        } finally {
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }
        freeConnection(conn);
        }

        return 0;
    }

   /**
    * Deactivation is the shared update with flag 0.
    */
   @Override
   public int deactiveUsers(String[] logins, boolean checkPreconditions) throws Exception {
      return changeActivityOfUsers(logins, checkPreconditions, 0);
   }

   /**
    * Activation is the shared update with flag 1.
    */
   @Override
   public int activeUsers(String[] logins, boolean checkPreconditions) throws Exception {
      return changeActivityOfUsers(logins, checkPreconditions, 1);
   }

    /**
     * Sets user_active to setActivityFlag for each login and commits once. With checks on: admin
     * preconditions, a non-empty list, and under the HTTP context check the caller must hold
     * adminRoleName() and no target may be an admin account. Returns 1 on success, 2 when an admin
     * account is targeted, 0 on refusal or a logged error.
     */
    public int changeActivityOfUsers(String[] logins, boolean checkPreconditions, int setActivityFlag) throws Exception {
        if (checkPreconditions) {
            String what = setActivityFlag == 0 ? "Deactivating" : "Activating users " + Arrays.toString(logins);
            if (!preconditions(what, true) || logins.length < 1) {
                return 0;
            }

            HttpContextBridge.Context context = HttpContextBridge.getContext();
            if (cfg.usage.needsHTTPContextCheck()) {
                String remoteUser = context.getRemoteUser();
                // Checked directly against the context here in addition to preconditions; a
                // missing role logs a warning and returns 0.
                if (!context.isUserInRole(adminRoleName())) {
                    log.warning(null, "User %s is not %s. %s cancelled.", remoteUser, adminRoleName(), setActivityFlag == 0 ? "Deactivation" : "Activation");
                    return 0;
                }
                for (String login : logins) {
                    // isAdminAccount borrows its own connection per login before the update
                    // connection is taken, and a RealmValidatorException from it propagates to the
                    // caller.
                    if (isAdminAccount(login)) {
                        log.warning(null, "User %s tried to %s '%s' user which is not permitted. %s cancelled.", remoteUser, setActivityFlag == 0 ? "deactive" : "active", login, setActivityFlag == 0 ? "Deactivation" : "Activation");
                        return 2;
                    }
                }
            }
        }

        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            if (conn == null) {
               return 0;
            }

            // The flag is written into the SQL text, so one statement serves every login and only
            // the login is bound; callers pass 0 or 1.
            sql = "update " + USERSTABLE + " set user_active = " + setActivityFlag + " where user_name = ?";
            ps = conn.getPreparedStatement(sql);

            for (int i = 0; i < logins.length; i++) {
                ps.setString(1, logins[i]);
                ps.executeUpdate();
            }
            conn.commit();
            for (int i = 0; i < logins.length; i++) {
                log.note(null, "User %s has been %s.", logins[i], setActivityFlag == 0 ? "deactivated" : "activated");
                log.note("U", Log.addCode((setActivityFlag == 0 ? LogMessages.USER_MANAGE_USER_DEACTIVATED : LogMessages.USER_MANAGE_USER_ACTIVATED), "User %s is %s."), logins[i], setActivityFlag == 0 ? "deactivated" : "activated");

            }
            return 1;
        } catch (Exception e) {
            log.error(null, "changeActivityOfUsers error. SQL: \"%s\".", sql);
            log.exception(null, e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    // Unlike most cleanup in this class, a failed close is logged here.
                    log.exception(null, e);
                }
            }
            freeConnection(conn);
        }
        return 0;
    }

    /**
     * Makes sure the users, user_roles, roles and user_api_tokens tables exist and, when this
     * instance is the active user management, that default data is present. It runs the schema
     * update unless on a read-only standby, then chooses an action from which tables exist. SQL
     * and DB errors are logged, not thrown.
     */
    private void checkTables() {
        String sql;
        Boolean isAdmin = false;
        DBConnection conn = null;
        PreparedStatement psRolesCount = null;
        ResultSet rsRolesCount = null;
        ResultSet rsRolesCountOperator = null;
        ResultSet rsRolesCountAtc = null;
        PreparedStatement psRolesDelete=null;
        PreparedStatement psRolesInsert=null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement ps2 = null;
        ResultSet rs2 = null;
        PreparedStatement ps3 = null;
        PreparedStatement ps4 = null;
        PreparedStatement ps5 = null;
		PreparedStatement ps6 = null;
        ResultSet rs3 = null;
		PreparedStatement ps7 = null;

        try {
            conn = getConnection();
            // Without a live connection nothing can be checked; the finally block still returns
            // the connection to the pool.
            if (!conn.connected()) {
                log.error(null, "It is not possible to connect to DATABASE");
                return;
            }
            String updateLog = "";
            // On a read-only standby RealmUsers.updateSchema is skipped and only the skip notice
            // is logged.
            if(HAStatus.isReadOnlyStandby()) {
                updateLog = "Readonly Standby mode, skipping user schema update.";
            } else {
                updateLog = RealmUsers.updateSchema(conn);
            }
            log.note(null, updateLog);


            // Without the users table any surviving role tables are dumped to the log as XML and
            // dropped before RealmUsers.create rebuilds the set: only roles present drops roles,
            // only user_roles present drops user_roles, both present drops both plus
            // user_api_tokens. Every path ends with fillIfDefaultDBValsNeeded.
            if (!conn.tableExist(USERSTABLE)) {
                if (!conn.tableExist(USERROLESTABLE)) {
                    if (!conn.tableExist(ROLESTABLE)) {
                        log.note(null, "%s, %s and %s not found, creating tables with default values", USERSTABLE, USERROLESTABLE, ROLESTABLE);
                        log.note(null, RealmUsers.create(conn));
                        fillIfDefaultDBValsNeeded(conn);
                    } else {
                        log.note(null, "%s and %s not found and %s found, %s will be dropped", USERSTABLE, USERROLESTABLE, ROLESTABLE, ROLESTABLE);
                        // The table content is logged before the drop so the removed rows remain
                        // visible in the log.
                        log.note(null, "Content of table %s:\n%s", ROLESTABLE, new ToXMLStringDecorator(RealmUsers.getTable2Cols(conn, ROLESTABLE, "role_name", "role_type")));
                        conn.executeUpdate("drop table " + ROLESTABLE);
                        conn.commit();
                        log.note(null, RealmUsers.create(conn));
                        fillIfDefaultDBValsNeeded(conn);
                    }
                } else {
                    if (!conn.tableExist(ROLESTABLE)) {
                        log.note(null, "%s and %s not found and %s found, %s will be dropped", ROLESTABLE, USERSTABLE, USERROLESTABLE, USERROLESTABLE);
                        log.note(null, "Content of table %s:\n%s", USERROLESTABLE, new ToXMLStringDecorator(RealmUsers.getTable2Cols(conn, USERROLESTABLE, "user_name", "role_name")));
                        conn.executeUpdate("drop table " + USERROLESTABLE);
                        conn.commit();
						log.note(null, RealmUsers.create(conn));
                        fillIfDefaultDBValsNeeded(conn);
                    } else {
                        log.note(null, "%s not found and %s and %s found, %s and %s will be dropped", USERSTABLE, ROLESTABLE, USERROLESTABLE, ROLESTABLE, USERROLESTABLE);
                        log.note(null, "Content of table %s:\n%s", ROLESTABLE, new ToXMLStringDecorator(RealmUsers.getTable2Cols(conn, ROLESTABLE, "role_name", "role_type")));
                        conn.executeUpdate("drop table " + ROLESTABLE);
                        conn.commit();
                        log.note(null, "Content of table %s:\n%s", USERROLESTABLE, new ToXMLStringDecorator(RealmUsers.getTable2Cols(conn, USERROLESTABLE, "user_name", "role_name")));
                        conn.executeUpdate("drop table " + USERROLESTABLE);
                        conn.commit();
                        log.note(null, "Content of table %s:\n%s", USER_API_TOKENS, new ToXMLStringDecorator(RealmUsers.getTable2Cols(conn, USER_API_TOKENS, "user_name", "user_token")));
                        conn.executeUpdate("drop table " + USER_API_TOKENS);
                        conn.commit();
                        log.note(null, RealmUsers.create(conn));
                        fillIfDefaultDBValsNeeded(conn);
                    }
                }
            } else {
                // With the users table present, missing tables are created through
                // RealmUsers.create, and default rows for newly created role tables are imported
                // from the init path only when cfg.getIfActive is true.
                if (!conn.tableExist(USER_API_TOKENS)) {
                    log.note(null, "%s not found and %s found", USER_API_TOKENS, USERSTABLE);
                    log.note(null, RealmUsers.create(conn));
                }
                if (!conn.tableExist(USERROLESTABLE)) {
                    if (!conn.tableExist(ROLESTABLE)) {
                        log.note(null, "%s and %s not found and %s found", ROLESTABLE, USERROLESTABLE, USERSTABLE);
                        log.note(null, RealmUsers.create(conn));
                        if (cfg.getIfActive()) {
                            log.note(null, "import default values to %s and %s", ROLESTABLE, USERROLESTABLE);
                            RealmUsers.importTable(conn, "../cfg/database/init/admin", USERROLESTABLE, "user_name", "role_name", null);
                            RealmUsers.importTable(conn, "../cfg/database/init/admin", ROLESTABLE, "role_name", "role_type", null);
                        }
                    } else {
                        log.note(null, "%s not found and %s and %s found", USERROLESTABLE, ROLESTABLE, USERSTABLE);
                        log.note(null, RealmUsers.create(conn));
                        if (cfg.getIfActive()) {
                            log.note(null, "import default values to %s", USERROLESTABLE);
                            RealmUsers.importTable(conn, "../cfg/database/init/admin", USERROLESTABLE, "user_name", "role_name", null);
                        }
                    }
                } else {
                    if (!conn.tableExist(ROLESTABLE)) {
                        log.note(null, "%s not found and %s and %s found", ROLESTABLE, USERSTABLE, USERROLESTABLE);
                        log.note(null, RealmUsers.create(conn));
                        if (cfg.getIfActive()) {
                            log.note(null, "import default values to %s", ROLESTABLE);
                            RealmUsers.importTable(conn, "../cfg/database/init/admin", ROLESTABLE, "role_name", "role_type", null);
                        }
                    }
                    // Repair of the default roles admin, operator and atc: each must count exactly
                    // once with type "default"; otherwise any row of that name is deleted and
                    // re-inserted as "default", with a commit per role. Example: admin stored as
                    // 'user_role' counts 0, so it is replaced by admin with type "default".
                    if (cfg.getIfActive()) {
                        Boolean isRoleAdmin = false;
                        Boolean isRoleOperator = false;
                        Boolean isRoleAtc=false;

                        // The delete, insert and count statements are prepared once and re-bound
                        // for each of the three roles.
                        sql = "delete from "+ROLESTABLE+" where role_name = ?";
                        psRolesDelete = conn.getPreparedStatement(sql);

                        sql = "insert into "+ROLESTABLE+" (role_name, role_type) values (?,?)";
                        psRolesInsert = conn.getPreparedStatement(sql);

                        sql = "select count(role_name) from "+ROLESTABLE+" where role_type=? and role_name=?";
                        psRolesCount = conn.getPreparedStatement(sql);
                        psRolesCount.setString(1, "default");
                        psRolesCount.setString(2, "admin");

                        rsRolesCount = psRolesCount.executeQuery();
                        if(rsRolesCount.next()){
                            int count=rsRolesCount.getInt(1);
                            if(count==1){
                                isRoleAdmin=true;
                            }
                            else{
                                psRolesDelete.setString(1,"admin");
                                psRolesDelete.executeUpdate();
                                psRolesInsert.setString(1,"admin");
                                psRolesInsert.setString(2,"default");
                                psRolesInsert.executeUpdate();
                                conn.commit();
                            }
                        }

                        psRolesCount.setString(1, "default");
                        psRolesCount.setString(2, "operator");
                        rsRolesCountOperator=psRolesCount.executeQuery();
                        if(rsRolesCountOperator.next()){
                            int count=rsRolesCountOperator.getInt(1);
                            if(count==1){
                                isRoleOperator=true;
                            }
                            else{
                                psRolesDelete.setString(1,"operator");
                                psRolesDelete.executeUpdate();
                                psRolesInsert.setString(1,"operator");
                                psRolesInsert.setString(2,"default");
                                psRolesInsert.executeUpdate();
                                conn.commit();
                            }
                        }

                        psRolesCount.setString(1, "default");
                        psRolesCount.setString(2, "atc");
                        rsRolesCountAtc=psRolesCount.executeQuery();
                        if(rsRolesCountAtc.next()){
                            int count=rsRolesCountAtc.getInt(1);
                            if(count==1){
                                isRoleAtc=true;
                            }
                            else{
                                psRolesDelete.setString(1,"atc");
                                psRolesDelete.executeUpdate();
                                psRolesInsert.setString(1,"atc");
                                psRolesInsert.setString(2,"default");
                                psRolesInsert.executeUpdate();
                                conn.commit();
                            }
                        }



                        // Only when all three roles were already correct is the found message
                        // logged; repaired roles are silent.
                        if (isRoleAdmin && isRoleOperator && isRoleAtc) {
                            log.note(null, "Init: Default roles found.");
                        }


                        // Counts only links whose login also exists in users, so a stray link to a
                        // deleted user does not count as an admin holder; the role name here is
                        // the literal "admin", not adminRoleName.
                        sql = "select count(" + USERROLESTABLE + ".user_name) from " + USERSTABLE + ", " + USERROLESTABLE + " where " + USERSTABLE + ".user_name=" + USERROLESTABLE + ".user_name and " + USERROLESTABLE + ".role_name=?";
                        ps = conn.getPreparedStatement(sql);
                        ps.setString(1, "admin");
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            int count = rs.getInt(1);
                            if (count > 0) {
                                isAdmin = true;
                            }
                        }

                        // When no existing user holds the admin role, an existing login named
                        // admin first gets the admin link; the code then inserts an admin user
                        // with a digested built-in password and its admin link, and commits.
                        if (!isAdmin) {
                            sql = "select count(user_name) from " + USERSTABLE + " where user_name= ?";
                            ps2 = conn.getPreparedStatement(sql);
                            ps2.setString(1, "admin");
                            rs2 = ps2.executeQuery();
                            if (rs2.next()) {
                                int count2 = rs2.getInt(1);
                                if (count2 > 0) {
                                    log.note(null, "No user with admin role found, admin role will be added for user admin!");
                                    sql = "insert into "+USERROLESTABLE+" values (?, ?)";
                                    ps3 = conn.getPreparedStatement(sql);
                                    ps3.setString(1, "admin");
                                    ps3.setString(2, "admin");
                                    ps3.executeUpdate();
                                    conn.commit();
                                }
                            }
                            log.note(null, "No user with admin role found, user admin added!");
                            String adminMD5 = UserManagement.digest("admin", "MD5");

                            sql = "insert into "+USERSTABLE+" (user_name, user_pass) values (?,?)";
                            ps4 = conn.getPreparedStatement(sql);
                            ps4.setString(1, "admin");
                            ps4.setString(2, adminMD5);
                            ps4.executeUpdate();

                            sql = "insert into "+USERROLESTABLE+" values (?, ?)";
                            ps5 = conn.getPreparedStatement(sql);
                            ps5.setString(1, "admin");
                            ps5.setString(2, "admin");
                            ps5.executeUpdate();
                            conn.commit();

                            // The id row for admin is added only when user_ids exists and has no
                            // admin row yet.
                            if(conn.tableExist(USERIDS)){
                                sql= "select count(user_name) from "+USERIDS+" where user_name = ?";
                                ps6=conn.getPreparedStatement(sql);
                                ps6.setString(1,"admin");
                                rs3=ps6.executeQuery();
                                if(rs3.next()){
                                    int count=rs3.getInt(1);
                                    if(count==0){
                                        sql = "insert into "+USERIDS+"(user_name) values (?)";
                                        ps7=conn.getPreparedStatement(sql);
                                        ps7.setString(1,"admin");
                                        ps7.executeUpdate();
                                        conn.commit();
                                    }
                                }
                            }
                        } else {
                            log.note(null, "Init: User with admin role found, nothing to be done!");
                        }
                    } else {
                        // When this instance is not the active user management no default checks
                        // run, and that is logged at level l(0).
                        log.note("l(0)", "%s not set as maina active User Management, so no default user checks were made.", this.getClass().getSimpleName());
                    }
                }
            }
        } catch (SQLException e) {
            log.error(null, "Error during setting users tables %s", e.toString());
            log.exception(null, e);
        } catch (DBException e) {
            log.error(null, "Error during setting users tables %s", e.toString());
            log.exception(null, e);
        } finally {
            if(rsRolesCount!=null){
                try{
                    rsRolesCount.close();
                } catch(Exception ignore){}
            }
            if(rsRolesCountOperator!=null){
                try{
                    rsRolesCountOperator.close();
                }catch(Exception ignore){}
            }
            if(rsRolesCountAtc!=null){
                try{
                    rsRolesCountAtc.close();
                }catch (Exception ignore){}
            }
            if(psRolesCount!=null){
                try{
                    psRolesCount.close();
                }catch (Exception ignore){}
            }
            if(psRolesDelete!=null){
                try{
                    psRolesDelete.close();
                }catch(Exception ignore){}
            }

            if(psRolesInsert!=null){
                try{
                    psRolesInsert.close();
                }catch(Exception ignore){}
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (rs2 != null) {
                try {
                    rs2.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try { ps2.close();
                } catch (Exception ignore) {
                }
            }
            if (ps3 != null) {
                try {
                    ps3.close();
                } catch (Exception ignore) {
                }
            }
            if (ps4 != null) {
                try {
                    ps4.close();
                } catch (Exception ignore) {
                }
            }
            if (ps5 != null) {
                try {
                    ps5.close();
                } catch (Exception ignore) {
                }
            }
			if (ps6 != null) {
                try {
                    ps6.close();
                } catch (Exception ignore) {
                }
            }
            if (rs3 != null) {
                try {
                    rs3.close();
                } catch (Exception ignore) {
                }
            }
			if (ps7 != null) {
                try {
                    ps7.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }

    }

    /**
     * Seeds the newly created tables through RealmUsers.ymport from the init path with MD5
     * digests, but only when cfg.getIfActive is true; otherwise it just logs that the tables stay
     * empty. Exceptions reach the handlers of checkTables.
     */
    private void fillIfDefaultDBValsNeeded(DBConnection conn) throws SQLException, DBException {
       if (cfg.getIfActive()) {
          log.note(null, "%s set as main active user management. Invoking default DB vals insert procedure.",
                  this.getClass().getSimpleName());
          RealmUsers.ymport(conn, "../cfg/database/init/admin", "MD5");
       } else {
          log.note(null, "%s was not set as active User Management. Tables should be created, but they wont be filled", this.getClass().getSimpleName());
      }
    }

    /**
     * Falls back to "admin" when no name is configured; userIsAdmin, isAdminAccount and
     * changeActivityOfUsers all compare against this value.
     */
    @Override
    public String adminRoleName() {
        return cfg.adminRoleName == null ? "admin" : cfg.adminRoleName;
    }

    @Override
    public boolean acceptsEmptyPassword() {
        // User Managament must not accept login without password (anonymous login)
        return false;
    }

    /**
     * A null context means no logged user, which counts as non-admin.
     */
    private boolean userIsAdmin(HttpContextBridge.Context context) {
        // logged user has the admin role - ok
        if (context != null && context.isUserInRole(adminRoleName()))
            return true;

        // user not logged in OR logged user does not have the admin role
        return false;
    }

    /**
     * Case-sensitive match on the literal login "admin"; a null entry does not match because the
     * literal is the receiver of equals.
     */
    private static boolean containsAdmin(String[] logins) {
       for (String login : logins) {
          if("admin".equals(login)) {
            return true;
          }
       }
       return false;
    }

    // return true if all preconditions are met
    // else return false
    private boolean preconditions(String what, boolean checkAdmin) {
        // Order matters: a read-only standby throws before anything else, a disabled database only
        // marks failure so the request is still logged, internal usage logs and skips the admin
        // check, and HTTP usage logs the remote user when a context exists and, if checkAdmin,
        // requires the admin role.
        final boolean[] passed = {true};
        if(HAStatus.isReadOnlyStandby()) {
            throw new IllegalStateException(STANDBY_SERVER_ERROR);
        }
        if(!DBPoolConnection.isDBEnabled()) {

            passed[0] = false;
        }

        if (!cfg.usage.needsHTTPContextCheck()) {
            log.note(null, "%s prompted internally.", what);
        } else {
            HttpContextBridge.Context context = HttpContextBridge.getContext();

            if (context != null) {
                log.note(null, "%s prompted by %s.", what, context.getRemoteUser());
            }

            if (checkAdmin) {
                if (!userIsAdmin(context)) {
                    passed[0] = false;
                }
            }
        }
        return passed[0];
    }

    /**
     * Returns null without a configured realm validator or when building it fails, the failure
     * being logged; this instance is passed to the configured factory.
     */
    @Override
    public IRealmLockoutValidator getRealmValidator() {
        if (cfg == null || cfg.realmValidator == null) {
            return null;
        }
        try {
            return cfg.realmValidator.getRealmValidator(this);
        } catch (RealmValidatorException e) {
            log.error(null, StringUtils.trimException(e));
            log.exception(null, e);
            return null;
        }
    }

    /**
     * Asks the configured factory for an instance on every call; null, from no configuration or a
     * logged PasswordValidatorException, means every caller skips validation and account
     * decoration.
     */
    private PasswordValidatorFactory getPasswordValidator() {
        if (cfg == null || cfg.passwordValidator == null) {
            return null;
        }
        try {
            return cfg.passwordValidator.getInstance();
        } catch (PasswordValidatorException e) {
            log.error(null, StringUtils.trimException(e));
            log.exception(null, e);
            return null;
        }
    }

    /**
     * Without a validator, or when it fails, a password is reported as not expired.
     */
    @Override
    public boolean isUserPasswordExpired(String userName) {
        PasswordValidatorFactory validator = getPasswordValidator();
        try {
            return (validator == null) ? false : validator.isAccountPasswordExpirated(userName);
        } catch (PasswordValidatorException e) {
            log.exception(null, e);
            return false;
        }
    }
    /**
     * Every borrow uses the tag "UserManagement" and freeConnection releases with the same tag, so
     * the two must stay paired in each finally block.
     */
    private static DBConnection getConnection() throws DBException{
        return DBPoolConnection.get("UserManagement");
    }

    private static void freeConnection(DBConnection conn){
        DBPoolConnection.release(conn,"UserManagement");
    }

    /**
     * Checks activity through getUserImp, which retries after checkTables, with no preconditions
     * or context check; a null or empty login is inactive.
     */
    @Override
    public boolean isUserActive(String login){
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(login)){
            User user= getUserImp(login);
            if(user!=null && user.isActivated){
                return true;
            }
            else{
                return false;
            }
        }
        return false;
    }

    /**
     * Only an explicit Boolean false in the configuration disables multiple logins; a missing
     * configuration or unset value allows them.
     */
    @Override
    public boolean acceptsMultipleUserLogin() {
        if(cfg!=null && cfg.acceptsMultipleUserLogin!=null && cfg.acceptsMultipleUserLogin==false){
            return false;
        }
        return true;
    }

    /**
     * Throws for a null name, then reads the user's roles through a left join on users, so an
     * unknown user yields no rows and a user without roles yields one null role; both give false.
     * Any failure is wrapped in RealmValidatorException. Table names are written directly in this
     * query.
     */
    @Override
    public boolean isAdminAccount(String userName) throws RealmValidatorException {
        log.note("l(1)", "%s started", IS_ADMIN_ACCOUNT_PREFIX_MSG);
        if (userName == null) {
            throw new RealmValidatorException("Invalid user name!");
        }
        DBConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select rolesi.role_name as role_name from users usersi left outer join user_roles rolesi on (usersi.user_name = rolesi.user_name) where usersi.user_name=?";
            conn = getConnection();
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, userName);
            rs = ps.executeQuery();

            String adminRole = adminRoleName();
            while (rs.next()) {
                String role = rs.getString("role_name");
                log.note("l(2)", "%s One of user %s roles is '%s'", IS_ADMIN_ACCOUNT_PREFIX_MSG, userName, role);
                // Compared against adminRoleName(), so a configured admin role name changes which
                // accounts count as admin.
                if (role != null && role.equals(adminRole)) {
                    log.note("l(2)", "%s %s user have role %s", IS_ADMIN_ACCOUNT_PREFIX_MSG, userName, adminRole);
                    log.note("l(1)", "%s finished - %s is %s", IS_ADMIN_ACCOUNT_PREFIX_MSG, userName, adminRole);
                    return true;
                }
            }
            log.note("l(2)", "%s %s doesn't have a role '%s'", IS_ADMIN_ACCOUNT_PREFIX_MSG, userName, adminRole);
            log.note("l(1)", "%s finished - %s is not %s", IS_ADMIN_ACCOUNT_PREFIX_MSG, userName, adminRole);
            return false;

        } catch (Exception e) {
            throw new RealmValidatorException(e);
        } finally {
            if (conn != null) {
                try {
                    // The query ran on a borrowed connection; rolling back ends its transaction
                    // before the connection returns to the pool, and a rollback error is only
                    // logged.
                    conn.rollback();
                } catch (DBException e) {
                    log.exception(null, e);
                }
            }
            DBConnection.closeQuietly(rs, ps);
            freeConnection(conn);
        }
    }

    /**
     * Lists the names and creation times of a user's API tokens, oldest first; the token values
     * themselves are not read. Under the HTTP context check a caller without a remote user, or a
     * non-admin asking for someone else, gets an empty array. Database errors are rethrown as
     * IllegalStateException.
     */
    @Override
    public UserApiToken[] getUserApiTokens(String userName) throws Exception {
        if (!preconditions("Get User Api Tokens", false)) {
            return new UserApiToken[0];
        }
        if (cfg.usage.needsHTTPContextCheck()) {
            HttpContextBridge.Context context = HttpContextBridge.getContext();
            if (context == null || org.apache.commons.lang3.StringUtils.isEmpty(context.getRemoteUser())) {
               return new UserApiToken[0];
            } else if (!userIsAdmin(context) && !userName.equals(context.getRemoteUser())){
               return new UserApiToken[0];
            }
        }
        List<UserApiToken> tokens = new ArrayList<>();

        DBConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = null;
        try {
            conn = getConnection();
            sql = "select user_token_name, user_token_created from " + USER_API_TOKENS + " where user_name=? order by user_token_created";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, userName);
            rs = ps.executeQuery();
            while (rs.next()) {
                UserApiToken uat = new UserApiToken();
                uat.name = rs.getString("user_token_name");
                // Creation time is stored as a SQL timestamp and returned as epoch milliseconds.
                uat.createdTime = rs.getTimestamp("user_token_created").getTime();
                tokens.add(uat);
            }
        } catch (Exception e) {
            log.error(null, "getUserApiTokens error: %s.", sql);
            log.exception(null, e);
            throw new IllegalStateException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return tokens.toArray(new UserApiToken[tokens.size()]);
    }

    /**
     * Creates a token for userName and returns it; this is the only method returning a token
     * value, since listing reads just names and times. An empty name throws a translated
     * IllegalStateException before the access check; a refused caller gets null, a database error
     * an IllegalStateException.
     */
    @Override
    public String generateUserApiToken(String userName, String tokenName) throws Exception {
        if (!preconditions("Generate User Api Token", false)) {
            return null;
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(tokenName)) {
            throw new IllegalStateException(I18n.tr("API Token Name is not specified!"));
        }
        if (cfg.usage.needsHTTPContextCheck()) {
            HttpContextBridge.Context context = HttpContextBridge.getContext();
            if (context == null || org.apache.commons.lang3.StringUtils.isEmpty(context.getRemoteUser())) {
                return null;
            } else if (!userIsAdmin(context) && !userName.equals(context.getRemoteUser())) {
                return null;
            }
        }
        // The token is a random UUID string, 36 characters of hex digits and dashes.
        UUID uuid = UUID.randomUUID();
        final String guid = uuid.toString();
        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            sql = "insert into " + USER_API_TOKENS + " (user_token, user_token_name, user_token_created, user_name) values (?, ?, ?, ?)";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, guid);
            ps.setString(2, tokenName);
            // Created time is the current system time, which getUserApiTokens later orders by.
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            ps.setString(4, userName);
            ps.executeUpdate();
            conn.commit();
            return guid;
        } catch (Exception e) {
            log.error(null, "generateUserApiToken error: %s.", sql);
            log.exception(null, e);
            throw new IllegalStateException(e);
        } finally {
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
    }

    /**
     * Deletes a user's tokens by name. A null or empty list, or a caller refused by the access
     * check, returns silently; empty names in the list are skipped. All deletes share one commit
     * and errors are rethrown as IllegalStateException.
     */
    @Override
    public void deleteUserApiTokens(String userName, String[] tokenNames) throws Exception{
        if (!preconditions("Delete User Api Token", false)) {
            return;
        }
        if (tokenNames == null || tokenNames.length == 0) {
            return;
        }
        if (cfg.usage.needsHTTPContextCheck()) {
            HttpContextBridge.Context context = HttpContextBridge.getContext();
            if (context == null || org.apache.commons.lang3.StringUtils.isEmpty(context.getRemoteUser())) {
                return;
            } else if (!userIsAdmin(context) && !userName.equals(context.getRemoteUser())) {
                return;
            }
        }
        String sql = null;
        DBConnection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            // Matching by user and name removes every token of that user sharing the name.
            sql = "delete from " + USER_API_TOKENS + " where user_name=? and user_token_name=? ";
            ps = conn.getPreparedStatement(sql);
            for (String tokenName: tokenNames) {
               if (org.apache.commons.lang3.StringUtils.isEmpty(tokenName)) {
                  continue;
               }
               ps.setString(1, userName);
               ps.setString(2, tokenName);
               ps.executeUpdate();
            }
            conn.commit();
        } catch (Exception e) {
            log.error(null, "deleteUserApiToken error: %s.", sql);
            log.exception(null, e);
            throw new IllegalStateException(e);
        } finally {
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
    }

    /**
     * Resolves a token to its owner's login with no preconditions or context check. An empty
     * token, no match or a logged database error all return null; with several matching rows the
     * first one read wins.
     */
    @Override
    public String getUserNameByUserApiToken(String userApiToken) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(userApiToken)) {
            return null;
        }
        DBConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = null;
        try {
            conn = getConnection();
            sql = "select user_name from " + USER_API_TOKENS + " where user_token=?";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, userApiToken);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString("user_name");
        } catch (Exception e) {
            log.error(null, "getUserName error: %s.", sql);
            log.exception(null, e);
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
    }

	/**
	 * The argument must be a UserManagementDBConfig.Usage or the cast throws ClassCastException;
	 * the new usage applies to every later context check.
	 */
	@Override
    public void setUsageType(Object o) {
        UserManagementDBConfig.Usage usage = (UserManagementDBConfig.Usage) o;
        cfg.usage = usage;
    }

    /**
     * Users method is called during synchronization to actual server.
     * @return Users array identical to getUsers3
     * @throws Exception if on a read-only standby server or the database is disabled.
     */
    @Override
    public User[] getUsersForSynchronization() throws Exception {
        // Both checks log and throw instead of returning empty, and no HTTP context or admin check
        // follows; getUsersImpl3 still passes the non-admin preconditions inside
        // getAllUsersWithData.
        if(HAStatus.isReadOnlyStandby()) {
            log.error("l(0)",STANDBY_SERVER_ERROR);
            throw new IllegalStateException(STANDBY_SERVER_ERROR);
        }
        if(!DBPoolConnection.isDBEnabled()){
            log.error("l(0)",NO_DB_CONNECTION_ERROR);
            throw new IllegalStateException(NO_DB_CONNECTION_ERROR);
        }
        return getPasswordValidatorAccountData(getUsersImpl3());
    }

    /**
     * Roles method is called during synchronization to actual server.
     * @return Roles array identical to getRoles
     * @throws Exception if on a read-only standby server or the database is disabled.
     */
    @Override
    public String[] getRolesForSynchronization() throws Exception {
        // Same standby and database checks as getUsersForSynchronization, followed by the sizing
        // and reading logic of getRoles.
        if(HAStatus.isReadOnlyStandby()) {
            log.error("l(0)",STANDBY_SERVER_ERROR);
            throw new IllegalStateException(STANDBY_SERVER_ERROR);
        }
        if(!DBPoolConnection.isDBEnabled()){
            log.error("l(0)",NO_DB_CONNECTION_ERROR);
            throw new IllegalStateException(NO_DB_CONNECTION_ERROR);
        }
        String sql = null;
        String[] roles = null;
        DBConnection conn = null;
        ResultSet rs = null;
        ResultSet rx = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            conn = getConnection();
            sql = " SELECT count(role_name) FROM " + ROLESTABLE;
            ps = conn.getPreparedStatement(sql);
            rx = ps.executeQuery();
            // 256 slots are used only when the count query returns no row; unused slots stay null.
            int tableSize = MAXNUMBEROFROLES;
            while (rx.next()) {
                tableSize = rx.getInt(1);
            }
            roles = new String[tableSize];
            sql = "SELECT role_name FROM " + ROLESTABLE + " order by role_name";
            ps2 = conn.getPreparedStatement(sql);
            rs = ps2.executeQuery();

            int index = 0;
            while (rs.next()) {
                roles[index++] = rs.getString("role_name");
            }
        } catch (Exception e) {
            log.error(null, "getRoles error: %s.", e.getMessage());
            log.error("l(3)", "sql: %s", sql);
            log.exception(null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (rx != null) {
                try {
                    rx.close();
                } catch (Exception ignore) {
                }
            }
            // closing statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignore) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (Exception ignore) {
                }
            }
            freeConnection(conn);
        }
        return roles;
    }
}
