package com.caltenia.util.login;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Stand-alone class for simple Active Directory (AD) operations. Main purpose is to test AD features from command line
 * with a given configuration file.
 */
public final class ADClient {
	private ADClient() {
	}

	/** Log instance */
	private static final Log LOG = new Log("ADClient");

	/**
	 * Basic search logic.
	 *
	 * @param configFile
	 *            basic AD info
	 * @throws NamingException
	 *             in case of any naming error
	 */
	static void basicSearch(UserManagementADConfig configFile) throws NamingException {
		ADConnection connection = new ADConnection(configFile, LOG);

		// The memberOf attribute name comes from the configuration, while "member" and
		// "whenChanged" are fixed; the connection adds the name attributes on top.
		List<String> attrs = new ArrayList<>();
		attrs.add(configFile.memberOfAttr);
		attrs.add("member");
		attrs.add("whenChanged");

		// create AD filter
		ADFilter f = new ADFilter.Builder().memberOf(configFile.supergroup).build();

		// search for a response
		connection.search(attrs, f.toString(), new LoggingProcessor(LOG), configFile.contextName);
	}

	/* test main */
	public static void main(String[] args) throws Exception {
		// file input
		File configFile = new File("com/caltenia/util/login/junit/adFactory.xml");
		// args input
		if (args.length > 0) {
			// An unreadable argument is ignored silently and the default file path is kept.
			File argFile = new File(args[0]);
			if (argFile.canRead())
				configFile = argFile;
		}

		// The cast fails with ClassCastException if the XML maps to another type.
		UserManagementADConfig cfg = (UserManagementADConfig) X2O.mapFromXML(configFile);
		// The log level is set before searching so that the search traces use the configured
		// level.
		LOG.setLogLevel(cfg.logLevel);
		basicSearch(cfg);
	}

	/**
	 * Dummy processor class, just displaying in log search results.
	 */
	private static class LoggingProcessor implements SearchResultProcessor {
		/** Current log instance */
		private final Log log;

		/**
		 * Creates a processor writing to the given log.
		 *
		 * @param log
		 *            the log
		 */
		public LoggingProcessor(Log log) {
			this.log = log;
		}

		@Override
		public void process(SearchResult sr) throws NamingException {
			log.noteCtrl(Log.Ctrl.L0, "AD: %s", sr.getName());

			Attributes attrs = sr.getAttributes();
			if (attrs == null)
				return;

			try {
				// A failure while iterating is logged and swallowed, so one bad entry does not
				// stop the whole search.
				NamingEnumeration<? extends Attribute> ae = attrs.getAll();
				while (ae.hasMore()) {
					log.noteCtrl(Log.Ctrl.L0, "AD: \t%s", ae.next());
				}
			} catch (NamingException e) {
				log.errorCtrl(Log.Ctrl.L0, "NamingException whileiterating attibutes of `%s': %s - %s", sr.getName(),
						e.getClass().getName(), e.getMessage());
				log.exceptionCtrl(Log.Ctrl.L1, e);
			}

			// The whole result is logged once more after its attributes, even when iterating them
			// failed.
			log.noteCtrl(Log.Ctrl.L0, "AD: \t%s", sr);
		}
	}

	/** Default configuration file (used for tests). */
	private static final String DEFAULT_CONFIG_FILE = "com/caltenia/util/login/junit/adFactory.xml";
}
