/*
 * Formatter contract: turns a record into the outgoing syslog line, with null meaning skip the
 * record.
 */
package com.caltenia.log;

import javax.servlet.http.HttpServletRequest;

public interface SyslogUsersLogFormatter
{
    public String format(HttpServletRequest request, ExtendedLogRecord record);
}
