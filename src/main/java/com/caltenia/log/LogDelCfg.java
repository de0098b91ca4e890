package com.caltenia.log;

/**
 * Configuration of the log cleaner utility.
 * 
 */
public class LogDelCfg {
	public Integer _logLevel; // log level of the cleaner
	/**
	 * Not read by LogDeleter; setLogLevel there uses _logLevel only.
	 */
	public final Integer _logLevelDefault = 0; // default log level
	public Long storageDays ; //	 	log storage days
	public Long alarmSize ; 	//alarm size
}
