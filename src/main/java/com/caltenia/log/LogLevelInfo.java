/*
 * Gathers the loggers passed to add whose level exceeds a caller-given minimum, keeping each
 * name's level and the highest level seen, and summarizes them as text.
 */
package com.caltenia.log;

import com.caltenia.i18n.I18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the loggers whose log level is above a given minimum.
 *
 */
public class LogLevelInfo {
  // current max log level
  public int maxLevel;
  
  // loggers above minimum level
  public Map<String, Integer> logLevels;
  
  public LogLevelInfo() {
    logLevels = new HashMap<String, Integer>();
    
    maxLevel = 0;
  }
  
  /**
   * Strictly above minLevel: with minLevel 0, levels of 0 and below are skipped. A repeated name
   * overwrites its earlier level, but maxLevel keeps the highest ever added.
   */
  public void add(Log log, int minLevel) {
    if (log == null) return;
    int level = log.getLogLevel();

    if (level <= minLevel) return;
    
    logLevels.put(log.getName(), level);
    
    if (level > maxLevel) {
      maxLevel = level;
    }
  }
  
  @Override
  public String toString() {
    // With no qualifying loggers the translated "OK" is returned; otherwise "name:level" pairs
    // joined by ", " in HashMap order, which is unspecified.
    if (logLevels == null || logLevels.size() == 0) {
      return I18n.tr("OK");
    }
    StringBuilder result = new StringBuilder();
    
    boolean first = true;
    
    for (Map.Entry<String, Integer> e: logLevels.entrySet()) {
      if (e == null || e.getKey() == null || e.getValue() == null) continue;
      
      if (first) {
        first = false;
      } else {
        result.append(", ");
      }
      
      result.append(e.getKey()).append(":").append(e.getValue());
    }
    
    return result.toString();
  }
}
