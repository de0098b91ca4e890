/*
 * Carries one log entry plus the extra fields that Log.createExtendedLogRecord copies from a Ctrl
 * and from the owning Log: message type, message code, alert and user data, time zone, size limit,
 * alarm id and output flags. Handlers read these fields afterwards; LogConsoleHandler, for
 * example, replaces the message with its formatted text and then sets the raw flag.
 */
package com.caltenia.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ExtendedLogRecord extends LogRecord {
	private static final long serialVersionUID = -4073054378452187130L;
	/**
	 * Being transient, it is not serialized, and field initializers do not run on deserialization,
	 * so a deserialized record holds null here.
	 */
	private transient LogMessageType logMessageType = LogMessageType.NOTE;
	private boolean rawRecord = false;
	private boolean timePrefix = false;
	private boolean isUserAction;
	private String user;
	private String userName;
	private String IP;
	private String userUrl;
	private String timeZone;
	private Long sizeLimit;
	private String code;
	private Object alarmId;
	private String blacklistUrl;

	// constructors
	public ExtendedLogRecord(Level level, String msg) {
		super(level, msg);
	}

	/**
	 * Rebuilds the coded form that Log parses on input: with code "E7" and message "disk full" it
	 * returns "|@|E7|@|disk full", and with no code it returns just the message.
	 */
	public String getMessageWithCode() {
		if (this.getCode() == null)
			return this.getMessage();
		return Log.addCode(this.getCode(), this.getMessage());
	}

	// sets LogMessageType
	public void setLogMessageType(LogMessageType logMessageType) {
		this.logMessageType = logMessageType;
	}

	// gets LogMessageType
	public LogMessageType getLogMessageType() {
		return logMessageType;
	}

	// if it is true then log record message will be written without prefix
	public void setRawRecord(boolean rawRecord) {
		this.rawRecord = rawRecord;
	}

	public boolean getRawRecord() {
		return rawRecord;
	}

	// if it is true then log record message will be written with time prefix
	public void setTimePrefix(boolean timePrefix) {
		this.timePrefix = timePrefix;
	}

	public boolean getTimePrefix() {
		return timePrefix;
	}

	// gets the alert id
	public String getUser() {
		return user;
	}

	// sets the alert id
	public void setUser(String user) {
		this.user = user;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public String getIP() {
		return IP;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Package-private, like the time zone and size limit setters, so only classes in this package,
	 * such as Log, can set these values.
	 */
	void setIsUserAction(boolean x) {
		this.isUserAction = x;
	}

	public boolean getIsUserAction() {
		return isUserAction;
	}

	void setTimeZone(String x) {
		this.timeZone = x;
	}

	public String getTimeZone() {
		return this.timeZone;
	}

	void setSizeLimit(Long x) {
		this.sizeLimit = x;
	}

	public Long getSizeLimit() {
		return this.sizeLimit;
	}

	/**
	 * Maps the record's level onto the integer scale used by Log. FINE gives 0, ALL gives 5 and
	 * OFF gives -5. Any other level gives 5 minus intValue/100, so INFO (800) gives -3.
	 */
	public int getLogLevel() {
		return Log.getIntLogLevel(getLevel());
	}

	public void setAlarmId(Object alarmId) {
		this.alarmId = alarmId;
	}

	public Object getAlarmId() {
		return alarmId;
	}
	
	/**
	  * Put this ExtendedLogRecord into string.
	  */
	@Override
	public String toString() {
		// log message and type
		return logMessageType + ": " + getMessage();
	}



	public void setBlacklistUrl(String blacklistUrl) {
		this.blacklistUrl = blacklistUrl;
	}

	public String getBlacklistUrl() {
		return blacklistUrl;
	}


}
