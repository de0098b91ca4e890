/*
 * Runs as a program that first creates all tables through a DBXMLConnection and commits, then
 * calls a list of static table-creating methods by reflection. Each list entry holds a class name,
 * a method name and an optional "log" marker that decides the method signature. Two entries are
 * added only when profile properties ask for them. A failure in one step is logged and the
 * remaining steps still run.
 */
package com.caltenia.util;

import com.caltenia.database.DBXMLConnection;
import com.caltenia.htmlgui.ProfileParser;
import com.caltenia.log.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Create static tables on read-only standby database.
 */
public final class CreateAllTablesOnReadOnlyStandby {
    
    private CreateAllTablesOnReadOnlyStandby() {
    }
    
    public static void main(String[] args) {
        final String DBINIT_LOG = "dbinit";
        Log log = new Log(DBINIT_LOG);
        // Errors here are only logged, so the reflective calls below run even if connecting or
        // committing failed.
        try {
            DBXMLConnection dbxmlconn = new DBXMLConnection();
            log.note(null, "Connect to database");
            dbxmlconn.connect();
            log.note(null, "Initialize all tables");
            dbxmlconn.createAllTables();
            dbxmlconn.commit();
            log.note(null, "Disconnect from database");
            dbxmlconn.disconnect();
        } catch (Exception e) {
            log.exception(null, e);
        }
        
        // Entry layout: [0] class name, [1] static method name, optional [2] "log" to pass the Log
        // instance.
        List<String[]> createTables = new ArrayList<String[]>();
        createTables.add(new String[]{
                    "com.caltenia.communication2.msgdatabase.MessageDatabase"
                    , "staticCreateTables"});
        createTables.add(new String[]{
                    "com.caltenia.maintenance.DBMaintenance"
                    , "createMaintenanceTables"});
        createTables.add(new String[]{
                    "com.caltenia.util.login.UserManagement"
                    , "main" });
        createTables.add(new String[]{
                    "com.caltenia.ims.data.gribdb.GribDB"
                    , "createTables"});
        createTables.add(new String[]{
                    "com.caltenia.ims.data.bufrdb.BufrDB"
                    , "createTables"});
        
        createTables.add(new String[]{
                    "com.caltenia.ims.data.filedb.FileDB"
                    , "createTables" });
        
        // This entry is added only when the CUSTOMER_ID property equals one fixed value; a missing
        // property skips it.
        String customerId = ProfileParser.getPropertyByName("CUSTOMER_ID");
        if (customerId != null && "povapsys_598".equals(customerId)) {
        createTables.add(new String[]{
                    "com.caltenia.envidb.customer.povapsys598.metadatadb.MetadataDBLowLevel"
                    , "createTables", "log" });
        }
        
        // IMS_PRODUCTDB values Y, YES or 1 in any letter case enable this entry; any other value,
        // or no value, leaves it out.
        String ims_productdb_enabled = ProfileParser.getPropertyByName("IMS_PRODUCTDB");
        if ((ims_productdb_enabled != null)
                && (ims_productdb_enabled.equalsIgnoreCase("Y") || ims_productdb_enabled.equalsIgnoreCase("YES") || ims_productdb_enabled.equalsIgnoreCase("1"))) {
        createTables.add(new String[]{
                    "com.caltenia.ims.data.productdb2.ProductDB2Factory"
                    , "main" });
        }

        for (String[] ct : createTables) {
            try {
                    log.note(null, "Executing: %s and method %s" , ct[0], ct[1]);
                    Class newClass = Class.forName(ct[0]);
                    Method runMethod ;
                    // The signature follows the same rules as the call below: a "log" marker means
                    // one Log parameter, the method name main means String[], and anything else
                    // means no parameters.
                    if (ct.length == 3 && "log".equals(ct[2]))
                         runMethod = newClass.getMethod(ct[1], new Class[]{Log.class});
                    else if ("main".equals(ct[1]))
                         runMethod = newClass.getMethod(ct[1], new Class[]{String[].class});
                    else runMethod = newClass.getMethod(ct[1], new Class[]{});
                    if (runMethod == null) {
                        log.error(null, "method %s not found for class %s", ct[1], ct[0]);
                        continue;
                    }
                    // Instance methods are skipped with an error because invoke is given a null
                    // target.
                    if (!Modifier.isStatic(runMethod.getModifiers())) {
                        log.error(null, "method %s is not static for class %s", ct[1], ct[0]);
                        continue;
                    }
                    try {
                        if (ct.length == 3 && "log".equals(ct[2]))
                            runMethod.invoke(null, new Object[]{log});
                        else if ("main".equals(ct[1])) {
                            // main methods receive an empty argument array.
                            runMethod.invoke(null, new Object[] { new String[0] });
                        } else runMethod.invoke(null, new Object[]{});
                        log.note("l(1)", "finished class %s", ct[0]);
                    } catch (Exception e) {
                        log.error(null, "Unexpected exception %s", e.toString());
                        log.exception(null, e);
                        
                }
            } catch (Exception e) {
                // Failures in class loading or method lookup, such as NoSuchMethodException from
                // getMethod, land here and go to standard error rather than the log.
                System.err.println("Exeception, " + ct[0] + "." + ct[1] + ":" + e);
                e.printStackTrace();
            }
        }

    }
    
}
