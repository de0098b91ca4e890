package com.caltenia.util.deleter;

/**
 * Configuration root mapped from the deleter XML; main exits early when items is null or empty.
 */
public class DelCfg {
  public Integer _logLevel;
  public final Integer _logLevelDefault = 0;
  public Double diskUsageDeleteLimit; // e.g., 0.8 - Application is checking relative portion of the disk used space and when using 80%,
                                      // Deleter begins increasing delete aggressiveness (incrementally, step by step, until the used space is under the limit again).
  public DelCfgItem[] items;
}
