/*
 * Enforces password composition rules and tracks password age through a creation-time column in
 * the users table. Construction runs initValidator, which adds that column when it is missing, so
 * building an instance already needs the "UserManagement" connection pool. validateVerbose checks
 * the length, then counts characters of each kind through CharacterFilter predicates and turns the
 * first failed rule into a translated message. The expiration methods read or reset the stored
 * creation time and add cfg.passwordExpiration in milliseconds to it. Every database method takes
 * a pooled connection and releases it in a finally block.
 */
package com.caltenia.util.login;

import com.caltenia.database.DBConnection;
import com.caltenia.database.DBException;
import com.caltenia.database.DBPoolConnection;
import com.caltenia.database.PostgresSQLBridge;
import com.caltenia.database.TranslateCmdException;
import com.caltenia.i18n.I18n;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

class PasswordValidatorFactory {

    /**
     * Rule set for both validation and expiration; when it is null, validateVerbose accepts every
     * password and isAccountPasswordExpirated returns false.
     */
    private final PasswordValidator cfg;

    /**
     * Runs the schema step right away, so a database failure here surfaces from the constructor as
     * a PasswordValidatorException.
     */
    PasswordValidatorFactory(PasswordValidator cfg) throws PasswordValidatorException {
        this.cfg = cfg;
        initValidator();
    }

    private void initValidator() throws PasswordValidatorException {
        //add special data to users table
        DBConnection conn = null;
        try
        {
            conn = getConnection();
            // Only adds the column when it is absent, so building several instances against the
            // same database does not repeat the ALTER.
            if (!conn.columnExist(USERSTABLE, USERS_COL_USER_PASS_CREATIONTIME))
            {
                // DEFAULT CURRENT_TIMESTAMP NOT NULL gives rows that already exist the time of
                // this ALTER as their creation time, so their expiration window starts at this
                // point.
                String SQL = "ALTER table " + USERSTABLE + " ADD " + USERS_COL_USER_PASS_CREATIONTIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL";
                // The statement is written in Oracle syntax; it is translated only when the bridge
                // is a PostgresSQLBridge, and any other bridge receives it as written.
                SQL = (conn.dbsqlBridge instanceof PostgresSQLBridge) ? ((PostgresSQLBridge)conn.dbsqlBridge).translateSQLCmdFromOracle(SQL) : SQL;
                conn.executeUpdate(SQL);
                conn.commit();
            }
        } catch (DBException ex) {
            throw new PasswordValidatorException(ex);
        } catch (TranslateCmdException ex) {
            throw new PasswordValidatorException(ex);
        } finally {
            // Runs on success and on failure alike, so the pooled connection is handed back even
            // when the ALTER throws.
            freeConnection(conn);
        }
    }

    /**
     * Predicate that getCharacterCount applies to each char of the password.
     */
    private interface CharacterFilter {
        boolean isCharacterCoresponding(char character);
    }

    /**
     * True exactly when validateVerbose returns null, which includes the case where cfg is null.
     */
    boolean validate(String password) {
        String passErrorText = validateVerbose(password);
        if (passErrorText == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the password passes, otherwise the message of the first failed rule, in
     * this order: null password, length, digits, upper case, lower case, non-alphanumeric.
     */
    String validateVerbose(String password) {
        if (this.cfg == null) {
            return null;
        }

        if (password == null) {
            return I18n.tr("Null passwords not allowed");
        }
        // A null or non-positive minimalLength turns the length check off; with minimalLength 8,
        // the six-character "abc123" gets "Password too short".
        if (this.cfg.minimalLength != null && this.cfg.minimalLength > 0 && this.cfg.minimalLength > password.length()) {
            return I18n.tr("Password too short");
        }

        // Each isPasswordValid call throws on failure, and the catch below turns the exception
        // message into the return value, so later rules are skipped once one fails.
        try {
            isPasswordValid(password, this.cfg.minimalDigitCount, new CharacterFilter() {

                @Override
                public boolean isCharacterCoresponding(char character) {
                    return Character.isDigit(character);
                }
            }, I18n.tr("Password does not contain enough digits"));
            isPasswordValid(password, this.cfg.minimalUpperCase, new CharacterFilter() {

                @Override
                public boolean isCharacterCoresponding(char character) {
                    return Character.isUpperCase(character);
                }
            }, I18n.tr("Password does not contain enough upper cases"));
            isPasswordValid(password, this.cfg.minimalLowerCase, new CharacterFilter() {

                @Override
                public boolean isCharacterCoresponding(char character) {
                    return Character.isLowerCase(character);
                }
            }, I18n.tr("Password does not contain enough lower cases"));
            // Any char that is neither a letter nor a digit counts here, such as spaces and
            // punctuation.
            isPasswordValid(password, this.cfg.minimalNonAlphanumeric, new CharacterFilter() {

                @Override
                public boolean isCharacterCoresponding(char character) {
                    return !Character.isLetterOrDigit(character);
                }
            }, I18n.tr("Password does not contain enough non alphanumeric cases"));

            return null;
        } catch (PasswordValidatorException e) {
            return e.getMessage();
        }
    }

    /**
     * Returns nothing and signals failure by throwing; a null or non-positive condition skips the
     * rule. Example: condition 2 with the digit filter and "Ab1c" counts 1 digit, 1 < 2, so it
     * throws with errorText.
     */
    private void isPasswordValid(String password, Integer condition, CharacterFilter passwordFilter, String errorText) throws PasswordValidatorException {
        if (condition != null && condition > 0) {
            int count = getCharacterCount(password, passwordFilter);
            if (count < condition) {
                throw new PasswordValidatorException(errorText);
            }
        }
    }

    /**
     * Counts UTF-16 chars one at a time, so a character outside the Basic Multilingual Plane is
     * seen as two surrogate chars; a null password or filter gives 0.
     */
    private int getCharacterCount(String password, CharacterFilter characterFilter) {
        if (password == null || characterFilter == null) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < password.length(); i++) {
            if (characterFilter.isCharacterCoresponding(password.charAt(i))) {
                count++;
            }
        }

        return count;
    }

    /**
     * False when no expiration is configured; an unknown user throws instead of returning false.
     * Example: creation time 1,000,000 ms and passwordExpiration 86,400,000 give an expiry of
     * 87,400,000, and the account counts as expired once the current time reaches that value.
     */
    boolean isAccountPasswordExpirated(String userName) throws PasswordValidatorException {
        if (userName == null || cfg == null || cfg.passwordExpiration == null) {
            return false;
        }

        Long creationTime = getAccountPasswordCreationTime(userName);
        if (creationTime == null) {
            throw new PasswordValidatorException("Reading password creation time for user: " + userName + " failed, unknown user name!");
        }

        Long expTime = getExpirationTime(creationTime);
        // Uses >=, so a password counts as expired at the exact millisecond of its expiry.
        if (System.currentTimeMillis() >= expTime) {
            return true;
        }

        return false;
    }

    /**
     * Returns the stored creation time in epoch milliseconds, or null when no row matches
     * userName.
     */
    private Long getAccountPasswordCreationTime(String userName) throws PasswordValidatorException {
        if (userName == null) {
            return null;
        }

        DBConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();

            // This exception is caught by the catch below and wrapped in another
            // PasswordValidatorException.
            if (conn == null) {
                throw new PasswordValidatorException("Connection to database not available!");
            }

            String sql = "SELECT " + USERS_COL_USER_PASS_CREATIONTIME + " FROM " + USERSTABLE + " WHERE " + USERNAMECOL + "=?";
            ps = conn.getPreparedStatement(sql);
            ps.setString(1, userName);

            rs = ps.executeQuery();
            // Only the first matching row is read; with no match, control reaches the null return
            // after the finally block.
            if (rs.next()) {
                return rs.getTimestamp(USERS_COL_USER_PASS_CREATIONTIME).getTime();
            }
        } catch (Exception ex) {
            throw new PasswordValidatorException(ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                } // ignore exception
            }

            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                } // ignore exception
            }

            freeConnection(conn);
        }
        return null;
    }

    /**
     * Fills accountPassExpirationTime on each non-null User that has a login, and returns a new
     * array holding the same User objects; a null input is returned as is.
     */
    User[] getPasswordVaidatorAccountData(User[] u) throws PasswordValidatorException {

        if (u != null) {
            User[] users = new User[u.length];
            // Copies references only, so the User objects changed below are the caller's own
            // instances.
            System.arraycopy(u, 0, users, 0, u.length);
            DBConnection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                conn = getConnection();

                // Reads the whole table in one query and matches logins in memory, instead of
                // querying once per user.
                String sql = "SELECT " + USERNAMECOL + ", " + USERS_COL_USER_PASS_CREATIONTIME + " FROM " + USERSTABLE;
                ps = conn.getPreparedStatement(sql);

                rs = ps.executeQuery();

                Map<String, Long> items = new HashMap<String, Long>();
                while (rs.next()) {
                    String userName = rs.getString(USERNAMECOL);
                    Long creationTime = rs.getTimestamp(USERS_COL_USER_PASS_CREATIONTIME).getTime();

                    if (userName != null) {
                        items.put(userName, creationTime);
                    }
                }

                for (User us : users) {
                    if (us != null && us.login != null) {
                        // A login with no row in the table, or a missing passwordExpiration,
                        // leaves the field null.
                        us.accountPassExpirationTime = getExpirationTime(items.get(us.login));
                    }
                }
                return users;
            } catch (DBException ex) {
                throw new PasswordValidatorException(ex);
            } catch (SQLException ex) {
                throw new PasswordValidatorException(ex);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                    } // ignore exception
                }

                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                    } // ignore exception
                }

                freeConnection(conn);
            }
        }
        return u;
    }

    /**
     * Adds passwordExpiration to the creation time, both in milliseconds; null in either input
     * gives null.
     */
    private Long getExpirationTime(Long creationTime) {
        if (creationTime == null || cfg == null || cfg.passwordExpiration == null) {
            return null;
        }

        return creationTime + cfg.passwordExpiration;
    }

    /**
     * Dial the database
     */
    private static DBConnection getConnection() throws DBException {
        // Every method in this class uses this one pool name, and each get is paired with a
        // release.
        return DBPoolConnection.get("UserManagement");
    }

    private static void freeConnection(DBConnection conn) {
        DBPoolConnection.release(conn, "UserManagement");
    }

    /**
     * Sets the creation time to now, which restarts the expiration window for that user; a null
     * user does nothing.
     */
    void updatePasswordExpiration(String user) throws PasswordValidatorException {
        if (user == null) {
            return;
        }
        DBConnection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String sql = "UPDATE " + USERSTABLE + " SET " + USERS_COL_USER_PASS_CREATIONTIME + "=? WHERE " + USERNAMECOL + "=?";
            ps = conn.getPreparedStatement(sql);
            ps.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
            ps.setString(2, user);
            // The affected row count is ignored, so a user name with no row passes without error.
            ps.executeUpdate();
            conn.commit();
        } catch (DBException ex) {
            throw new PasswordValidatorException(ex);
        } catch (SQLException ex) {
            throw new PasswordValidatorException(ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                } // ignore exception
            }
            freeConnection(conn);
        }
    }
    private static final String USERS_COL_USER_PASS_CREATIONTIME = "user_pass_creationtime";
    private static final String USERSTABLE = "users";
    private static final String USERNAMECOL = "user_name";
}
