package com.caltenia.util.login;

import com.caltenia.agentspace.Agent;
import com.caltenia.agentspace.SpaceFactory;
import com.caltenia.agentspace.agents.BITEAgent;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.i18n.I18n;
import com.caltenia.log.Log;
import com.caltenia.mgmt.BITEBlock;
import com.caltenia.schd.Proxy;
import com.caltenia.schd.ha.HAStatus;
import com.caltenia.xplatform.ToXMLStringDecorator;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.caltenia.xplatform.rpc.RPC;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Agent, ktery periodicky synchronizuje uzivatele ze zdrojoveho do ciloveho user managementu.
 * 
 * Synchronizaci lze spustit i manualne pres metody synchronize() a synchronizeManualInternal().
 */
public class UserSyncAgent extends Agent
{
  public static final String CONFIG_BLOCK_NAME = "c/UserSyncAgent";
  public static final String CONFIG_FILE_NAME = "../cfg/station/userSync.xml";

  public static final String USER_MANAGEMENT_DB_CLASSNAME = "UserManagementDB";
  public static final String USER_MANAGEMENT_AD_CLASSNAME = "UserManagementAD";

  /** Object with configuration. 
   * 
   * Vychozi perioda synchronizace je 30 minut.
   */
  public static class Config
  {
    public double enabled = 0; 

    public int logLevel = 0;

    /** Nastaveno v milisekundach.. Defaultne 30 minut.. */
    public long period = 30 * 60 * 1000;
    
    /** milisekundy od zacatku obdobi nastaveneho v period..*/
    public long offset = 1500;
    


    public UserManagementFactory src;
    public UserManagementFactory dest;
    
  }

  public static class UserSynchronizationException extends Exception 
  {
    private static final long serialVersionUID = 1L;

    public UserSynchronizationException(String message)
    {
      super(message);
    }
  }
  
  private final Log log = createLog();

  private Proxy syncTimer;

  @Override 
  public void init(String[] args) 
  { 
    LoaderAgent.Item item = new LoaderAgent.Item(CONFIG_BLOCK_NAME, CONFIG_FILE_NAME, Config.class, true);
    item.onChange.add(new CfgChange());
    LoaderAgent.register(item, log);

    // sleduje se status clusteru, aby se poznalo probuzeni uzlu
    clusterStatusProxy = attachTrigger(CLUSTER_STATUS_BLOCK_NAME, 0);
    putTrigger(clusterStatusProxy);
  }

  /** Proxy pro status cluster node.. */
  private Proxy clusterStatusProxy;

  /** Nazev STATUS bloku cluster nodu.  */
  public static final String CLUSTER_STATUS_BLOCK_NAME = "STATUS/CLUSTER";

  /** Instance sync operace. */
  private BasicUserSync sync;

  public void senseSelectAct(Proxy proxy) 
  {
    final long now = proxy.getTimestamp();
    BITEBlock bb= null;
    // The previous BITE block tells whether the node was standby at the last check; its status
    // text is compared against bbState below.
    BITEBlock oldBb = (BITEBlock)space.read(BITE_ID);
    String bbState = "NO SYNCHRONIZATION while NODE is STANDBY";
    
    // na read-only standby se synchronizace neprovadi, jen se ulozi BITE. 
    if(HAStatus.isReadOnlyStandby())
    {
      // zaloguje se jen tehdy, kdyz ten status jeste neexistuje nebo se lisi od aktualniho 
      if(oldBb == null || !oldBb.statusStringEN.equals(bbState))
        log.note("l(0)", "Aborting on read-only standby");
      // vytvori se BITE  
      bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 0, bbState, new Object[] {new Date()});
      // a ulozi
      if(bb != null) 
      {
        space.write(BITE_ID, bb, BITE_BLOCK_VALIDITY);
        log.note("l(3)", "Result of the check is: %s", bb.statusString);
      }
      else log.error(null, "Bite block is null, it will be not stored to space");
       
      // Standby returns before the timer check, so timer ticks never sync on a read-only standby
      // node.
      return;
    }
    
    // take a look if the cluster node has just awaken
    // tedy BITE jeste neexistuje nebo uzel byl naposledy standby.
    else if(oldBb == null || oldBb.statusStringEN.equals(bbState))
    {
      bbState = "NODE AWAKEN. Awaiting synchronization..";
      
      // vytvori se BITE  
      bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 0, bbState, new Object[] {new Date()});
      // a ulozi
      if(bb != null) 
      {
        space.write(BITE_ID, bb, BITE_BLOCK_VALIDITY);
        log.note("l(3)", "Result of the check is: %s", bb.statusString);
      }
      else log.error(null, "Bite block is null, it will be not stored to space");
    }
    
    // The cluster-status trigger also calls this method; only timer ticks run a sync. syncTimer is
    // null until the first config arrives.
    if (syncTimer != null && syncTimer.equals(proxy)) // V pripade, ze proxy spusti timer, tak je cas spustit sync users.
    {
      try
      {
        // Log. 
        log.noteCtrl(Log.Ctrl.L3, "Sync timer %s (proxy ID: %s).", DATE_FORMAT.format(new Date(now)), proxy);

        // a provede synchronizaci. 
        sync.syncChanges();

        // vytvori se BITE  
        String str ="Users synced OK! Sync time: %s"; 
        bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 0, str, new Object[] {new Date()});
      }
      
      catch (BasicUserSync.BasicUserSyncAlreadyRunningException e)
      {
        // vytvori se BITE  
        String str = "WARNING: Users NOT automatically synced! Currently the manual sync is running. At %s.";
        // Severity 1 marks a warning: the manual sync holds the BasicUserSync lock, so this tick
        // is skipped and the next period retries.
        bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 1, str, new Object[] {new Date()});
      }
      catch (Exception e)
      {
        log.exception("l(0)", e);
        // vytvori se BITE  
        String str = "ERROR: Users NOT synced! At %s, refer to log file - UserSyncAgent.log for more information.";
        // Severity 2 marks an error; the exception itself is only in this agent's log.
        bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 2, str, new Object[] {new Date()});
      }

      // a vytvorene BITE ulozi
      if(bb != null) 
      {
        space.write(BITE_ID, bb, BITE_BLOCK_VALIDITY);
        log.note(null, "Result of the check is: %s", bb.statusString);
      }
      else log.error(null, "Bite block is null, it will be not stored to space");
    }
  
  }

  /** Interni manualni synchronizace bez kontroly uzivatele. Pouzije konfiguraci ze souboru CONFIG_FILE_NAME.
   */
  public static boolean synchronizeManualInternal() throws Exception
  {
    Log log = createLog();
    log.setLogLevel(0);
    log.setMessagePrefix("Manual Internal UserSyncAgent ");
    log.noteCtrl(Log.Ctrl.L0, "*** Manual INTERNAL user synchronization invoked ***");
    
    // Skips the admin check of synchronize(); only in-process code may call this.
    return synchronize(CONFIG_FILE_NAME, "Manual Internal UserSyncAgent ");
  }
  
  /** Manualni synchronizace volana pres RPC. Provest ji smi jen admin uzivatel.
   * 
   */
  @RPC(permissions = @RPC.Permission(name = "UserManagementSynchronization"))
  public static boolean synchronize() throws Exception
  {
    Log log = createLog();
    log.setLogLevel(0);
    log.setMessagePrefix("Manual UserSyncAgent ");
    
    // Zjisti, kdo synchronizaci spustil..
    HttpContextBridge.Context context = HttpContextBridge.getContext();
    String promptingUser = null;
    
    if(context != null) 
    {
      promptingUser = context.getRemoteUser();
    }
    else log.error("l(0)", "Retreived HttpContextBridge.Context is null, could not inspect prompting user.");
 
    // Pokud je to admin uzivatel
    if (promptingUser != null && UserManagement.isAdminAccount(promptingUser))
    {
      log.noteCtrl(Log.Ctrl.L0, "*** Manual user synchronization invoked by user: %s ***", promptingUser);
      return synchronize(CONFIG_FILE_NAME, "Manual UserSyncAgent ");
    }
    
    // V pripade, ze uzivatel neni admin, throw exception..
    log.warning("l(0)", "Non admin user: %s tries to synchronize users manually! ABORTING...", promptingUser == null ? NULL_USER_TEXT : promptingUser);
    // Throws instead of returning false so the RPC caller sees the refusal.
    throw new UserSynchronizationException("Synchronization ABORTED. Non permitted user " + promptingUser + " triggered synchronization. Please check adn adjust security configuration.");
  }
  
  public static boolean synchronize(String configFile, String logPrefix) throws Exception
  {
    Log log = createLog();
    BITEBlock bb;

    // Nacte agentovou konfiguraci. 
    Config cfg = (Config)X2O.mapFromXML(resolveConfigFile(configFile));
    log.setLogLevel(cfg.logLevel);
    String msgPrefix = logPrefix;
    log.setMessagePrefix(msgPrefix);
    
    // Nikdy neprovadi na HA standby.
    if(HAStatus.isReadOnlyStandby())
    {
      log.note("l(0)", "Aborting on read-only standby");
      bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 0, "NO SYNCHRONIZATION while NODE is STANDBY", new Object[] {new Date()});
      if(bb != null) { SpaceFactory.getInstance().write(BITE_ID, bb, BITE_BLOCK_VALIDITY); log.note(null, "Result of the check is: %s", bb.statusString); }
      else log.error(null, "Bite block is null, it will be not stored to space");
      return false;
    }

    // Ziska zdrojovou a cilovou instanci podle konfigurace. 
    IUserManagement src = null;
    // A source whose config class matches the configured UserManagement type reuses the running
    // singleton instead of opening a second connection.
    if (cfg.src != null && cfg.src.getClass().getSimpleName().equals(UserManagement.getUserManagementInstanceConfigName()))
    {
      // Uprednostni pouzit to, co je instancovano v ramci UserManagement.
      src = UserManagement.instance();
    }
    // jinak se instance vytvori z konfigurace. 
    else src = cfg.src == null ? null : cfg.src.getUserManagement();

    
    IUserManagement dest = null;
    if (cfg.dest != null && cfg.dest.getClass().getSimpleName().equals(UserManagement.getUserManagementInstanceConfigName()))
    {
      // uprednostni pouzit to, co je instancovano v ramci UserManagement.
      dest = UserManagement.instance();
    }
    // jinak se instance vytvori z konfigurace. 
    else dest = cfg.dest == null ? null : cfg.dest.getUserManagement();
      
    // Usage is forced only on instances built from config; the shared UserManagement instance
    // keeps its own usage type. Here the DB and AD classes are switched, as in restart().
    if(dest != null && !cfg.dest.getClass().getSimpleName().equals(UserManagement.getUserManagementInstanceConfigName())) 
    {
      // if user management instance used as destination is DB or AD, set usage to INTERNAL,
      // otherwise it will not permit to write and prerequisites for synchronisation will be not met.
      if(dest.getClass().getSimpleName().equals(USER_MANAGEMENT_DB_CLASSNAME) || dest.getClass().getSimpleName().equals(USER_MANAGEMENT_AD_CLASSNAME)) dest.setUsageType(UserManagementDBConfig.Usage.INTERNAL);
    }
    
    // Informace o synchronizaci
    log.noteCtrl(Log.Ctrl.L0, "Synchronization starting from: %s to: %s", 
        src == null ? "null" : src.getClass().getSimpleName(), dest == null ? "null" : dest.getClass().getSimpleName());
    
    // Vytvoreni sync objektu a spusteni synchronizace pokud neni null...
    BasicUserSync sync = new BasicUserSync(src, dest, log);
    if(src != null && dest != null)
    {
      try
      {
        // vlastni synchronizaci provede a pak vytvori a ulozi BITE 
        sync.syncChanges();
        bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 0, "Users manualy synced OK! Sync time: %s", new Object[] {new Date()});
      }
      catch (Exception e)
      {
        log.exception("l(0)", e);
        // V pripade chyby se ulozi BITE s chybou
        bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 2, "ERROR: Users manualy NOT synced! At %s, refer to log files for more information.", new Object[] {new Date()});
        // The error BITE is written before rethrowing, because the caller gets the exception and
        // the shared write below is skipped.
        if(bb != null) 
        {
          SpaceFactory.getInstance().write(BITE_ID, bb, BITE_BLOCK_VALIDITY);
        }
        // throw an exception
        throw e;
      }
      if(bb != null) 
      {
        SpaceFactory.getInstance().write(BITE_ID, bb, BITE_BLOCK_VALIDITY);
        log.note(null, "Result of the check is: %s", bb.statusString);
      }
      else log.error(null, "Bite block is null, it will be not stored to space");
      return true;
    }
    
    // V pripade, ze chybi zdroj nebo cil ... 
    log.error("l(0)", "Source or destination was null unable to synchronize");
    bb = BITEAgent.prepareBITEBlock(BITE_ID, log, 1, 2, 2, "SYNC SOURCE or DESTINATION not set up properly. SYNCHRONIZATION aborted.", new Object[] {new Date()});
    if(bb != null) {SpaceFactory.getInstance().write(BITE_ID, bb, BITE_BLOCK_VALIDITY); log.note(null, "Result of the check is: %s", bb.statusString);}
    else log.error(null, "Bite block is null, it will be not stored to space");
    return false;
  }
  
  /** Restartuje timer a synchronizacni objekt podle konfigurace.
   * 
   */
  private void restart(Config cfg)
  {
    if (syncTimer != null) 
    {
      syncTimer.dispose();
      syncTimer = null;
    }

    if (cfg.enabled == 0)
    {
      log.noteCtrl(Log.Ctrl.L0, "Agent disabled by configuration.");
      return;
    }

    long now = System.currentTimeMillis();
    // First tick aligns to the next period boundary plus offset and always lies in the future.
    // Example: period 1800000 ms, offset 1500, now 5000000 gives 5000000 - 1400000 + 1500 +
    // 1800000 = 5401500. A zero period divides by zero here.
    Date firstTick = new Date(now - (now % cfg.period) + cfg.offset + cfg.period);

    syncTimer = attachTimer(firstTick, cfg.period);

    log.setLogLevel(cfg.logLevel);
    String msgPrefix = "UserSyncAgent ";
    log.setMessagePrefix(msgPrefix);
    log.noteCtrl(Log.Ctrl.L0, "-------------------------");
    log.noteCtrl(Log.Ctrl.L0, "Agent restarting. Period %d, offset %d, first tick at %tc.", cfg.period, cfg.offset, firstTick.getTime() );
    log.noteCtrl(Log.Ctrl.L1, "Current config. %s", new ToXMLStringDecorator(cfg));
    
    // Ziska zdrojovou a cilovou instanci podle konfigurace. 
    IUserManagement src = null;
    if (cfg.src != null && cfg.src.getClass().getSimpleName().equals(UserManagement.getUserManagementInstanceConfigName()))
    {
      // Uprednostni pouzit to, co je instancovano v ramci UserManagement.
      src = UserManagement.instance();
    }
    // jinak se instance vytvori z konfigurace. 
    else src = cfg.src == null ? null : cfg.src.getUserManagement();

    
    IUserManagement dest = null;
    if (cfg.dest != null && cfg.dest.getClass().getSimpleName().equals(UserManagement.getUserManagementInstanceConfigName()))
    {
      // uprednostni pouzit to, co je instancovano v ramci UserManagement.
      dest = UserManagement.instance();
    }
    // jinak se instance vytvori z konfigurace. 
    else dest = cfg.dest == null ? null : cfg.dest.getUserManagement();
      
    if(dest != null && !cfg.dest.getClass().getSimpleName().equals(UserManagement.getUserManagementInstanceConfigName())) 
    {
      // if user management instance used as destination is DB or AD, set usage to INTERNAL,
      // otherwise it will not permit to write and prerequisites for synchronisation will be not met.
      if(dest.getClass().getSimpleName().equals(USER_MANAGEMENT_DB_CLASSNAME) || dest.getClass().getSimpleName().equals(USER_MANAGEMENT_AD_CLASSNAME)) dest.setUsageType(UserManagementDBConfig.Usage.INTERNAL);
    }


    // Vytvoreni synchronizacniho objektu 
    sync = new BasicUserSync(src, dest, log);
    
    log.noteCtrl(Log.Ctrl.L0, "Agent restarted");
  }

  /** Reakce na zmenu konfigurace. */
  private class CfgChange extends LoaderAgent.OnChange
  {
    @Override public void onChange(String blockName, Object value) throws Exception
    {
      log.noteCtrl(Log.Ctrl.L0, "Config `%s' %s.", blockName, value == null ? "init" : "change");

      Config cfg;

      // A null value means the block has no content; defaults apply (disabled, 30 minute period).
      if (value == null)
      {
        cfg = new Config();
      }
      else
      {
        cfg = (Config)value;
      }

      restart(cfg);
    }
  }

  private static Log createLog() { return new Log("UserSyncAgent", I18n.tr("UserSyncAgent")); }

  /** Vrati konfiguracni soubor, ktery musi lezet v adresari konfigurace CONFIG_FILE_NAME. */
  private static File resolveConfigFile(String configFile) throws IOException, UserSynchronizationException
  {
    // Base directory is the canonical parent of CONFIG_FILE_NAME, so any file in that directory or
    // its subdirectories is accepted; ".." segments are resolved before the prefix check.
    File baseDir = new File(CONFIG_FILE_NAME).getCanonicalFile().getParentFile();
    File file = new File(configFile).getCanonicalFile();
    // Path.startsWith compares whole name elements, so a sibling directory whose name merely
    // begins with the same text does not match.
    if (baseDir == null || !file.toPath().startsWith(baseDir.toPath()))
      throw new UserSynchronizationException("Configuration file " + configFile + " is not located in " + baseDir + ".");
    return file;
  }

  private static final String BITE_ID = "BITE/UserManagement/SynchronizationAget";
  private static final long BITE_PERIOD = 60 * 60 * 1000;       // 1 hodina
  /**
   * A BITE block lives 24 hours, so the last result stays visible across many sync periods.
   */
  private static final long BITE_BLOCK_VALIDITY = 24 * BITE_PERIOD;      // 24 hodin
  private static final String NULL_USER_TEXT = "NULL (No active user returned..)";

  /** formatovaci pro dump.*/
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");}
