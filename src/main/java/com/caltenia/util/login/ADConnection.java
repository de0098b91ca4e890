package com.caltenia.util.login;

import com.caltenia.log.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ADConnection {
    /** Current configuration file */
    private final UserManagementADConfig cfg;
    /** Current log instance */
    private final Log log;

    /**
     * Construct connector from configuration.
     *
     * @param cfg
     *            configuration file
     * @param log
     *            log instance
     */
    ADConnection(UserManagementADConfig cfg, Log log) {
        this.cfg = cfg;
        this.log = log;
    }

    /**
     * Searches AD and passes every result to the given processor.
     * @param attrs
     *            attributes to return from AD
     * @param filter
     *            filter to apply to a search
     * @param srp
     *            search result processor
     * @param contextName
     *            full access context name (starting group)
     * @throws NamingException
     *             in case of any naming error
     */
    @SuppressWarnings("boxing")
    public void search(Collection<String> attrs, String filter, SearchResultProcessor srp, String contextName) throws NamingException {
        // The context stays null until it is created, so the finally block closes only a context
        // that was actually opened.
        DirContext ctx = null;
        try {
            log.noteCtrl(Log.Ctrl.L4, "AD: initiating dircontext to `%s'", cfg.providerURL);
            ctx = getInitalContext();

            Collection<String> toReturn = getAttrsToReturn(attrs);
            SearchControls ctls = getSearchControls(toReturn);

            log.noteCtrl(Log.Ctrl.L3, "AD: query context: `%s'", contextName);
            log.noteCtrl(Log.Ctrl.L4, "AD: query filter: `%s'", filter);
            log.noteCtrl(Log.Ctrl.L4, "AD: query attributes: `%s'", toReturn);

            NamingEnumeration<SearchResult> search = ctx.search(contextName, filter, ctls);

            log.noteCtrl(Log.Ctrl.L5, "AD: processing a response");
            int counter = 0;
            // Each result is handed to the processor as it arrives; an exception from the
            // processor ends the search, but the context is still closed.
            while (search.hasMore()) {
                srp.process(search.next());
                counter++;
            }
            log.noteCtrl(Log.Ctrl.L3, "AD: response processed (%s items)", counter);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Initialize AD search context.
     *
     * @return initialized context
     * @throws NamingException
     *             in case of naming error
     */
    private InitialDirContext getInitalContext() throws NamingException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, cfg.initialContextFactory);
        env.put(Context.PROVIDER_URL, cfg.providerURL);
        env.put(Context.SECURITY_PRINCIPAL, cfg.principal);
        env.put(Context.SECURITY_CREDENTIALS, cfg.credentials);

        // Referral handling is passed through unchanged from the configuration.
        env.put(Context.REFERRAL, cfg.referralBehaviour);
        // The pooling flag is a property of the JDK LDAP provider and has no effect with other
        // context factories.
        if (cfg.useLDAPConnectionPooling) {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }

        InitialDirContext context = new InitialDirContext(env);
        return context;
    }

    /**
     * Adds the configured name attributes to the requested ones.
     */
    private Collection<String> getAttrsToReturn(Collection<String> attrs) {
        // A set drops duplicates, so a requested attribute that equals nameAttr or fullNameAttr is
        // returned only once; the order of the returned attributes is not kept.
        Set<String> toReturn = new HashSet<String>();
        toReturn.addAll(attrs);

        toReturn.add(cfg.nameAttr);
        toReturn.add(cfg.fullNameAttr);
        return toReturn;
    }

    /**
     * Retrieves {@link SearchControls} instance, initialized for a given collection of attributes.
     *
     * @param returningAttributes collection of attributes that should be returned as search result
     * @return SearchControls instance, initialized for a given attributes
     */
    private SearchControls getSearchControls(Collection<String> returningAttributes) {
        SearchControls ctls = new SearchControls();
        ctls.setReturningAttributes(returningAttributes.toArray(new String[returningAttributes.size()]));
        // Subtree scope searches the named context and everything beneath it, not just its direct
        // children.
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return ctls;
    }
}
