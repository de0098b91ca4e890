package com.caltenia.log;

import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.caltenia.xplatform.rpc.RPC;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Logging system.
 * 
 */
public class Log {

	public static final String TARGET_LOG_DIRECTORY = "log";
	public static final String LOG_FILE_EXTENSION = ".log";
	public static final String DEFAULT_PARENT_NAME = "log";

	/**
	 * integer values of the message types NOTE, WARNING and ERROR
	 */
	public static final int MESSAGE_TYPE_NOTE = LogMessageType.NOTE.getValue();
	public static final int MESSAGE_TYPE_WARNING = LogMessageType.WARNING
			.getValue();
	public static final int MESSAGE_TYPE_ERROR = LogMessageType.ERROR
			.getValue();

	/**
	 * Separator enclosing the message code inside a message
	 */
	public static final String MESSAGE_CODE_SEPARATOR = "|@|";

	/**
	 * Log controller class.
	 */
	public static class Ctrl {
		public static final Ctrl L0 = new Ctrl(0);
		public static final Ctrl L1 = new Ctrl(1);
		public static final Ctrl L2 = new Ctrl(2);
		public static final Ctrl L3 = new Ctrl(3);
		public static final Ctrl L4 = new Ctrl(4);
		public static final Ctrl L5 = new Ctrl(5);
		public static enum Type {
			normal,
			timeNoParams,
			rawNoParams
			}
		public int level = 0;
		public boolean isUserAction = false;
		public String userName;
		public String IP;
		public String alertId;
		public String alertUrl;
		public Type type = Type.normal;
		public Long timestamp;
		public Object alarmId;
		public String blacklistUrl;

		public Ctrl() {
		}

		public Ctrl(int level) {
			this.level = level;
		}

		public final Ctrl setLevel(int level) {
			this.level = level;
			return this;
		}

		public final Ctrl setUserAction() {
			isUserAction = true;
			return this;
		}

		public Ctrl setUserName(String name) {
			userName = name;
			return this;
		}

		public Ctrl setIP(String IP) {
			this.IP = IP;
			return this;
		}

		public final Ctrl setAlert(String id) {
			return setAlert(id, null);
		}
		public Ctrl setAlert(String id, String url) {
			alertId=id;
			alertUrl=url;
			return this;
		}

		public final Ctrl setType(Type type) {
			this.type = type;
			return this;
		}
		public Ctrl setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}
		/**
		 * Parses a control string one character at a time: "l(n)" sets the level, "U" marks a user
		 * action, "r" raw output, "t" time prefix, "u" or "u(id)" an alert. Other characters are
		 * skipped, and a missing ')' stops parsing with the flags read so far kept. Example:
		 * "l(2)Ur" gives level 2, a user action and raw type.
		 */
		private Ctrl(String ctrlStr) {
			if (ctrlStr == null)
				return;
			for (int i = 0; i < ctrlStr.length(); ++i) {
				if (ctrlStr.startsWith("l(", i)) {
					i += 2;
					int j = ctrlStr.indexOf(')', i);
					if (j < 0)
						return;
					// A non-numeric level throws NumberFormatException out of the constructor.
					setLevel(Integer.parseInt(ctrlStr.substring(i, j)));
					i = j;
				} else if (ctrlStr.startsWith("U", i)) {
					setUserAction();
				} else if (ctrlStr.startsWith("r", i)) {
					setType(Type.rawNoParams);
				} else if (ctrlStr.startsWith("t", i)) {
					setType(Type.timeNoParams);
				} else if (ctrlStr.startsWith("u", i)) {
					// A bare "u" still sets an alert, with an empty id.
					String id="";
					if (i+1<ctrlStr.length() && ctrlStr.startsWith("(", i+1)) {
						i+=2;
						int j=ctrlStr.indexOf(')', i);
						if (j<0)
							return;
						id=ctrlStr.substring(i, j);
						i=j;
					}
					setAlert(id);
				}
			}
		}
	}

	// integer log level by logging level
	public static int getIntLogLevel(Level level) {
		int intL;
		if (level.intValue() == Level.OFF.intValue()) {
			intL = -5;
		} else if (level.intValue() == Level.FINE.intValue()) {
			intL = 0;
		} else if (level.intValue() == Level.ALL.intValue()) {
			intL = 5;
		} else {
			// Levels between the named ones map linearly, e.g. WARNING (900) gives 5 - 9 = -4 and
			// INFO (800) gives -3. OFF, FINE and ALL are special-cased first because integer
			// division gives wrong values for them.
			intL = 5 - level.intValue() / 100;
		}
		return intL;
	}

	static Level getLogLevelByInt(int intLevel) {
		int l = intLevel;
		// Out-of-range input is clamped, so 9 becomes ALL and -9 becomes OFF; the default branch
		// cannot be reached.
		if (l > 5) {
			l = 5;
		} else if (l < -5) {
			l = -5;
		}
		Level level;
		switch (l) {
		case -5:
			level = Level.OFF;
			break;
		case -4:
			level = LogLevel.LEVELM4;
			break;
		case -3:
			level = LogLevel.LEVELM3;
			break;
		case -2:
			level = LogLevel.LEVELM2;
			break;
		case -1:
			level = LogLevel.LEVELM1;
			break;
		case 0:
			level = Level.FINE;
			break;
		case 1:
			level = LogLevel.LEVEL1;
			break;
		case 2:
			level = LogLevel.LEVEL2;
			break;
		case 3:
			level = LogLevel.LEVEL3;
			break;
		case 4:
			level = LogLevel.LEVEL4;
			break;
		case 5:
			level = Level.ALL;
			break;
		default:
			level = Level.FINE;
			break;
		}
		return level;
	}

	public final void setLogLevel(int newLevel) {
		Level newL = getLogLevelByInt(newLevel);
		logger.setLevel(newL);
	}

	/**
	 * Walks up the parent chain until it finds a logger with an explicit level, and returns 0 if
	 * none is set.
	 */
	public int getLogLevel() {
		if (logger == null)
			return 0;
		Level level = logger.getLevel();
		Logger l = logger;
		while (level == null) {
			l = l.getParent();
			if (l == null)
				return 0;
			level = l.getLevel();
		}
		return getIntLogLevel(level);
	}

    @RPC(permissions = @RPC.Permission(name = "LogLevel"))
	public static boolean setLogLevel(String logName, Integer newLevel) {
		Log log = logByNameMap.get(logName);
		if (log == null) {
			return false;
		}
		log.setLogLevel(newLevel);
		return true;
	}

	public LogFilter getLogFilter() {
		// Throws ClassCastException if a filter of another type was installed through
		// setLogFilter.
		return (LogFilter) logger.getFilter();
	}

	public void setLogFilter(Filter newFilter) {
		logger.setFilter(newFilter);
	}

	public String getName() {
		return logName;
	}

	public String getRealName() {
		return logger.getName();
	}

	public static Enumeration<String> getRealNames() {
		LogManager mgr = LogManager.getLogManager();
		return mgr.getLoggerNames();
	}

	public void addHandler(Handler handler) throws SecurityException {
		logger.addHandler(handler);
	}

	public void removeHandler(Handler handler) throws SecurityException {
		logger.removeHandler(handler);
	}

	public Handler[] getHandlers() {
		return logger.getHandlers();
	}

	private String logName = null; // log name
	private String userLabel = null; // user label of this log
	private String timeZone=null;

	public void setTimeZone(String x) {
		timeZone=x;
	}

	public String getTimeZone() {
		return timeZone;
	}
	private Long sizeLimit = null;

	public void setSizeLimit(Long x) {
		sizeLimit=x;
	}

	public Long getSizeLimit() {
		return sizeLimit;
	}


	/**
	 * Gets file name at according directory for corresponding time (data
	 * creation).
	 * 
	 * @param loggerName
	 *            - name of logger
	 * @param time
	 *            - date of message (time)
	 * 
	 * @return string contains file name and path for corresponding date.
	 * 
	 */
	public static String getFileName(String loggerName, long time) {
		// SimpleDateFormat is not thread-safe, so the shared instance is used under a lock.
		// Example: logger "app" on day 2024/01/05 gives logDirectory + "/2024/01/05/app.log".
		synchronized (dateFormat) {
			return logDirectory + dateFormat.format(new Date(time))
					+ loggerName + LOG_FILE_EXTENSION;
		}
	}

	public static LogLevelInfo getDebugLogLevelInfo(int debugLevel) {
		LogLevelInfo result = new LogLevelInfo();
		// Iterating a synchronizedSortedMap view requires holding its lock.
		synchronized (logByNameMap) {
			for (Log l : logByNameMap.values()) {
				result.add(l, debugLevel);
			}
		}
		return result;
	}

	private static String projectDir;
	private static String logDirectory;
	private static String defaultTimeZone=null;

	public static void setDefaultTimeZone(String x) {
		defaultTimeZone=x;
	}
	public static String getDefaultTimeZone() {
		return defaultTimeZone;
	}
	static {
		projectDir = System.getProperty("PROJECTDIR");
		if (projectDir == null) {
			projectDir = System.getenv("PROJECTDIR");
		}
		logDirectory = projectDir == null ? TARGET_LOG_DIRECTORY : projectDir
				+ '/' + TARGET_LOG_DIRECTORY;
	}

	private static SimpleDateFormat dateFormat;

	static {
		dateFormat = new SimpleDateFormat("/yyyy/MM/dd/");
		// Day directories are cut in GMT, not local time.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT 00"));
	}

	// Map of Log by Log Name
	private static SortedMap<String, Log> logByNameMap = Collections
			.synchronizedSortedMap(new TreeMap<String, Log>());

	// Map of User Label by Log Name
	private static SortedMap<String, String> userLabelByNameMap = Collections
			.synchronizedSortedMap(new TreeMap<String, String>());

	private Logger logger;

	/**
	 * Creates an instance of @link Log object
	 * 
	 * @param fileName
	 *            name of the log
	 */
	public Log(String fileName) {
		this(fileName, null);
	}

	/**
	 * Log constructor
	 */
	public Log(String logName, String userLabel) {
		if (logName == null) {
			throw new IllegalStateException("logName cannot be null");
		}
		this.logName = logName;
		this.userLabel = userLabel;
		// adds Log to the main map
		Log oldLog = logByNameMap.put(this.logName, this);
		if (userLabel != null) {
			userLabelByNameMap.put(this.logName, this.userLabel);
		}
		logger = Logger.getLogger(logName);
		if ("".equals(logName)) {
			// Creating the root log ("") drops every root handler, including the console handler
			// added in the static block.
			removeRootHandlers();
		} else {
			if (oldLog == null) {
				setLogLevel(0);
			}
		}
	}

	public static void removeRootHandlers() {
		Logger logger = Logger.getLogger("");
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			logger.removeHandler(handler);
		}
	}

	public static void removeRootHandlers(Class handlerClass) {
		if (handlerClass ==null) {
			return ;
		}
		Logger logger = Logger.getLogger("");
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			if (handler != null && handlerClass.isAssignableFrom(handler.getClass())) {
				logger.removeHandler(handler);	
			}
		}
	}

	public static boolean isRootHandlerActive(Class handlerClass) {
		if (handlerClass ==null) {
			return false;
		}
		Logger logger = Logger.getLogger("");
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			if (handler != null && handlerClass.isAssignableFrom(handler.getClass())) {
				return true;
			}
		}
		return false;
	}

	public static void addRootHandler(Handler handler) {
        Logger logger = Logger.getLogger("");
        logger.addHandler(handler);
	}

	private String messagePrefix = null;

	public void setMessagePrefix(String messagePrefix) {
		this.messagePrefix = messagePrefix;
	}

	static Level level0;

	static {
		// Installs the console handler once, when the class is loaded. level0 is only the initial
		// level given to new records before the Ctrl level replaces it.
		 level0 = getLogLevelByInt(0);
		Logger logger = Logger.getLogger("");
		logger.addHandler(new LogConsoleHandler());
	}

	private static class MessageAndCode {
		public String message;
		public String code;

		public MessageAndCode(String message, String code) {
			this.message = message;
			this.code = code;
		}
	}

	public static String addCode(String code, String message) {
		return MESSAGE_CODE_SEPARATOR + code + MESSAGE_CODE_SEPARATOR + message;
	}

	/**
	 * Removes the first "|@|code|@|" pair from anywhere in the message and returns the code. With
	 * fewer than two separators the message is kept whole and the code is null.
	 */
	private MessageAndCode parseMessageAndCode(String message) {
		if (message == null) {
			return null;
		}
		int index1 = message.indexOf(MESSAGE_CODE_SEPARATOR);
		int index2 = message.indexOf(MESSAGE_CODE_SEPARATOR, index1
				+ MESSAGE_CODE_SEPARATOR.length());
		if (index1 < 0 || index2 < 0) {
			return new MessageAndCode(message, null);
		}
		return new MessageAndCode(message.substring(0, index1)
				+ message.substring(index2 + MESSAGE_CODE_SEPARATOR.length()),
				message.substring(index1 + MESSAGE_CODE_SEPARATOR.length(),
						index2));
	}

	protected ExtendedLogRecord createExtendedLogRecord(LogMessageType logMessageType,
			Ctrl ctrl, String sourceClass, String sourceMethod, Throwable ex,
			 String msgFromInput, Object... params) {
		String msg = null;
		String code = null;
		MessageAndCode messageAndCode = parseMessageAndCode(msgFromInput);
		if (messageAndCode != null) {
			msg = messageAndCode.message;
			code = messageAndCode.code;
		} else {
			msg = msgFromInput;
			code = null;
		}

		// The prefix is added after the code has been stripped, so it never separates the
		// separators.
		ExtendedLogRecord record = new ExtendedLogRecord(level0, messagePrefix == null ? msg : messagePrefix+msg);
		record.setCode(code);
		record.setTimeZone(timeZone != null ? timeZone : defaultTimeZone);
		record.setSizeLimit(sizeLimit);
		record.setLevel(getLogLevelByInt(ctrl.level));
		// is user action
		record.setIsUserAction(ctrl.isUserAction);
		// User name and IP are copied only for user actions, even if Ctrl holds them.
		if (ctrl.isUserAction) {
			// sets user name
			record.setUserName(ctrl.userName);
			record.setIP(ctrl.IP);
		}
		if (Ctrl.Type.rawNoParams.equals(ctrl.type)) {
			record.setRawRecord(true);
		}
		if (Ctrl.Type.timeNoParams.equals(ctrl.type)) {
			record.setTimePrefix(true);
		}
		// sets alert id
		if (ctrl.alertId != null) {
			record.setUser(ctrl.alertId);
		}
		// sets alert url
		if (ctrl.alertUrl != null) {
			record.setUserUrl(ctrl.alertUrl);
		}
		if (ctrl.timestamp !=null) {
			record.setMillis(ctrl.timestamp);
		}
		if (ctrl.alarmId !=null) {
			record.setAlarmId(ctrl.alarmId);
		}
		if (ctrl.blacklistUrl !=null) {
			record.setBlacklistUrl(ctrl.blacklistUrl);
		}
		record.setParameters(params);
		record.setLogMessageType(logMessageType);
		record.setLoggerName(logName);
		record.setSourceClassName(sourceClass);
		record.setSourceMethodName(sourceMethod);
		if (ex != null) {
			record.setThrown(ex);
		}
		return record;
	}

	/**
	 * Writes message into log
	 */
    @RPC(permissions = @RPC.Permission(name = "RemoteLogging"))
	public static void message(String loggerName, int logMessageType,
			Ctrl ctrl, String msg) {
		if (loggerName == null) {
			return;
		}
		Log log = null;
		synchronized (logByNameMap) {
			log = logByNameMap.get(loggerName);
			if (log == null) {
				log = new Log(loggerName);
				logByNameMap.put(loggerName, log);
			}
		}
		try {
			HttpContextBridge.Context context = HttpContextBridge.getContext();
			if (context != null) {
				ctrl.setIP(context.getRemoteAddr());
			}else {
				ctrl.setIP("localhost");
			}
		} catch (Exception e) {
			ctrl.setIP("unknown");
		}
		if (ctrl.IP == null) {
			ctrl.setIP("unknown");
		}
		log.message(new LogMessageType(logMessageType), ctrl, null, null, null, msg);
	}
	public void log(ExtendedLogRecord record) {
		logger.log(record);
	}

	/**
	 * Writes message into log
	 */
	protected void message(LogMessageType logMessageType, Ctrl ctrl, String sourceClass, String sourceMethod, Throwable ex, String msg, Object... params) {
		try {
			// Failures while building or logging are printed to stderr and never reach the caller.
			ExtendedLogRecord record = createExtendedLogRecord(logMessageType, ctrl == null ? new Ctrl() : ctrl, sourceClass, sourceMethod, ex, msg, params);
			logger.log(record);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the message of error type
	 * 
	 * @param ctrlStr
	 *            - control string of message
	 * @param msg
	 *            - message
	 * @param params
	 *            - optional parameters
	 */
	public void error(String ctrlStr, String msg, Object... params) {
		message(LogMessageType.ERROR, new Ctrl(ctrlStr), null, null, null, msg, params);
	}
	public void errorCtrl(Ctrl ctrl, String msg, Object... params) {
		message(LogMessageType.ERROR, ctrl, null, null, null, msg, params);
	}

	/**
	 * Writes the stack trace of exception to the log as the message of error
	 * type
	 * 
	 * @param ctrlStr
	 *            - control string of message
	 * @param ex
	 *            - the thrown exception, nothing is written if null
	 */
	public void exception(String ctrlStr, Throwable ex) {
		if (ex == null) {
			return;
		}
		// An empty message is passed so that the output comes from the thrown exception alone.
		message(LogMessageType.ERROR, new Ctrl(ctrlStr), null, null, ex, "");
	}
	public void exceptionCtrl(Ctrl ctrl, Throwable ex) {
		if (ex == null) {
			return;
		}
		message(LogMessageType.ERROR, ctrl, null, null, ex, "");
	}

	/**
	 * Writes the stack trace of exception to the log as the message of error
	 * type
	 * 
	 * @param ctrlStr
	 *            - control string of message
	 * @param sourceClass
	 *            - name of the source class
	 * @param sourceMethod
	 *            - name of the source method
	 * @param ex
	 *            - the thrown exception, nothing is written if null
	 */
	public void exception(String ctrlStr, String sourceClass, String sourceMethod, Throwable ex) {
		if (ex == null) {
			return;
		}
		message(LogMessageType.ERROR, new Ctrl(ctrlStr), sourceClass, sourceMethod, ex, "");
	}
	public void exceptionCtrl(Ctrl ctrl, String sourceClass, String sourceMethod, Throwable ex) {
		if (ex == null) {
			return;
		}
		message(LogMessageType.ERROR, ctrl, sourceClass, sourceMethod, ex, "");
	}

	/**
	 * Writes the message of warning type
	 * 
	 * @param ctrlStr
	 *            - control string of message
	 * @param msg
	 *            - message
	 * @param params
	 *            - optional parameters
	 */
	public void warning(String ctrlStr, String msg, Object... params) {
		message(LogMessageType.WARNING, new Ctrl(ctrlStr), null, null, null, msg, params);
	}
	public void warningCtrl(Ctrl ctrl, String msg, Object... params) {
		message(LogMessageType.WARNING, ctrl, null, null, null, msg, params);
	}

	/**
	 * Writes the message of note type
	 * 
	 * @param ctrlStr
	 *            - control string of message
	 * @param msg
	 *            - message
	 * @param params
	 *            - optional parameters
	 */
	public void note(String ctrlStr, String msg, Object... params) {
		message(LogMessageType.NOTE, new Ctrl(ctrlStr), null, null, null, msg, params);
	}
	public void noteCtrl(Ctrl ctrl, String msg, Object... params) {
		message(LogMessageType.NOTE, ctrl, null, null, null, msg, params);
	}

	/**
	 * Checks if the log for specified logName exists
	 * 
	 * @param logName
	 *            - log name string.
	 * 
	 * @return true if the log for specified logName there is
	 */
	public static boolean existsLog(String logName) {
		return logByNameMap.containsKey(logName);
	}

	/**
	 * returns reference to the log with specified logName
	 * 
	 * @param name
	 *            - log name string.
	 * 
	 * @return reference to the log with specified logName, null if such log
	 *         not found
	 */
	public static Log getLogByName(String name) {
		return logByNameMap.get(name);
	}

	/**
	 * user label of this log
	 */
	public String getUserLabel() {
		return userLabel;
	}

	/**
	 * gets user label of log by logName
	 */
	public static String getUserLabel(String name) {
		return userLabelByNameMap.get(name);
	}

	public static SortedMap<String, String> getUserLabelByNameMap() {
		return Collections.unmodifiableSortedMap(userLabelByNameMap);
	}

	/**
	 * returns reference to the log with specified logName
	 * 
	 * @param name
	 *            - log name string.
	 * 
	 * @return reference to the log with specified logName, null if such log
	 *         not found
	 */
	public static Log getUserLogByName(String name) {
		return logByNameMap.get(name);
	}

	@Deprecated
	public boolean registerToMainLog() {
		return true;
	}

}
