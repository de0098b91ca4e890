/*
 * A standalone cleaner that loads a LogDelCfg from XML and walks the log directory recursively. It
 * deletes files last modified before a cutoff or at least as large as a size limit, then removes
 * any directory left empty. The cutoff is midnight UTC of the current day minus the configured
 * storage days. Progress and failures go to its own "logdel" log, which main must create before
 * delete runs.
 */
package com.caltenia.log;

import com.caltenia.util.JTime;
import com.caltenia.xplatform.X2O;

import java.io.File;

/**
 * The Log cleaner utility class.
 * 
 */
public final class LogDeleter {
	/**
	 * The name of log directory
	 */
	public static final String TARGET_LOG_DIRECTORY = "log";

	private static final String PROJECTDIR_ENV_NAME = "PROJECTDIR";

	// prevents creation of the Log deleter
	private LogDeleter() {
	}

	/**
	 * Read as Log reads it: the system property first, then the environment.
	 */
	private static String projectDir = System.getProperty(PROJECTDIR_ENV_NAME, System.getenv(PROJECTDIR_ENV_NAME));
	private static String logDirectory = projectDir == null ? TARGET_LOG_DIRECTORY : projectDir + '/' + TARGET_LOG_DIRECTORY;
	private static Log log;
	private static JTime jtime = JTime.getDefault();

	/**
	 * Recurses depth first. Each call catches its own exceptions, so a failing entry is logged and
	 * its siblings are still processed.
	 */
	private static void delete(String filePath, long storageTime, long alarmSize) {
		try {
			File currFile = new File(filePath);
			if (!currFile.exists()) {
				log.error(null, "unable open file %s", filePath);
				return;
			}
			if (currFile.isFile()) {
				long size = currFile.length();
				long time = currFile.lastModified();
				// Either condition is enough: a file modified yesterday is still removed if its
				// size reaches alarmSize bytes.
				if (time < storageTime || size >= alarmSize) {
					if (currFile.delete()) {
						log.note(null, "file %s deleted, file time %s, file size %d bytes", filePath, jtime.format(time), size);
					} else {
						log.error(null, "Cannot delete file %s", currFile);
					}
				}
			}
			if (currFile.isDirectory()) {
				String[] subFiles = currFile.list();
				if (subFiles != null) {
					for (int i = 0; i < subFiles.length; ++i)
						delete(filePath + '/' + subFiles[i], storageTime, alarmSize);
				}
				// Listed again because the recursive calls above may have removed every child. A
				// directory is removed only once it is empty, and this can include the log root
				// itself.
				subFiles = currFile.list();
				if (subFiles !=null && subFiles.length == 0) {
					if (!currFile.delete()) {
						log.error(null, "Cannot delete directory %s", currFile);
					}
				}
			}

		} catch (Exception e) {
			log.exception(null, e);
		}
	}

	/**
	 * Deletes old or too large log files, using the configuration file given
	 * as the first argument or the default one
	 */
	public static void main(String[] args) {
		final String CFG_FILE_NAME = "../cfg/log/logDel.xml";
		LogDelCfg cfg = null;
		final String LOGDEL_LOG = "logdel";

		log = new Log(LOGDEL_LOG);
		String fileName;
		if (args.length == 0) {
			fileName = CFG_FILE_NAME;
		} else {
			fileName = args[0];
		}
		log.note(null, "-----------------------");
		log.note(null, "Loading configuration from %s", fileName);
		try {
			cfg = (LogDelCfg) X2O.mapFromXML(new File(fileName));
		} catch (Exception e) {
			log.exception(null, e);
			log.error(null, "Error at loading of configuration from %s", fileName);
			return;
		}

		log.setLogLevel(cfg._logLevel);
		log.note(null, "storage days=%d, max allowed size=%d kb.", cfg.storageDays, cfg.alarmSize);

		long today = System.currentTimeMillis();
		// Truncates to a whole number of 86,400,000 ms days since the epoch, which is midnight
		// UTC.
		today = today - (today % (24 * 60 * 60000)); // 24h*60m*60s*1000ms
		// With storageDays 7, the cutoff is that midnight minus 604,800,000 ms. alarmSize is in
		// kilobytes, so 100 becomes 102,400 bytes below.
		long storageTime = today - (cfg.storageDays * 24 * 60 * 60000L);
		delete(logDirectory, storageTime, cfg.alarmSize * 1024L);
		log.note(null, "deleting finished");
	}
}
