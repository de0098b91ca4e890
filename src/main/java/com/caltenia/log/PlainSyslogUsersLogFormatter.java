package com.caltenia.log;

import javax.servlet.http.HttpServletRequest;

/**
 * Formats a user action for syslog as users.log has it: "User NAME at ADDRESS : MESSAGE", the
 * message with its parameters, after its code as "(CODE) " where it has one.
 */
public class PlainSyslogUsersLogFormatter implements SyslogUsersLogFormatter
{
    public static class Config implements SyslogUsersLogFormatterConfig
    {
        public SyslogUsersLogFormatter createInstance()
        {
            return new PlainSyslogUsersLogFormatter();
        }
    }

    public String format(HttpServletRequest request, ExtendedLogRecord record)
    {
        String msg = record.getMessage();
        Object[] params = record.getParameters();
        // The message is formatted only when it has parameters and a '%'. "Role %s added" with
        // {admin} and code X gives "User u at ip : (X) Role admin added".
        if (params != null && params.length > 0 && msg.indexOf('%') > -1)
            msg = String.format(msg, params);
        String code = record.getCode() == null ? "" : "(" + record.getCode() + ") ";
        return "User " + record.getUserName() + " at " + record.getIP() + " : " + code + msg;
    }
}
