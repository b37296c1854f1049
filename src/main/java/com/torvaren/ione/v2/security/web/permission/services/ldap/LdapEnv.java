/*
 * Holds the key names under which LDAP settings are read from the stored configuration object.
 * LdapUtils uses them to look up the root DN, user base DN, manager credentials, user object
 * classes and the attribute names mapped to display name, email, account and phone.
 */
package com.torvaren.ione.v2.security.web.permission.services.ldap;

public class LdapEnv {
    public static final String SERVER = "server";
    public static final String ROOT_DN = "rootDN";
    public static final String ALLOWBLANK = "allowBlank";
    public static final String USER_BASEDN = "userBaseDN";
    public static final String USER_SEARCH_FILTER = "userSearchFilter";
    public static final String GROUP_SEARCH_FILTER = "groupSearchFilter";
    public static final String GROUP_SEARCH_BASE = "groupSearchBase";
    public static final String MANAGER_DN = "managerDN";
    public static final String MANAGER_PWD = "managerPwd";
    public static final String DISPLAY_NAME = "displayName";
    public static final String EMAIL = "email";
    public static final String ACCOUNT = "account";
    public static final String PHONE = "phone";
    public static final String USER_OBJECT_CLASS = "userObjectClass";
}
