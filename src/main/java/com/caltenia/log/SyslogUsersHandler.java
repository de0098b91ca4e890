/*
 * Sends user-action log records to a remote syslog server through a Log4j2 syslog appender and
 * writes each sent line to the local "syslogUsers" log as well. Loading the class reads the XML
 * config and calls initialize, which registers the appender and its own logger in the running
 * Log4j2 configuration and builds the formatter named by the config. The static config, logger and
 * logFormatter are shared by every call, and isEnabled gates each publish path. A failure during
 * initialize clears config, so later calls do nothing. Records come in through the
 * java.util.logging publish or the static publish that builds a record from user data, and both
 * end in the synchronized publish(req, record), which formats and sends them.
 */
package com.caltenia.log;

import com.google.common.base.Charsets;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.rpc.HttpContextBridge;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.SyslogAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.net.Facility;

/**
 * Only the static entry points and the Handler publish do work; the Handler keeps no per-instance
 * state.
 */
public class SyslogUsersHandler extends Handler
{
    /**
     * Holds the handler's own diagnostics, kept apart from the lines it forwards.
     */
    private static final Log LOG = new Log("syslogUsersHandler");
    /**
     * Gets a local copy of every formatted line, with a "(Probably failed)" prefix when sending
     * threw.
     */
    private static final Log SYSLOG_USERS_LOG = new Log("syslogUsers");

    /**
     * Mapped from XML by X2O. Because enabled defaults to false, a file that leaves it out keeps
     * the handler off. facility must be the name of a Log4j2 Facility constant; otherwise valueOf
     * throws during initialize and the handler turns off.
     */
    public static class Config
    {
        /**
         * A relative path, so it is resolved against the process's working directory.
         */
        public static final String CONFIG_FILE = "../cfg/station/syslogUsersCfg.xml";

        /**
         * Boxed so that a null from mapping is possible; isEnabled treats null the same as false.
         */
        public Boolean enabled = false;
        public SyslogUsersLogFormatterConfig logFormatterConfig;

        public String host;
        public String protocol;
        public int port;
        public String facility;
        public String escapeNL;
        public String appName;
        public String msgId;
        public String format;
        public String timeZone;

        public static Config readConfig()
        {
            return readConfig(CONFIG_FILE);
        }

        /**
         * Returns null instead of throwing when the file is missing or cannot be mapped, and
         * callers read null as "syslog disabled".
         */
        public static Config readConfig(String configFilePath) {
            Config cfg = null;
            File f = new File(configFilePath);

            if (f != null && f.exists()) {
                try {
                    cfg = (Config) X2O.mapFromXML(f);
                } catch (IOException e) {
                    cfg = null;
                    LOG.exception(null, e);
                } catch (XException e) {
                    cfg = null;
                    LOG.exception(null, e);
                }

                // cfg is null here after either catch, and also if the mapping itself returned
                // null.
                if (cfg == null)
                    LOG.error(null, "Failed to read SYSLOG configuration. SYSLOG connection will be turned off.");
            } else {
                LOG.error(null, "Unable to find file %s to configure SYSLOG connection. SYSLOG connection will be turned off.", configFilePath);
                cfg = null;
            }

            if (cfg == null)
                LOG.error(null, "SYSLOG connection has been turned off.");
            else
                LOG.note(null, "SYSLOG configuration successfully read from %s", configFilePath);

            return cfg;
        }
    }

    /**
     * initialize refers to this appender name twice, in the AppenderRef and the registration, so
     * the two must stay equal.
     */
    private static final String LOG4J2_APPENDER_NAME = "IMS-SyslogUsersAppender";
    private static final String LOG4J2_LOGGER_NAME = "IMS-SyslogLogger";
    private static final int LOG4J2_IANA_CODE_APACHE = 18060;
    private static final String LOG4J2_MDC_ID = "mdc";
    private static final String LOG4J2_DEFAULT_STRUCTURED_DATA_ID = "IMS";

    /**
     * logger, config and logFormatter are null until initialize succeeds, and isEnabled keeps
     * publish from reaching them while they are null.
     */
    private static Logger logger = null;
    private static Config config = null;
    private static SyslogUsersLogFormatter logFormatter = null;

    static {
        // Runs once at class load, so a missing or broken file leaves the handler disabled until
        // initialize is called again.
        initialize(Config.readConfig());
    }

    /**
     * Synchronized with the static publish so a record is never formatted while the logger or
     * formatter are being replaced. The new config is stored first so that isEnabled reflects it,
     * and any exception later clears it again.
     */
    public static synchronized void initialize(Config config) {
        SyslogUsersHandler.config = config;

        if (isEnabled()) {
            LOG.note(null, "Starting initialization of SyslogUsersHandler.");
            try {
                // The cast works only when log4j-core provides the context. If it fails, the
                // exception is caught below and the handler is disabled.
                LoggerContext context = (LoggerContext) LogManager.getContext();
                Configuration log4j2Config = context.getConfiguration();

                // The arguments go in by position in Log4j2's createAppender. The nulls and zeros
                // leave SSL, timeouts, prefixes, include lists, filter and exception pattern at
                // their defaults, and the message goes out in UTF-8.
                Appender appender = SyslogAppender.createAppender(
                        config.host,
                        config.port,
                        config.protocol,
                        null,
                        0,
                        0,
                        true,
                        LOG4J2_APPENDER_NAME,
                        true,
                        false,
                        Facility.valueOf(config.facility),
                        LOG4J2_DEFAULT_STRUCTURED_DATA_ID,
                        LOG4J2_IANA_CODE_APACHE,
                        true,
                        LOG4J2_MDC_ID,
                        null,
                        null,
                        true,
                        config.escapeNL,
                        config.appName,
                        config.msgId,
                        null,
                        null,
                        null,
                        config.format,
                        null,
                        null,
                        Charsets.UTF_8,
                        null,
                        null,
                        false
                );

                // Started before it is attached, so the first event routed to it does not reach a
                // stopped appender.
                appender.start();

                AppenderRef ref = AppenderRef.createAppenderRef(LOG4J2_APPENDER_NAME, null, null);
                AppenderRef[] refs = new AppenderRef[] { ref };
                // Additivity is "false", so these events do not also go to the root logger's
                // appenders. Level INFO matches the logger.info call in publish.
                LoggerConfig loggerConfig = LoggerConfig.createLogger(
                        Boolean.FALSE.toString(),
                        Level.INFO,
                        LOG4J2_LOGGER_NAME,
                        null,
                        refs,
                        null,
                        log4j2Config,
                        null
                );

                // The AppenderRef only names the appender, so the started instance has to be bound
                // to the logger config here.
                loggerConfig.addAppender(appender, null, null);
                log4j2Config.addAppender(appender);
                log4j2Config.addLogger(LOG4J2_LOGGER_NAME, loggerConfig);
                // Without updateLoggers, loggers that already exist would not pick up the new
                // logger config.
                context.updateLoggers(log4j2Config);

                // Fetched after the update so that it is bound to the new configuration.
                logger = LogManager.getContext().getLogger(LOG4J2_LOGGER_NAME);

                // This check comes after the appender is registered. Throwing here turns the
                // handler off through the catch, but the appender and logger stay in Log4j2.
                if (SyslogUsersHandler.config.logFormatterConfig == null)
                    throw new IllegalArgumentException("No configuration of log-formatter for syslogUsersHandler supplied.");

                logFormatter = SyslogUsersHandler.config.logFormatterConfig.createInstance();

                LOG.note(null, "SyslogUsersHandler initialization completed.");
            } catch (Exception e) {
                // With config cleared, isEnabled returns false and every publish returns at once.
                SyslogUsersHandler.config = null;

                Log.Ctrl ctrl = new Log.Ctrl(-1);

                LOG.exceptionCtrl(ctrl, e);
                LOG.errorCtrl(ctrl, "Failed to initialize SYSLOG. SYSLOG connection has been turned off.");
            }
        } else {
            LOG.note(null, "Skipping initialization of SyslogUsersHandler.");
        }

        // Reports the final state, including a failure during initialization.
        if (isEnabled()) {
            LOG.note(null, "SYSLOG connection status: enabled");
        } else {
            LOG.note(null, "SYSLOG connection status: disabled");
        }
    }

    // Builds a user action record from the given values and publishes it
    public static void publish(HttpServletRequest req, String user, String addr, int type, String rawMsg, Object... params)
    {
        // Returns before building a record, so a disabled handler costs nothing.
        if (!isEnabled())
            return;

        Log.Ctrl ctrl = new Log.Ctrl();

        ctrl.setUserName(user);
        ctrl.setIP(addr);
        ctrl.setUserAction();

        // The request goes straight to the synchronized publish and skips the HTTP-context check
        // used by the Handler path.
        ExtendedLogRecord erecord = SYSLOG_USERS_LOG.createExtendedLogRecord(LogMessageType.getByValue(type), ctrl, null, null, null, rawMsg, params);

        publish(req, erecord);
    }

    /**
     * The java.util.logging entry point. It passes a record on only if it is an ExtendedLogRecord,
     * the handler is enabled, the record is flagged as a user action, and an HTTP context exists
     * on this thread.
     */
    @Override
    public void publish(LogRecord record)
    {
        if (!(record instanceof ExtendedLogRecord)) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        ExtendedLogRecord erecord = (ExtendedLogRecord)record;

        if (!erecord.getIsUserAction()) {
            return;
        }

        HttpContextBridge.Context context = HttpContextBridge.getContext();

        // No context means the record was not logged while a request was being served, so it is
        // logged locally and dropped.
        if (context == null) {
            LOG.note("l(3)", "Unable to publish a record into SYSLOG: No context found, action is not initiated by user: %s", record);

            return;
        }

        // No request is available here, so the formatter is called with a null request and must
        // accept that.
        publish(null, (ExtendedLogRecord)record);
    }

    /**
     * Synchronized so that formatting and sending are serialized and never overlap initialize. A
     * null result from the formatter drops the record without sending it.
     */
    public static synchronized void publish(HttpServletRequest req, ExtendedLogRecord erecord)
    {
        if (!isEnabled()) {
            return;
        }

        String formattedRecord = null;
        try {
            formattedRecord = logFormatter.format(req, erecord);

            if (formattedRecord == null) {
                return;
            }

            // The line is sent to syslog before the local copy is written, so a send that throws
            // leaves only the prefixed copy. If format itself threw, that copy shows null.
            logger.info(formattedRecord);
            SYSLOG_USERS_LOG.note(null, formattedRecord);
        } catch (Exception e) {
            LOG.exception(null, e);
            LOG.error(null, "Failed to process the message for SYSLOG: %s", erecord == null ? null : "(" + erecord.getCode() + ") " + erecord.getMessage());
            SYSLOG_USERS_LOG.note(null, "(Probably failed): " + formattedRecord);
        }
    }

    private static boolean isEnabled()
    {
        // Null-safe at both levels: a missing config or a null enabled flag both count as
        // disabled.
        return config != null && config.enabled != null && config.enabled;
    }

    /**
     * flush and close do nothing because the appender belongs to the Log4j2 context.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
    }
}
