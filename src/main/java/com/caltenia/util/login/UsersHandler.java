package com.caltenia.util.login;

import com.caltenia.log.ExtendedLogRecord;
import com.caltenia.log.Log;
import com.caltenia.log.LogMessageType;
import com.caltenia.xplatform.rpc.HttpContextBridge;

import java.lang.reflect.Method;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;

/** Tato třída zapisuje logy z objektů LogRecord do
 * log souboru users.log.
 */
public class UsersHandler extends Handler {
	public static final Log usersLog = new Log("users");
	private static final Log logCodesLog = new Log("logCodes");
  private static final Log SYSLOG_USERS_HANDLER_LOG = new Log("SyslogUsersHandler");
  private static final String SYSLOG_USERS_HANDLER_NAME = "com.caltenia.log.SyslogUsersHandler";
  private static final String SYSLOG_USERS_HANDLER_PUBLISH_METHOD_NAME = "publish";
  private static Method dependentHandlerPublishMethod;
  
  static {
	  // Loads the syslog handler by reflection so this class still works when that class is absent
	  // or cannot be loaded; dependentHandlerPublishMethod then stays null and only local logging
	  // happens.
	  synchronized (UsersHandler.class) {
          try {
 		    Class<? extends Handler> clazz =
 		    	Class.forName(SYSLOG_USERS_HANDLER_NAME).asSubclass(Handler.class);
 		    dependentHandlerPublishMethod = clazz.getMethod(SYSLOG_USERS_HANDLER_PUBLISH_METHOD_NAME, HttpServletRequest.class, String.class, String.class, int.class, String.class, Object[].class);
          } catch (Exception e) {
              SYSLOG_USERS_HANDLER_LOG.exception(null, e);
		  } catch (NoClassDefFoundError e) { // can happen if class is compiled with verson of java supported from java6 and higher
		      usersLog.noteCtrl(Log.Ctrl.L0, SYSLOG_USERS_HANDLER_NAME+" can not be loaded probably due to java5 version");
		  } catch (UnsupportedClassVersionError e) { // can happen if class is compiled with verson of java supported from java6 and higher
		      usersLog.noteCtrl(Log.Ctrl.L0, SYSLOG_USERS_HANDLER_NAME+" can not be loaded probably due to java5 version");
		  }
	  }
  }
  
  /**
   * Konstruktor nic nedělá.
   */
  public UsersHandler() {  }

  /**
   * Closes all resources.
   */
  @Override public void close() throws SecurityException {}
  /**
   * Flushes all pending log messages.
   */
  @Override public void flush() {}

/**
 * Předá text zprávy k zaloggování
 * Do této zprávy se přidává jméno uživatele a jeho ip adresa.
 */
public static void publish(int level, String msg, Object[] params)
{
      publish(null, null, level, msg, params);
}
  public static void publish(String user, String ip, int level, String msg, Object...params)
  {
      publish(null, user, ip, level, msg, params);
  }

  public static void publish(HttpServletRequest req, String user, String ip, int level, String msg, Object...params)
  {
      // The local log is written first, so a failing syslog call cannot suppress it.
      publishInternal(user, ip, level, msg, params);
      if(dependentHandlerPublishMethod != null)
      try {
          // Static method, hence a null target; the argument order must match the signature looked
          // up above.
          dependentHandlerPublishMethod.invoke(null, req, user, ip, level, msg, params);
      } catch (Exception exc) {
          SYSLOG_USERS_HANDLER_LOG.exception(null, exc);
      }
  }
  
  private static void publishInternal(String user, String ip, int level,
          String msg, Object[] params)
  {
    String username = user;
    String remoteAddr = ip;
	  HttpContextBridge.Context httpContext = HttpContextBridge.getContext();
      // Explicit user and IP win; the HTTP context fills only the missing ones, and each may still
      // be null and print as "null".
      if(username == null && httpContext != null)
      {
          username = httpContext.getRemoteUser();
      }
      if(remoteAddr == null && httpContext != null)
      {
          remoteAddr = httpContext.getRemoteAddr();
      }
      String finalMsg = "User " + username + " at " + remoteAddr + " : "+ msg;
      
      // vlastni log
      write(usersLog, level, finalMsg, params);

      // pokud existuje user-name
      Log userLog = null;

      if(username != null)
        {
          // The per-user log may be null for unknown users; then only users.log gets the message.
          userLog = UserManagement.getUserActionsLog(username);
        }

      // Ten samy log jeste do logu konkretniho uzivatele.
      if (userLog != null)
      {
        write(userLog, level, finalMsg, params);
      }
      
  }


/** Zapíše požadovaný log. */
static void write(Log log, int level, String msg, Object[] params)
{
  // podle typu zpravy pomoci Log.note, warning, error
  if (level == LogMessageType.NOTE.getValue())
  {
    log.note(null, msg, params);
  }
  else if (level == LogMessageType.WARNING.getValue())
  {
    log.warning(null, msg, params);
  }
  else if (level == LogMessageType.ERROR.getValue())
  {
    log.error(null, msg, params);
  }


}

  /**
   * Tato metoda je volana z frameworku Java aby zapsal log.
   * @param record
   */
    @Override
    public void publish(LogRecord record)
    {
    	if(!(record instanceof ExtendedLogRecord)) return;
    	ExtendedLogRecord erecord = (ExtendedLogRecord)record;

    	// Only records flagged as user actions reach users.log; other records are ignored.
    	if(!erecord.getIsUserAction()) return;
    	
    	// A missing code is recorded in logCodes.log, but the action is still logged.
    	if(erecord.getCode() == null) {
    		logCodesLog.note(null, "No log code for user action \"%s\"", record.getMessage());
    	}
    	        
    	// When either the name or the IP is missing, both come from the HTTP context instead.
    	if(erecord.getUserName() != null && erecord.getIP() != null) {
    		// log record has username and IP, we will use them
    		publish(erecord.getUserName(), erecord.getIP(), erecord.getLogMessageType().getValue(), erecord.getMessageWithCode(), record.getParameters());
    		return;
    	}
    	
    	// log record doesn't provide IP, obtain context and socket info
    	try {
	    	HttpContextBridge.Context ctx = HttpContextBridge.getContext();
	
	    	// tohle nechci zachytit. Takova akce nesmi bejt, kdyz user neni logged
	    	if(ctx == null) {
				usersLog.note("l(3)", "No context found, action is not initiated by user: %s", erecord.getMessageWithCode());
	    		return;
	    	}
	    		
	   		// This path calls publishInternal directly, so the syslog handler is not called for
	   		// context-derived records.
	   		publishInternal(null, null, erecord.getLogMessageType().getValue(), erecord.getMessageWithCode(), record.getParameters());
    	} catch(Exception e) {
    		usersLog.exception(null, e);
    	}
    }
}
