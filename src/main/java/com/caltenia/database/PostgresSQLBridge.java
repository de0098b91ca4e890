/*
 * Translates SQL to PostgreSQL. Generic types and commands pass through unchanged, while Oracle
 * types and commands are rewritten with regular expressions. translateSQLCmdFromOracle first
 * refuses triggers. It then swaps each Oracle type through the ORACLE_TYPES lookup in
 * translateDataTypeFromOracle, and runs the sequence, SYSDATE, NVL and DUAL rewrites on that
 * result.
 */
package com.caltenia.database;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PostgreSQL dialect.
 */
public class PostgresSQLBridge implements DBSQLBridge {

    /**
     * Keys are upper case; lookups trim and upper-case the type first, so "varchar2 " maps to
     * VARCHAR.
     */
    private static final Map<String, String> ORACLE_TYPES = new LinkedHashMap<String, String>();

    static {
        ORACLE_TYPES.put("NUMBER", "NUMERIC");
        ORACLE_TYPES.put("VARCHAR2", "VARCHAR");
        ORACLE_TYPES.put("NVARCHAR2", "VARCHAR");
        ORACLE_TYPES.put("DATE", "TIMESTAMP");
        ORACLE_TYPES.put("CLOB", "TEXT");
        ORACLE_TYPES.put("NCLOB", "TEXT");
        ORACLE_TYPES.put("BLOB", "BYTEA");
        ORACLE_TYPES.put("RAW", "BYTEA");
        ORACLE_TYPES.put("BINARY_DOUBLE", "DOUBLE PRECISION");
        ORACLE_TYPES.put("BINARY_FLOAT", "REAL");
    }

    /**
     * Matches whole bare type names only, so "VARCHAR2(40)" becomes "VARCHAR(40)" with its length
     * kept.
     */
    private static final Pattern ORACLE_TYPE = Pattern.compile(
            "\\b(NUMBER|N?VARCHAR2|DATE|N?CLOB|BLOB|RAW|BINARY_DOUBLE|BINARY_FLOAT)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * "seq.NEXTVAL" becomes "nextval('seq')"; the sequence name keeps its case.
     */
    private static final Pattern NEXTVAL = Pattern.compile("\\b(\\w+)\\.nextval\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CURRVAL = Pattern.compile("\\b(\\w+)\\.currval\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Removes each option with the whitespace before it, so "CREATE SEQUENCE s START WITH 1
     * NOCACHE" becomes "CREATE SEQUENCE s START WITH 1".
     */
    private static final Pattern SEQUENCE_OPTION = Pattern.compile("\\s+(NOMAXVALUE|NOCACHE|NOCYCLE|NOORDER)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRIGGER = Pattern.compile("^\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?TRIGGER\\b", Pattern.CASE_INSENSITIVE);

    @Override
    public String getDBType() {
        return "Postgres";
    }

    /**
     * Generic SQL types are PostgreSQL types already.
     */
    @Override
    public String translateDataType(String type) {
        return type;
    }

    @Override
    public String translateDataTypeFromOracle(String type) throws TranslateCmdException {
        if (type == null) {
            throw new TranslateCmdException("No data type to translate");
        }
        // An unknown type such as INTEGER comes back exactly as given, untrimmed.
        String pg = ORACLE_TYPES.get(type.trim().toUpperCase(Locale.ROOT));
        return pg == null ? type : pg;
    }

    @Override
    public String translateMultiValueInsert(String table, String[] values) {
        // With table "t(a, b)" and values {"(?, ?)", "(?, ?)"} this gives "INSERT INTO t(a, b)
        // VALUES (?, ?), (?, ?)".
        return "INSERT INTO " + table + " VALUES " + String.join(", ", values);
    }

    /**
     * Generic SQL runs on PostgreSQL as it is.
     */
    @Override
    public String translateSQLCmd(String cmd) throws TranslateCmdException {
        return cmd;
    }

    /**
     * Oracle's SQL in PostgreSQL's words: data types, SYSDATE, NVL, sequence values and options,
     * and FROM DUAL. Oracle's PL/SQL triggers have no such translation.
     */
    public String translateSQLCmdFromOracle(String cmd) throws TranslateCmdException {
        if (cmd == null) {
            throw new TranslateCmdException("No SQL command to translate");
        }
        // Without MULTILINE, ^ anchors at the start of the whole text, so only a command that
        // begins with CREATE [OR REPLACE] TRIGGER is refused.
        if (TRIGGER.matcher(cmd).find()) {
            throw new TranslateCmdException("Oracle triggers cannot be translated: " + cmd);
        }
        StringBuffer sb = new StringBuffer();
        Matcher m = ORACLE_TYPE.matcher(cmd);
        while (m.find()) {
            // quoteReplacement stops a $ or backslash in the translated type from being read as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(translateDataTypeFromOracle(m.group(1))));
        }
        m.appendTail(sb);
        String out = sb.toString();
        out = NEXTVAL.matcher(out).replaceAll("nextval('$1')");
        out = CURRVAL.matcher(out).replaceAll("currval('$1')");
        out = SEQUENCE_OPTION.matcher(out).replaceAll("");
        out = out.replaceAll("(?i)\\bSYSDATE\\b", "CURRENT_TIMESTAMP");
        out = out.replaceAll("(?i)\\bNVL\\s*\\(", "COALESCE(");
        // Drops the clause with its leading whitespace: "SELECT 1 FROM DUAL" becomes "SELECT 1".
        out = out.replaceAll("(?i)\\s+FROM\\s+DUAL\\b", "");
        return out;
    }

    /**
     * Unquoted names are folded to lower case by PostgreSQL.
     */
    @Override
    public String translateSQLName(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }
}
