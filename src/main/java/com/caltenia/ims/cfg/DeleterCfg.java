/*
 * Registers ../cfg/deleter/fileDeleter.xml with LoaderAgent as a DelCfg item for block
 * c/fileDeleter, logging under "del". It returns the instance that LoaderAgent.register gives
 * back.
 */
package com.caltenia.ims.cfg;

import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.log.Log;
import com.caltenia.util.deleter.DelCfg;

/**
 * The file deleter's configuration, as a block of the space.
 */
public final class DeleterCfg {

	public static final String BLOCK_NAME = "c/fileDeleter";
	public static final String FILE_NAME = "../cfg/deleter/fileDeleter.xml";

	private DeleterCfg() {
	}

	public static LoaderAgent.ItemInstance regiterInLoaderAgent() {
		return LoaderAgent.register(new LoaderAgent.Item(BLOCK_NAME, FILE_NAME, DelCfg.class, true), new Log("del"));
	}
}
