/*
 * Stand-in for the JAXB binding of Tomcat's tomcat-users.xml (namespace
 * http://tomcat.apache.org/xml), which no registry serves: only what UserManagementTU reads, the
 * users with their name, password, roles and full name, and the roles.
 */
package org.apache.tomcat.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = TomcatUsers.NS)
@XmlRootElement(name = "tomcat-users", namespace = TomcatUsers.NS)
public class TomcatUsers {

    static final String NS = "http://tomcat.apache.org/xml";

    @XmlElement(name = "role", namespace = NS)
    private List<Role> role;

    @XmlElement(name = "user", namespace = NS)
    private List<User> user;

    public List<Role> getRole() {
        if (role == null) {
            role = new ArrayList<Role>();
        }
        return role;
    }

    public List<User> getUser() {
        if (user == null) {
            user = new ArrayList<User>();
        }
        return user;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = NS)
    public static class User {
        @XmlAttribute
        private String username;
        @XmlAttribute
        private String password;
        /**
         * Comma separated.
         */
        @XmlAttribute
        private String roles;
        @XmlAttribute
        private String fullname;

        public String getUsername() { return username; }
        public String getPassword() { return password; }
        public String getRoles() { return roles; }
        public String getFullname() { return fullname; }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = NS)
    public static class Role {
        @XmlAttribute
        private String rolename;

        public String getRolename() { return rolename; }
    }
}
