/*
 * Picks the LoginService to use: the LDAP subclass when LDAP is enabled, and the base class
 * otherwise.
 */
package com.torvaren.ione.v2.security.web.permission.services;

import com.torvaren.ione.v2.security.web.permission.services.ldap.LdapUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionServiceFactory {
    final static Logger LOGGER = LoggerFactory.getLogger(PermissionServiceFactory.class);

    /**
     * The LDAP flag is checked on every call and a new instance is returned each time, so a change
     * to the flag applies from the next call.
     */
    public static LoginService getLoginService(){
        if(LdapUtils.isLdapEnabled()){
            return new com.torvaren.ione.v2.security.web.permission.services.ldap.LoginService();
        }else{
            return new LoginService();
        }
    }

}
