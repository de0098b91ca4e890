/*
 * Removes aged or oversized files under configured directories, tightens retention while the disk
 * stays too full, runs each product database's own cleanup, and records when the run finished.
 * main loads a DelCfg from XML, checks each DelCfgItem, compiles its patterns into the item, and
 * passes the item to the recursive delete. delete walks the tree and prunes files, derived files
 * and empty directories. The counters and the root marker are static fields shared by every delete
 * call, so main clears originalRootPath before each item and zeroes the counters before each
 * stricter pass.
 */
package com.caltenia.util.deleter;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.i18n.I18n;
import com.caltenia.ims.cfg.DeleterCfg;
import com.caltenia.ims.data.productdb.ProductDB;
import com.caltenia.ims.data.productdb.ProductDBException;
import com.caltenia.log.Log;
import com.caltenia.schd.ProcessManager;
import com.caltenia.schd.ha.HAStatus;
import com.caltenia.util.FileJDK6;
import com.caltenia.util.StringUtils;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.util.regex.Pattern;

public final class Deleter {
  private Deleter() {}

  private static final String PROJECTDIR_ENV_NAME = "PROJECTDIR";
  /**
   * The system property wins, and the environment variable is used only as its default.
   */
  private static final String PROJECT_DIR         = System.getProperty(PROJECTDIR_ENV_NAME, System.getenv(PROJECTDIR_ENV_NAME)); // as Log reads it
  private static final FileJDK6 IMS_PATH            = new FileJDK6(PROJECT_DIR);
 
  public static final String  DELETER_LAST_RUN  = "c/DeleterLastRunBlock"; // Deleter records the time of its last completed run in the local space

  private static Log      log             = new Log("del");
  private static Integer  deleted         = 0;
  private static Integer  deletedDirs     = 0;
  private static Integer  skipped         = 0;
  /**
   * Amount added to delStep after each stricter pass, so passes run with delStep near 0.2, 0.4,
   * 0.6, 0.8 and 1.0 until it goes past 1.0.
   */
  private static Double   deleteStep      = 0.2;
  /**
   * Root of the item being walked; delete sets it only when it is null, so it must be cleared
   * before each item or the previous item's root would be compared against.
   */
  private static File     originalRootPath = null;

  public static void main(String[] args) {
    log.note(null, "-----------------------");

    // Used only in log messages; the XML is read from the same relative path, resolved against the
    // working directory.
    String block = "../cfg/deleter/fileDeleter.xml";
    DelCfg cfg;
    DeleterCfg.regiterInLoaderAgent();

    try {
      Object cfgObj = X2O.mapFromXML(new File("../cfg/deleter/fileDeleter.xml"));
      if (cfgObj == null) {
        log.error(null, "Exit: null config block %s", block);
        ProcessManager.processExit();
        return;
      } else if (cfgObj instanceof DelCfg) {
        cfg = (DelCfg)cfgObj;
      } else {
        log.error(null, "Exit: wrong type of config block %s", block);
        ProcessManager.processExit();
        return;
      } // if
    } catch (Exception e) {
      log.exception(null, e);
      ProcessManager.processExit();
      return;
    } // try

    log.note(null, "Loading configuration from %s", block);

    // An empty configuration exits before processReady is signalled.
    if (cfg.items == null || cfg.items.length == 0) {
      log.note(null, "Configuration is empty.");
      ProcessManager.processExit();
      return;
    } // if

    String rootDir = PROJECT_DIR;
    if (rootDir == null) {
      rootDir = "";
    } // if

    // The trailing slash lets item.path be appended directly; with no project dir, item paths
    // resolve against the working directory.
    if (rootDir.length() > 0 && !rootDir.endsWith("/")) {
      rootDir += "/";
    } // if

    ProcessManager.processReady();

    for (int i = 0; i < cfg.items.length; i++) {
      DelCfgItem item = cfg.items[i];
      if (item.path == null || item.path.equals("")) {
        log.error(null, "Undefined path in configuration (position %d)", i);
        continue;
      } // if

      // Any path containing parent references is rejected, so an item cannot step above rootDir
      // that way.
      if (item.path.indexOf("..") >= 0) {
        log.error(null, "Illegal path - contains '..' (position %d)", i);
        continue;
      } // if

      log.note("l(0)", "Processing directory '%s', files kept for %d hours.", item.path, item.storageHours);
      log.note("l(1)", "includePattern: '%s', excludePattern: '%s', storageHours: %s, alarmSize: %s kB, deleteEmptyDirs: %s",
          item.includePattern, item.excludePattern, item.storageHours, item.alarmSize, (item.deleteEmptyDirs ? "yes" : "no"));

      // Patterns are compiled once per item and kept on the item, where delete reads them at every
      // level of the walk.
      if (item.includePattern != null && item.includePattern.length() > 0) {
        item.compiledIncludePattern = Pattern.compile(item.includePattern);
      } // if

      if (item.excludePattern != null && item.excludePattern.length() > 0) {
        item.compiledExcludePattern = Pattern.compile(item.excludePattern);
      } // if

      originalRootPath = null; // every item has its own root directory
      delete(new File(rootDir + item.path), item, item.storageHours);
    } // for

    log.note(null, "Deleting finished: %s files deleted, %s files skipped and %s empty dirs deleted", deleted, skipped, deletedDirs);

    if (cfg.diskUsageDeleteLimit != null) {
      // Both sizes are in kB, so only their ratio matters below.
      long fsSize = IMS_PATH.getTotalSpace() / 1024L;
      long free = IMS_PATH.getUsableSpace() / 1024L;
      double delStep = deleteStep;

      // With a limit of 0.8 the loop repeats while less than 20% of the file system is usable, and
      // stops after the pass where delStep reaches 1.0.
      while ((double)free / fsSize < 1.0 - cfg.diskUsageDeleteLimit && delStep <= 1.0) {
        log.note(null, "Disk usage delete limit is reached (%f) - using stricter conditions for deleting (delete step %f)", cfg.diskUsageDeleteLimit, delStep);
        deleted = 0;
        deletedDirs = 0;
        skipped = 0;

        for (int i = 0; i < cfg.items.length; i++) {
          DelCfgItem item = cfg.items[i];
          if (item.path == null || item.path.equals("")) {
            continue;
          } // if

          if (item.path.indexOf("..") >= 0) {
            continue;
          } // if

          // Items whose limit is not below their normal storage hours are left out of stricter
          // passes.
          if (item.storageHoursLimit < item.storageHours) {
            // Interpolates from storageHours toward the limit; with 744 and 168 hours and delStep
            // 0.2 this gives 168 + 576 * 0.8 = 628.8, so files older than 628 hours go; at delStep
            // 1.0 it reaches 168.
            double stHours = item.storageHoursLimit + (item.storageHours - item.storageHoursLimit) * (1.0 - delStep);
            log.note("l(0)", "Processing directory '%s', files kept for %d hours.", item.path, (long)stHours);
            originalRootPath = null; // every item has its own root directory
            delete(new File(rootDir + item.path), item, (long)stHours);
          } // if
        } // for

        log.note(null, "Deleting finished: %s files deleted, %s files skipped and %s empty dirs deleted", deleted, skipped, deletedDirs);
        // Space is measured again after each pass so the loop ends once usage is back under the
        // limit.
        fsSize = IMS_PATH.getTotalSpace() / 1024L;
        free = IMS_PATH.getUsableSpace() / 1024L;
        delStep += deleteStep;
      } // while
    } // if

    // Runs whether or not any stricter pass happened.
    callProductDBDeleters();

    Long ltime = System.currentTimeMillis();
    LocalSpace.getInstance().write(DELETER_LAST_RUN, ltime, ltime, -1L, 0F);
    ProcessManager.processExit();
  } // main

  private static void callProductDBDeleters() {
    // A read-only standby node skips the database cleanup entirely.
    if (HAStatus.isReadOnlyStandby()) {
      log.noteCtrl(Log.Ctrl.L0, "Skipping ProductDB deleters on readonly standby node");
      return;
    } // if

    log.noteCtrl(Log.Ctrl.L0, "Calling ProductDB deleters");

    for (ProductDB db : ProductDB.getDBs()) {
      try {
        // A failure in one database is logged and the loop moves on to the next.
        db.deleteOldData();
      } catch (ProductDBException e) {
        log.error(null, I18n.tr("An error occurred deleting old data in ProductDB %s: %s"), db, StringUtils.trimException(e.getMessage()));
        log.exceptionCtrl(Log.Ctrl.L1, e);
      } // try
    } // for
  } // callProductDBDeleters

  /**
   * Uses the class logger.
   */
  public static void delete(File path, DelCfgItem cfg, long storageHours){
    delete(path,cfg,storageHours,log);
  }//delete
  
  /**
   * Both patterns are matched against the bare name of every path, directories included, so a
   * directory that fails the include pattern or matches the exclude pattern is not entered at all.
   */
  public static void delete(File path, DelCfgItem cfg, long storageHours,Log logger) {
    Log useLog=logger==null?log:logger;
    // Snapshot of the shared counter, so the logged count covers deletions anywhere in this
    // subtree.
    int deletedStart= deleted; 
    Boolean firstRecursionRun=true;
    // The first path seen after main cleared the marker becomes the item's root.
    if(firstRecursionRun && originalRootPath==null ){
      originalRootPath=path;
      firstRecursionRun=false; //have root path
      useLog.note("l(3)","origRootPath: %s",originalRootPath.getAbsolutePath());
    }

    try {
      useLog.note("l(4)", "processing '%s'", path.getPath());

      String name = path.getName();

      if (cfg.compiledIncludePattern != null) {
        if (!cfg.compiledIncludePattern.matcher(name).matches()) {
          useLog.note("l(3)", "Skipping '%s' (doesn't match the include pattern).", path.getPath());
          return;
        } // if
      } // if

      if (cfg.compiledExcludePattern != null) {
        if (cfg.compiledExcludePattern.matcher(name).matches()) {
          useLog.note("l(3)", "Skipping '%s' (matches the exclude pattern).", path.getPath());
          return;
        } // if
      } // if

      if (!path.exists()) {
        useLog.note("l(3)", "File or directory '%s' does not exist.", path.getPath());
        return;
      } else if (path.isDirectory()) {
        if (!cfg.recursive) {
          useLog.note("l(3)", "'%s' is directory, recursion is disabled.", path.getPath());
          return;
        } // if

        useLog.note("l(3)", "'%s' is directory, recursing...", path.getPath());

        // listFiles gives null when the directory cannot be read.
        File [] subFiles = path.listFiles();

        if (subFiles == null) {
          useLog.error(null, "File.listFiles() error on directory '%s'", path.getPath());
          return;
        } // if

        // Children are handled first so this directory can later be found empty.
        for (File subFile : subFiles) {
          delete(subFile, cfg, storageHours, useLog);
        } // for

        if (cfg.derivedFileExtensions != null) {
          for (String ext : cfg.derivedFileExtensions) {
            for (File f : subFiles) {
              // For ext ".gz" and f "d/a.tar.gz", the original checked is "d/a.tar"; f goes only
              // when that is missing and f really ends with ext.
              int sufPos = f.getPath().length() - ext.length();
              if (sufPos < 0) {
                continue;
              } // if

              File original = new File(f.getPath().substring(0, sufPos));
              // subFiles is the listing taken before recursion, so the exists check skips entries
              // already removed there.
              if (!original.exists() && f.exists() && f.getPath().substring(sufPos, f.getPath().length()).equals(ext)) {
                useLog.note("l(3)", "DELETING f: %s",f.getAbsolutePath());
                if (!f.delete()) {
                  useLog.error(null, "Cannot delete file %s", f);
                } // if
                deleted++;
              } // if
            } // for
          } // for
        } // if
        
        if(cfg.deleteEmptyDirs){//delete empty dirs
          // Listed again because the recursion and derived-file pass may have emptied the
          // directory.
          subFiles=path.listFiles();//load & list subdir files
          useLog.note("l(3)","PATH: %s",path.getAbsolutePath());
          useLog.note("l(3)","subFiles: %d",subFiles.length);
          for(File f:subFiles){
            useLog.note("l(3)"," %s",f.toPath().toString());
          }//for
          if(subFiles!=null){
            if(subFiles.length==0){
              // The item's root is kept when removeAlsoRootDir is false; every other empty
              // directory is removed.
              if(originalRootPath.compareTo(path)==0 &&  !cfg.removeAlsoRootDir ){
                //do not remove root dir, 
                useLog.note("l(0)","Root directory - skip deletion, %s",originalRootPath.getPath());
              }else{
                useLog.note("l(0)","Deleting empty directory '%s'", path.getPath());
                if(!path.delete()){
                  useLog.error(null, "Cannot delete directory %s", path);                
                }//if
                deletedDirs++;
              }//if
            }//if
          }//if
        }//if

        useLog.note(null, "Path %s: deleted %d files", path, deleted - deletedStart);
        return;
      } else if (path.isFile()) {
        // Age is in whole hours, truncated, so a file modified 90 minutes ago counts as 1 hour.
        long age = (System.currentTimeMillis() - path.lastModified()) / (3600 * 1000);
        long size = path.length() / 1024; // kB

        // Either condition alone deletes: with alarmSize 1000, a 1,100,000-byte file (1074 kB)
        // goes at any age; alarmSize zero or below disables the size check.
        if (age >= storageHours || (cfg.alarmSize > 0 && size >= cfg.alarmSize)) {
          useLog.note("l(3)", "Deleting file '%s' (age: %d hours, size: %d kB)", path.getPath(), age, size);

          if (!path.delete()) {
            useLog.error(null, "Cannot delete path %s", path);
          } // if

          deleted++;
        } else {
          useLog.note("l(3)", "Skipping file '%s' (age: %d hours, size: %d kB)", path.getPath(), age, size);
          skipped++;
        } // if
        
      } else {
        // Covers paths that exist but are neither regular files nor directories.
        useLog.note("l(3)", "Not a file or directory: '%s'", path.getPath());
        return;
      } // if
    } catch (Exception e) {
      // Catch unexpected exceptions and log them; we don't need to abort here.
      useLog.exception(null, e);
    } // try
    // Directories return earlier, so this line is reached only for files and after a caught
    // exception.
    useLog.note("l(1)", "Path %s: deleted %d files", path, deleted - deletedStart);
  } //delete(recursive)
  
} // Deleter
