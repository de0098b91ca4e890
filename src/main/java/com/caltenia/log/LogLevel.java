/*
 * Adds custom java.util.logging levels around FINE (500): LEVEL_1 to LEVEL_4 are finer (400 down
 * to 100) and LEVEL_M1 to LEVEL_M4 coarser (600 up to 900). Handlers compare only int values, so
 * LEVEL_M3 and LEVEL_M4 filter like INFO (800) and WARNING (900).
 */
package com.caltenia.log;

import java.util.logging.Level;

/**
 * Additional logging levels
 * 
 *
 */

public class LogLevel extends java.util.logging.Level {
  private static final long serialVersionUID = 8692377790429062652L;

  /**
   * The stock FINE instance itself, not a new level.
   */
  public final static Level LEVEL0 =  FINE;

  public final static Level LEVEL1 =  new LogLevel("LEVEL_1", 400);

  public final static Level LEVEL2 =  new LogLevel("LEVEL_2", 300);

  public final static Level LEVEL3 =  new LogLevel("LEVEL_3", 200);

  public final static Level LEVEL4 =  new LogLevel("LEVEL_4", 100);

  /**
   * Levels above FINE.
   */

  public final static Level LEVELM1 =  new LogLevel("LEVEL_M1", 600);
  public final static Level LEVELM2 =  new LogLevel("LEVEL_M2", 700);
  public final static Level LEVELM3 =  new LogLevel("LEVEL_M3", 800);
  public final static Level LEVELM4 =  new LogLevel("LEVEL_M4", 900);

  /**
   * @param name
   * @param id
   */

  public LogLevel(String name, int id) {
    
    super(name, id);
    
  }

}
