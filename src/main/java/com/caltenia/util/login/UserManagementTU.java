/*
 * Reads users and roles from a Tomcat users XML file, whose path comes from the config's usersCfg,
 * by unmarshalling it with JAXB into TomcatUsers. Each getUsers or getRoles call parses the file
 * again, and nothing is cached. The parse sends SAX events through a filter that gives elements
 * with no namespace the Tomcat namespace before they reach the unmarshaller. DOCTYPE declarations
 * are rejected. Write operations return 0 and change nothing, and the other lookups return null or
 * fixed booleans. If the JAXB context cannot be built, the constructor logs the error and
 * jaxbContext stays null, so each later read fails at createUnmarshaller.
 */
package com.caltenia.util.login;

import com.caltenia.log.Log;
import com.caltenia.util.login.realm.IRealmLockoutValidator;
import com.caltenia.util.login.realm.RealmValidatorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.apache.tomcat.xml.TomcatUsers;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

public class UserManagementTU implements IUserManagement {
    /**
     * Namespace given to elements that the file declares without one.
     */
    private static final String NS_TOMCAT = "http://tomcat.apache.org/xml";
    /**
     * Sits between the XMLReader and the JAXB unmarshaller and changes only the namespace of
     * start-element events.
     */
    private static class DefaultNamespaceFilter extends XMLFilterImpl {
        private String namespace;

        DefaultNamespaceFilter(String defaultNamespace) throws SAXException {
            this.namespace = defaultNamespace;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // An element read with uri "" is passed on with NS_TOMCAT, while an element already in
            // some namespace keeps its own; qName and attributes pass through unchanged.
            final String usedNs = "".equals(uri) ? this.namespace : uri;
            super.startElement(usedNs, localName, qName, atts);
        }
    }
    /**
     * Null until the constructor builds it; getTomcatCfg depends on it.
     */
    private JAXBContext jaxbContext = null;
    private final Log log;
    private UserManagementTUConfig cfg;
    
    UserManagementTU(UserManagementTUConfig cfg) {
        this.cfg = cfg;
        // Logger name is the prefix plus cfgName, for example "UserManagement.GUI" for the config
        // default.
        log = new Log(new StringBuilder("UserManagement.").append(cfg.cfgName).toString());
        try {
            // Built once per instance, while getTomcatCfg creates a new Unmarshaller on each call,
            // since a JAXB Unmarshaller is not thread-safe and the context is.
            jaxbContext = JAXBContext.newInstance(TomcatUsers.class);
        } catch (JAXBException e) {
            // The exception is only logged, so construction still succeeds with a null context.
            log.exceptionCtrl(Log.Ctrl.L0, e);
        }
    }
    
    /**
     * Throws FileNotFoundException when usersCfg does not name a readable file; a relative path
     * resolves against the process working directory.
     */
    private TomcatUsers getTomcatCfg() throws JAXBException, FileNotFoundException, SAXException {
        File f = new File(cfg.usersCfg);
        InputSource inputSource = new InputSource(new FileInputStream(f));
        DefaultNamespaceFilter filter = new DefaultNamespaceFilter(NS_TOMCAT);
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        // Reject DOCTYPE declarations so no external entities are resolved
        xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The filter must wrap the configured reader before parsing, so that every event passes
        // through the namespace change and the parse keeps the DOCTYPE rejection.
        filter.setParent(xmlReader);

        SAXSource source = new SAXSource(filter, inputSource);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // Unmarshalling with the declared type binds the root element to TomcatUsers by type
        // rather than by its element name.
        JAXBElement<TomcatUsers> element = jaxbUnmarshaller.unmarshal(source, TomcatUsers.class);
        return element.getValue();
    }

    @Override
    public void start() {
        ; //nothing to do here (nothing to close on stop)
    }

    @Override
    public Integer getUsersCount() throws Exception {
        return null;
    }

    @Override
    public Integer getUserID(String user_name) throws Exception {
        return null;
    }

    @Override
    public HashMap<Integer, String> getAllUsersIDs() throws Exception {
        return null;
    }

    @Override
    public User getUser(String userLogin) throws Exception {
        return null;
    }

    @Override
    public User[] getUsers2(String indexUser, int next) throws Exception {
        return null;
    }

    @Override
    public User[] getUsers3() throws Exception {
        return null;
    }

    /*
     * Tomcat config file has plain text passwords. */
    @Override
    public User[] getUsers() throws Exception {
        // The file is read on each call, so edits to it show up on the next call without
        // rebuilding this object.
        TomcatUsers tcfg = getTomcatCfg();
        List<TomcatUsers.User> users = tcfg.getUser();
        List<User> result = new ArrayList<User>(users.size());

        for (TomcatUsers.User user : users) {
            // The last two User constructor arguments are always null here.
            result.add(new User(user.getUsername(),
    			    user.getPassword(),
    			    user.getRoles().split("\\s*,\\s*"),
    			    user.getFullname(), null, null));
        }
        // Logged at level L1 with the number of users converted.
        log.noteCtrl(Log.Ctrl.L1, "Found %d users in the configuration file", result.size());
        return result.toArray(new User[result.size()]);
    }

    @Override
    public User[] getAllUsersWithData() throws Exception {
        return null;
    }

    @Override
    public int deleteRoles(String[] roles_name) throws Exception {
        return 0;
    }

    @Override
    public int deleteRoles(String[] roles_name, boolean checkPreconditions) throws Exception {
        return 0;
    }

    @Override
    public int addRole(String role_name) throws Exception {
        return 0;
    }

    @Override
    public int addRole(String role_name, boolean checkPreconditions) throws Exception {
        return 0;
    }

    @Override
    public String[] getRoles() throws Exception {
        // Only explicit role elements count; a role named only inside a user's roles attribute is
        // not returned.
        TomcatUsers tcfg = getTomcatCfg();
        List<TomcatUsers.Role> roles = tcfg.getRole();
        List<String> result = new ArrayList<String>();

        for (TomcatUsers.Role role : roles) {
            result.add(role.getRolename());
        }
        // Logs the role count at level L1, as getUsers does for users.
        log.noteCtrl(Log.Ctrl.L1, "Found %d roles in the configuration file", result.size());
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String[] getRolesOld() throws Exception {
        return null;
    }

    @Override
    public int changePassword(String login, String passwd) throws Exception {
        return 0;
    }

    @Override
    public int addUser2(User user) throws Exception {
        return 0;
    }

    @Override
    public int addUser2(User user, boolean checkPreconditions) throws Exception {
        return 0;
    }

    @Override
    public int addUser(User user) throws Exception {
        return 0;
    }

    @Override
    public int updateRoles2(User user) throws Exception {
        return 0;
    }

    @Override
    public int updateRoles(User user) throws Exception {
        return 0;
    }

    @Override
    public int updateUserFields(User user) throws Exception {
        return 0;
    }

    @Override
    public int deleteUser2(String[] logins) throws Exception {
        return 0;
    }

    @Override
    public int deleteUser2(String[] logins, boolean checkPreconditions) throws Exception {
        return 0;
    }

    @Override
    public int deleteUser(String login) throws Exception {
        return 0;
    }

    @Override
    public int deactiveUsers(String[] logins, boolean checkPreconditions) throws Exception {
        return 0;
    }

    @Override
    public int activeUsers(String[] logins, boolean checkPreconditions) throws Exception {
        return 0;
    }

    @Override
    public String adminRoleName() {
        // No admin role name is configured for this source.
        return null;
    }

    /**
     * Fixed false: empty passwords are not accepted.
     */
    @Override
    public boolean acceptsEmptyPassword() {
        return false;
    }
    
    @Override
    public IRealmLockoutValidator getRealmValidator() {
        return null;
    }

    @Override
    public boolean isUserPasswordExpired(String userName) {
        return false;
    }
    
    /**
     * True for any login, so no user from the file is ever reported as inactive.
     */
    @Override
    public boolean isUserActive(String login) {
        return true;
    }
    
    @Override
    public boolean acceptsMultipleUserLogin(){
        // Fixed true: one login may hold several sessions at once.
        return true;
    }
    
    @Override
    public boolean isAdminAccount(String userName) throws RealmValidatorException {
        return false;
    }
    
    @Override
    public UserApiToken[] getUserApiTokens(String userName) throws Exception {
        return null;
    }

    /**
     * No token is created for any user or token name.
     */
    @Override
    public String generateUserApiToken(String userName, String tokenName) throws Exception {
        return null;
    }

    @Override
    public void deleteUserApiTokens(String userName, String[] tokenNames) throws Exception {
        ; // nothing to do
    }

    @Override
    public String getUserNameByUserApiToken(String userApiToken) {
        // Null for every token, so no API token resolves to a user.
        return null;
    }

    @Override
    public void setUsageType(Object usageType) {
        ; // nothing to do
    }
    
    @Override
    public User[] getUsersForSynchronization() throws Exception {
        // Synchronization lookups return null rather than data from the file.
        return null;
    }

    @Override
    public String[] getRolesForSynchronization() throws Exception {
        return null;
    }
}
