/*
 * Runs a directory watch as an agent, driven by its configuration block and a periodic timer. init
 * reads the configuration through LoaderAgent and attaches a trigger, so later changes to the
 * block arrive in senseSelectAct. Each configuration, whether initial or reloaded, goes through
 * reloadConfig, which removes the previous timer and watch before starting new ones. Each timer
 * tick writes the status of the watch to the BITE status block.
 */
package com.caltenia.util.watch;

import com.caltenia.agentspace.Agent;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.log.Log;
import com.caltenia.schd.Proxy;
import com.caltenia.xplatform.ToXMLStringDecorator;

public class WatchAgent
extends Agent
{
	private static final String CONFIG_BLOCK_NAME = "c/WatchConfig";
	static final String BITE_STATUS_BLOCK_NAME = "BITE/WatchAgent";
	private static final String CONFIG_PATH = "../cfg/station/WatchAgent.xml";
	private static final Log LOG = new Log(WatchAgent.class.getSimpleName());
	
	private Proxy configProxy;
	private Proxy timerProxy;
	private WatchServiceWrapper watch;
	
	
	public void init(String[] args)
	{
		LoaderAgent.Item laItem = new LoaderAgent.Item(
				CONFIG_BLOCK_NAME,
				CONFIG_PATH,
				WatchAgentConfig.class,
				true);
		LoaderAgent.ItemInstance laInstance = LoaderAgent.register(laItem, LOG);
		WatchAgentConfig config = (WatchAgentConfig) laInstance.read();
		
		if (config == null)
		{
			LOG.errorCtrl(Log.Ctrl.L0, "Unable to read configuration, exiting!");
			// Without a configuration, no trigger or timer is attached before the agent exits.
			this.exit();
			return;
		}
		
		this.configProxy = this.attachTrigger(CONFIG_BLOCK_NAME);
		this.reloadConfig(config);
		
		LOG.note(null, "%s agent started", WatchAgent.class.getSimpleName());
	}
	
	public void senseSelectAct(Proxy proxy)
	{ 
		try
		{
			if (proxy.equals(this.configProxy))
			{
				this.reloadConfig((WatchAgentConfig) this.readFirst(proxy).value);
			}
			else if (proxy.equals(this.timerProxy))
			{
				this.periodicTask(proxy.getTimestamp());
			}
		}
		catch (Exception err)
		{
			// Each cause in the chain is appended in turn, for example "x, caused by:
			// java.io.IOException - y". The error is logged and not rethrown.
			Throwable cause = err.getCause();
			StringBuilder message = new StringBuilder(String.valueOf(err.getMessage()));
			while (cause != null)
			{
				message
				        .append(", caused by: ")
				        .append(cause.getClass().getName())
				        .append(" - ")
				        .append(cause.getMessage()
				        );
				cause = cause.getCause();
			}
			LOG.errorCtrl(Log.Ctrl.L0, "%s: %s", err.getClass().getSimpleName(), message);
			LOG.exceptionCtrl(Log.Ctrl.L1, err);
		}
	}
	
	private void periodicTask(long timestamp)
	{
		if (this.watch == null)
		{
			return;
		}
		LOG.noteCtrl(Log.Ctrl.L2, "Reporting status");
		this.write(BITE_STATUS_BLOCK_NAME, this.watch.getStatus(timestamp));
	}
	
	private void reloadConfig(final WatchAgentConfig newConfig)
	{
		// The level is set first, so the reload message below is already filtered by the new
		// level.
		LOG.setLogLevel(newConfig.logLevel);
		LOG.noteCtrl(Log.Ctrl.L1, "Reloading the config: %s", new ToXMLStringDecorator(newConfig));
		
		if (this.timerProxy != null)
		{
			try
			{
				this.detachTrigger(this.timerProxy);
			}
			finally
			{
				// The field is cleared in finally, so a failed detach still leaves no old timer
				// reference behind.
				this.timerProxy = null;
			}
		}
		
		if (this.watch != null)
		{
			try
			{
				// If stop fails, watch is still cleared, and the WatchException skips the rest of
				// the reload, which leaves neither a timer nor a watch.
				this.watch.stop();
			}
			catch (Exception err)
			{
				throw new WatchException("Error when trying to stop the watcher", err);
			}
			finally
			{
				this.watch = null;
			}
		}
		
		if (newConfig.enabled > 0.0)
		{
			long now = System.currentTimeMillis();
			// first tick aligned to the period boundary, shifted by the offset
			long startDelay = newConfig.period - (now % newConfig.period) + newConfig.offset;
			this.timerProxy = this.attachTimer(startDelay, newConfig.period);
			
			// When the agent is enabled but has no watch section, the timer still runs, and
			// periodicTask returns early because watch is null.
			if (newConfig.watch != null)
			{
				WatchFactory factory = newConfig.factory;
				this.watch = factory.getDirWatch(newConfig.watch, LOG);
				this.watch.start();
			}
		}
	}
}
