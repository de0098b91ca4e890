package com.caltenia.agentspace.agents;

import com.caltenia.i18n.I18n;
import com.caltenia.log.Log;
import com.caltenia.mgmt.BITEBlock;

/**
 * Built-in test results of the agents.
 */
public final class BITEAgent {

	private BITEAgent() {
	}

	/**
	 * A BITE block named after its id (without the "BITE/" prefix) whose status is the format
	 * filled with the parameters; it is logged at okLevel when the code is 0 and as a warning or
	 * error at failLevel otherwise. Null where the status cannot be formatted.
	 */
	public static BITEBlock prepareBITEBlock(String id, Log log, int okLevel, int failLevel, int code,
			String format, Object[] params) {
		String statusEN;
		String status;
		try {
			statusEN = String.format(format, params);
			// Both formats are tried before anything is logged. A bad translated format therefore
			// also returns null, and the status is never logged.
			status = String.format(I18n.tr(format), params);
		} catch (RuntimeException e) {
			log.error(null, "BITE %s: bad status %s: %s", id, format, e.getMessage());
			return null;
		}
		// Code 1 logs as a warning; any other non-zero code, negative ones included, logs as an
		// error.
		if (code == 0) {
			log.noteCtrl(new Log.Ctrl(okLevel), "BITE %s: %s", id, statusEN);
		} else if (code == 1) {
			log.warningCtrl(new Log.Ctrl(failLevel), "BITE %s: %s", id, statusEN);
		} else {
			log.errorCtrl(new Log.Ctrl(failLevel), "BITE %s: %s", id, statusEN);
		}
		// The id "BITE/disk" gives the name "disk"; the block keeps the whole id.
		String name = id.startsWith("BITE/") ? id.substring("BITE/".length()) : id;
		return new BITEBlock(id, System.currentTimeMillis(), name, status, statusEN, code);
	}
}
