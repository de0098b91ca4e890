package com.caltenia.util.login;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBConnectionConfig;
import com.caltenia.database.DBException;
import com.caltenia.database.DBPoolConnection;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.bind.DatatypeConverter;

/**
 * Program for manipulating with users table from command line
 * 
 */
public final class RealmUsers
{
    private RealmUsers()
    {
    }

    /**
     * Hashes the UTF-8 bytes of pass and returns lowercase hex, for example 32 characters for MD5
     * or 64 for SHA-256; an algorithm name that MessageDigest does not know gives null.
     */
    public static String digest(String pass, String algo)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algo);
            md.update(StandardCharsets.UTF_8.encode(pass));
            return javax.xml.bind.DatatypeConverter.printHexBinary(md.digest()).toLowerCase();
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return null;

    }

    /**
     * Prints the accepted flags; main calls it when fewer than two arguments are given.
     */
    public static void usage()
    {
        System.out.println("java RealmUsers [option]");
        System.out.println("                -dbconfig <path to DB.xml>");
        System.out.println("                -export < file>\t\t- to file.users+file.user_roles");
        System.out.println("                -import < file>\t\t- from file.users+file.user_roles");
        System.out.println("                -delete\t\t\t\t- delete of tables users+roles+user_roles");
        System.out.println("                -digest <digest algo>");
        System.out.println("ex:             -dbconfig ../cfg/database/DB.xml -import atis -digest MD5");
    }

    /**
     * Performs no database work and only returns a notice pointing to -delete.
     */
    public static String drop(DBConnection conn) throws SQLException
    {
        StringBuilder output = new StringBuilder();
        output.append("-drop is no more supported option, use -delete instead" + '\n');
        return output.toString();
    }

    /**
     * Empties each of the four tables that exists while keeping the tables themselves, and returns
     * a log of what was done; failures are written into that log instead of being thrown.
     */
    public static String delete(DBConnection conn) throws SQLException
    {
        StringBuilder output = new StringBuilder();
        try
        {
            if (conn.tableExist(USER_API_TOKENS))
            {
                output.append("delete from ").append(USER_API_TOKENS).append('\n');
                conn.executeUpdate("delete from " + USER_API_TOKENS);
                // Each table is committed on its own, so deletions that already happened stay in
                // place if a later table fails.
                conn.commit();
            }
            if (conn.tableExist(USERSTABLE))
            {
                output.append("delete from ").append(USERSTABLE).append('\n');
                conn.executeUpdate("delete from " + USERSTABLE);
                conn.commit();
            }
            if (conn.tableExist(ROLESTABLE))
            {
                output.append("delete from ").append(ROLESTABLE).append('\n');
                conn.executeUpdate("delete from " + ROLESTABLE);
                conn.commit();
            }
            if (conn.tableExist(USERROLESTABLE))
            {
                output.append("delete from ").append(USERROLESTABLE).append('\n');
                conn.executeUpdate("delete from " + USERROLESTABLE);
                conn.commit();
            }
        }
        catch (Exception e)
        {
            // Any exception ends the remaining deletions; the stack trace is added to the returned
            // text.
            output.append("RealmUsers:delete failure\n");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            output.append(sw.toString());
        }
        return output.toString();
    }

    /**
     * Creates each of the four tables that does not exist yet and returns a log of the tables it
     * created; existing tables are left untouched.
     */
    public static String create(DBConnection conn) throws SQLException, DBException
    {
        StringBuilder output = new StringBuilder();
        try
        {
            if (!conn.tableExist(USERSTABLE))
            {
                output.append("create table ").append(USERSTABLE).append('\n');
                // The type of user_active comes from the bridge's Oracle NUMBER translation, so
                // the statement fits the connected database.
                conn.executeUpdate("create table " + USERSTABLE + " ("
                        + "\tuser_name         varchar(64) not null primary key,"
                        + "\tuser_pass         varchar(64) not null,"
                        + "\tuser_realname     varchar(64),"
                        + "\tuser_email        varchar(64),"
                        + "\tuser_smsnumber    varchar(20),"
                        + "\tuser_lineid       varchar(40),"
                        + " user_active " + conn.dbsqlBridge.translateDataTypeFromOracle("NUMBER") + "(1) default 1 not null"
                        + " )");
                conn.commit();
            }
            if (!conn.tableExist(ROLESTABLE))
            {
                output.append("create table ").append(ROLESTABLE).append('\n');
                conn.executeUpdate(
                        "create table " + ROLESTABLE + " ("
                        + "   role_name         varchar(64) not null primary key,"
                        + "   role_type         varchar(64) not null"
                        + ")");
                conn.commit();
            }
            if (!conn.tableExist(USERROLESTABLE))
            {
                output.append("create table ").append(USERROLESTABLE).append('\n');
                conn.executeUpdate(
                        "create table " + USERROLESTABLE + " ("
                        + "\tuser_name         varchar(64) not null,"
                        + "\trole_name         varchar(64) not null,"
                        + "\tprimary key (user_name, role_name)"
                        + ")");
                conn.commit();
            }
            // Created after users because its foreign key references users(user_name), and ON
            // DELETE CASCADE removes a user's tokens along with the user.
            if (!conn.tableExist(USER_API_TOKENS))
            {
                output.append("create table ").append(USER_API_TOKENS).append('\n');
                conn.executeUpdate("create table " + USER_API_TOKENS + " ("
                        + "   user_token        varchar(64) not null primary key,"
                        + "   user_token_name   varchar(128) not null,"
                        + "   user_token_created " + conn.dbsqlBridge.translateDataType("TIMESTAMP") + " not null,"
                        + "   user_name         varchar(64) not null, "
                        + "   unique (user_name, user_token_name), "
                        + "   foreign key (user_name) references " + USERSTABLE + " (user_name) ON DELETE CASCADE"
                        + ")");
                conn.commit();
            }
        }
        catch (DBException e)
        {
            // Database errors are passed on to the caller, while any other exception is only
            // written into the returned log.
            throw e;
        }
        catch (Exception e)
        {
            output.append("RealmUsers:create failure\n");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            output.append(sw.toString());
        }
        return output.toString();
    }

    /**
     * Adds any missing optional column to an existing users table and reports each column as added
     * or already present; a missing table is reported but not created.
     */
    public static String updateSchema(DBConnection conn) throws SQLException
    {
        StringBuilder retval = new StringBuilder();
        try
        {
            if (conn.tableExist(USERSTABLE))
            {
                String colname[][] = new String[][]{
                new String[]
                {
                    "USER_REALNAME", "VARCHAR(64)"
                },
                new String[]
                {
                    "USER_EMAIL", "VARCHAR(64)"
                },
                new String[]
                {
                    "USER_SMSNUMBER", "VARCHAR(20)"
                },
                new String[]
                {
                    "USER_LINEID", "VARCHAR(40)"
                },
                new String[]
                {
                    "USER_ACTIVE", conn.dbsqlBridge.translateDataTypeFromOracle("NUMBER") + "(1)"

                }
                };

                // Each entry holds a column name and its type; columns are checked and added one
                // at a time, with a commit after each one.
                for (String[] cn : colname)
                {
                    if (!conn.columnExist(USERSTABLE, cn[0]))
                    {
                        retval.append("Schema update: Column ").append(USERSTABLE).append(".").append(cn[0]).append(" does not exist, adding\n");
                        // Only USER_ACTIVE gets "default 1 not null", so rows already in the table
                        // become active when the column is added.
                        String additionalColumnDefinition = cn[0].equals("USER_ACTIVE") ? "default 1 not null" : "";
                        // The column name, the type and then the whole command go through the
                        // bridge, so one definition serves every supported database.
                        String cmd = "ALTER TABLE " + USERSTABLE + " ADD COLUMN " + conn.dbsqlBridge.translateSQLName(cn[0]) + " " + conn.dbsqlBridge.translateDataType(cn[1]) + " "
                                + additionalColumnDefinition;
                        cmd = conn.dbsqlBridge.translateSQLCmd(cmd);
                        conn.executeUpdate(cmd);
                        conn.commit();
                    }
                    else
                    {
                        retval.append("Schema update: Column ").append(USERSTABLE).append(".").append(cn[0]).append(" does exist\n");
                    }
                }
            }
            else
            {
                retval.append("Schema update: Table ").append(USERSTABLE).append(" does not exist, cannot be updated\n");
            }
        }
        catch (Exception e)
        {
            retval.append("Schema update: failure:\n");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            retval.append(sw.toString());
        }
        return retval.toString();
    }

    /**
     * Loads one table from "<fname>.<tableName>", for example "atis.users"; a read or parse error
     * skips only this table, and import goes on with the next one.
     */
    public static void importTable(DBConnection conn, String fname, String tableName, String col1, String col2, String algo)
    {
        Object oXML = null;
        try
        {
            oXML = X2O.mapFromXML(new File(fname + "." + tableName));
        }
        catch (IOException e)
        {
            System.out.println("Unable to read file " + fname + "." + tableName);
            e.printStackTrace();
            return;
        }
        catch (XException e)
        {
            System.out.println("Error parsing file file " + fname + "." + tableName);
            e.printStackTrace();
            return;
        }
        System.out.println("import table " + tableName + " from " + fname + "." + tableName);
        putTable2Cols(conn, oXML, tableName, col1, col2, algo);
    }

    /**
     * Ensures the tables exist, then loads users, user_roles, roles and user_ids; only the users
     * password values go through digest.
     */
    public static void ymport(DBConnection conn, String fname, String algo) throws SQLException, DBException
    {
        create(conn);
        importTable(conn, fname, USERSTABLE, USERNAMECOL, PASSWORDCOL, algo);
        importTable(conn, fname, USERROLESTABLE, USERNAMECOL, ROLENAMECOL, null);
        importTable(conn, fname, ROLESTABLE, ROLENAMECOL, ROLECODECOL, null);
        // user_ids is not one of the tables create makes, so this import only writes rows when
        // that table already exists.
        importTable(conn, fname, USERIDS, USERNAMECOL, "id", null);
    }

    /**
     * Writes each PairSS as a row, with first going to col1 as the key and second going to col2 as
     * the value; a missing table or a null object writes nothing.
     */
    private static void putTable2Cols(DBConnection conn, Object oXML, String tableName, String col1, String col2, String algo)
    {
        try
        {
            if (!conn.tableExist(tableName))
            {
                System.out.println("table " + tableName + " does not exist");
                return;
            }
            if (oXML == null)
            {
                return;
            }

            // The object parsed from XML must be a PairSS array; any other type throws here and
            // ends the whole load through the outer catch.
            PairSS users[] = (PairSS[]) oXML;

            for (int i = 0; i < users.length; i++)
            {
                String user = users[i].first;
                String val = users[i].second;
                // Only the value column is hashed, so with MD5 a password "x" is stored as its
                // 32-character hex digest.
                if (algo != null)
                {
                    val = digest(val, algo);
                }

                try
                {
                    System.out.println("RealmUsers:putTable2Cols trying insert");
                    // The column list puts col2 first, which matches the order executeUpdatePair
                    // binds: the value as the first parameter and the key as the second.
                    executeUpdatePair(conn, "insert into " + tableName + " (" + col2 + "," + col1 + ") values(?,?)", tableName, val, user);
                    conn.commit();
                    System.out.println("RealmUsers:putTable2Cols insert OK");
                }
                catch (Exception e)
                {
                    // Rolls back the failed insert and then treats the row as existing, updating
                    // col2 for the row whose col1 equals the key.
                    conn.rollback();
                    String sql = "update " + tableName + " set " + col2 + " = ?" + " where " + col1 + " = ?";
                    try
                    {
                        System.out.println("RealmUsers:putTable2Cols trying update");
                        executeUpdatePair(conn, sql, tableName, val, user);
                        conn.commit();
                        System.out.println("RealmUsers:putTable2Cols update OK");
                    }
                    catch (Exception ce)
                    {
                        conn.rollback();
                        // An update that also fails is thrown again, which stops the remaining
                        // rows; rows committed earlier stay.
                        throw ce;
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("RealmUsers:putTable2Cols failure");
            e.printStackTrace();
        }
    }

    /**
     * Binds the value to the first parameter and the key to the second, then runs the statement
     * and closes it in every case.
     */
    private static void executeUpdatePair(DBConnection conn, String sql, String tableName, String value, String key) throws Exception
    {
        PreparedStatement ps = conn.getPreparedStatement(sql);
        try
        {
            if (tableName.equals(USERIDS))
            {
                // For user_ids the value is an integer id in text form; text that is not a number
                // throws NumberFormatException.
                ps.setInt(1, Integer.parseInt(value));
            }
            else
            {
                ps.setString(1, value);
            }
            ps.setString(2, key);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Reads col1 and col2 of every row into a PairSS array sized by a count query; returns null
     * when the table is missing or any step fails.
     */
    protected static Object getTable2Cols(DBConnection conn, String tableName, String col1, String col2)
    {
        ResultSet rs = null;

        try
        {
            if (!conn.tableExist(tableName))
            {
                System.out.println("table " + tableName + " does not exist");
                return null;
            }

            // The row count sizes the array before the rows are read.
            rs = conn.executeQuery("SELECT count(1) as pocet FROM " + tableName);
            // Stays at 10 only when the count query returns no row.
            int tableSize = 10;
            while (rs.next())
            {
                tableSize = rs.getInt("pocet");
            }
            // Closes the count query's statement together with its result set before the second
            // query runs.
            rs.getStatement().close();
            rs.close();
            /* zisteny pocet */

            PairSS u[] = new PairSS[tableSize];
            rs = conn.executeQuery("SELECT * FROM " + tableName);
            int index = 0;
            while (rs.next())
            {
                String Name = rs.getString(col1);
                String Pass = null;

                // With a null col2 every pair gets a null second value.
                if (col2 != null)
                {
                    if (tableName.equals(USERIDS))
                    {
                        // The integer id is turned into text, the same form executeUpdatePair
                        // parses back on import.
                        Pass = Integer.toString(rs.getInt(col2));
                    }
                    else
                    {
                        Pass = rs.getString(col2);
                    }
                }

                PairSS p = new PairSS(Name, Pass);
                u[index++] = p;
                if (index > tableSize)
                {
                    System.out.println("overflow: index=" + index + " tableSize=" + tableSize);
                    break;
                }
            }

            // When fewer rows are read than were counted, the remaining array slots stay null.
            return u;
        }
        catch (Exception e)
        {
            System.out.println("RealmUsers:getTable2Cols failure");
            e.printStackTrace();
            return null;
        }
        finally
        {
             // ignore exception
            try
            {
                if (rs != null)
                {
                    rs.getStatement().close();
                    rs.close();
                }
            }
            catch (SQLException e)
            { }
        }
    }

    /**
     * Writes "<fname>.<tableName>" only when reading the table gave an array; write errors are
     * printed, and export goes on with the next table.
     */
    private static void exportTable(DBConnection conn, String fname, String tableName, String col1, String col2)
    {
        System.out.println("export table " + tableName + " to " + fname + "." + tableName);
        Object usersObj = getTable2Cols(conn, tableName, col1, col2);
        if (usersObj != null)
        {
            try
            {
                X2O.mapToXML(new File(fname + "." + tableName), usersObj);
            }
            catch (IOException e)
            {
                System.out.println("Error writing to file " + fname + "." + tableName);
                e.printStackTrace();
            }
            catch (XException e)
            {
                System.out.println("Error while exporting to XML file " + fname + "." + tableName);
                e.printStackTrace();
            }
        }
    }

    public static void export(DBConnection conn, String fname)
    {
        exportTable(conn, fname, USERSTABLE, USERNAMECOL, PASSWORDCOL);
        exportTable(conn, fname, USERROLESTABLE, USERNAMECOL, ROLENAMECOL);
        // Roles are exported with their role_type, which import reads for that table.
        exportTable(conn, fname, ROLESTABLE, ROLENAMECOL, ROLECODECOL);
        exportTable(conn, fname, USERIDS, USERNAMECOL, "id");
    }

    /**
     * Needs at least two arguments; otherwise it prints usage and stops.
     */
    public static void main(String args[])
    {
        if (args.length <= 1)
        {
            usage();
            return;
        }

        try
        {
            boolean export = false;
            boolean ymport = false;
            boolean drop = false;
            boolean delete = false;
            String cfgName = null;
            String efname = null;
            String ifname = null;
            String algo = null;

            // Flags that take a value read the next argument and skip past it, while any argument
            // that is not a known flag is ignored.
            for (int i = 0; i < args.length; i++)
            {
                String arg = args[i].trim();

                if (arg.equals("-export"))
                {
                    export = true;
                    i++;
                    efname = args[i];
                }
                else if (arg.equals("-import"))
                {
                    ymport = true;
                    i++;
                    ifname = args[i];
                }
                else if (arg.equals("-drop"))
                {
                    drop = true;
                }
                else if (arg.equals("-delete"))
                {
                    delete = true;
                }
                else if (arg.equals("-dbconfig"))
                {
                    i++;
                    cfgName = args[i];
                }
                else if (arg.equals("-digest"))
                {
                    i++;
                    algo = args[i];
                }
            }
            work(export, ymport, drop, delete, cfgName, efname, ifname, algo);
        }
        catch (Exception e)
        {
            System.err.println("Exeception:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Runs the selected operations on one direct connection, not a pooled one, in the order
     * export, drop, delete, import, so an export taken in the same run still holds the data that
     * delete removes.
     */
    public static void work(boolean export, boolean ymport, boolean drop, boolean delete, String cfgName, String efname, String ifname, String algo) throws SQLException, DBException
    {
        if (cfgName != null)
        {
            System.out.println("DB.xml=" + cfgName);
        }

        try
        {
            DBConnectionConfig dbCfg;

            // Without -dbconfig, the settings of the "UserManagement" pool are used.
            if (cfgName == null)
            {
                dbCfg = DBPoolConnection.getDBCfg("UserManagement");
            }
            else
            {
                dbCfg = (DBConnectionConfig) X2O.mapFromXML(new File(cfgName));
            }

            System.out.println("DB.xml dbType: " + dbCfg.dbType);
            System.out.println("DB.xml serverName: " + dbCfg.serverName);
            System.out.println("DB.xml dbName: " + dbCfg.dbName);
            System.out.println("DB.xml schema: " + dbCfg.schema);

            DBConnection conn = new DBConnection(dbCfg);
            conn.connect();

            System.out.println("connected");

            if (export)
            {
                export(conn, efname);
            }

            if (drop)
            {
                System.out.print(drop(conn));
            }
            
            if (delete)
            {
                System.out.print(delete(conn));
            }
            if (ymport)
            {
                ymport(conn, ifname, algo);
            }
            conn.disconnect();
            System.out.println("disconnected");
        }
        catch (Exception e)
        {
            // Also reached by exceptions thrown by the operations after the connection succeeded,
            // not only by connection errors.
            System.out.println("unable to connect to database using config: " + cfgName);
            e.printStackTrace();
        }
    } // end of method
    // table names
    private static final String USERSTABLE = "users";
    private static final String USERROLESTABLE = "user_roles";
    private static final String ROLESTABLE = "roles";
    /**
     * This table's second column is the numeric id, which import and export convert between int
     * and text.
     */
    private static final String USERIDS = "user_ids";
    private static final String USER_API_TOKENS = "user_api_tokens";
    // column names
    private static final String USERNAMECOL = "user_name";
    private static final String PASSWORDCOL = "user_pass";
    private static final String ROLENAMECOL = "role_name";
    private static final String ROLECODECOL = "role_type";
}
