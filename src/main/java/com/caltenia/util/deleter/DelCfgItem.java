package com.caltenia.util.deleter;

import java.util.regex.Pattern;

public class DelCfgItem {
  public String  path;
  public Boolean recursive           = true;
  public Boolean removeAlsoRootDir   = true;
  public Boolean deleteEmptyDirs     = false;
  public String  includePattern;
  public String  excludePattern;
  public Long    storageHours        = 24 * 31L;
  public Long    storageHoursLimit   = 24 * 31L; // Storage hours limit when disk usage delete limit is reached.
  /**
   * Compared against the file size in kB (length / 1024), so a file is deleted once it reaches
   * this size even if it is younger than storageHours.
   */
  public Long    alarmSize           = 1000L;    // Limit in kB. When the value is under zero or equal zero, size is ignored.
  /**
   * Matched by plain string suffix against sibling files in the same directory, and checked only
   * after the recursion into that directory.
   */
  public String[] derivedFileExtensions; // Every file with one of these extensions is handled as a file derived from the original file with the extension missing.
                                         // The derived file is removed when the original file is not found. (e.g., tar.gz -> tar)

  // Internal use only:

  public Pattern compiledIncludePattern;
  public Pattern compiledExcludePattern;
}
