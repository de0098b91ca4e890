package com.caltenia.database;

/**
 * The SQL dialect of a database: the SQL that the code writes in the generic or the Oracle form
 * is translated to the database's own.
 */
public interface DBSQLBridge {

    /**
     * "Postgres" or "Oracle".
     */
    String getDBType();

    /**
     * The type in this database's words for a type given in the generic form.
     */
    String translateDataType(String type);

    /**
     * Fails with TranslateCmdException where no type is given or it cannot be translated.
     */
    String translateDataTypeFromOracle(String type) throws TranslateCmdException;

    /**
     * One INSERT of several rows; table holds the table name and its column list, each value
     * one row such as "(?, ?)".
     */
    String translateMultiValueInsert(String table, String[] values);

    String translateSQLCmd(String cmd) throws TranslateCmdException;

    /**
     * The name as this database keeps it.
     */
    String translateSQLName(String name);
}
