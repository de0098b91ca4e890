/*
 * Factory contract held in the handler's config for building its formatter.
 */
package com.caltenia.log;

public interface SyslogUsersLogFormatterConfig
{
    public SyslogUsersLogFormatter createInstance();
}
