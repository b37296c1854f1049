/*
 * Logs in by handing the username and password to Shiro's current Subject and, on success, returns
 * the session's current user. Logout and the authentication check defer to the parent service.
 */
package com.torvaren.ione.v2.security.web.permission.services.ldap;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.web.util.LoginUtils;
import com.torvaren.ione.v2.web.util.Sessions;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginService extends com.torvaren.ione.v2.security.web.permission.services.LoginService {
    final static Logger LOGGER = LoggerFactory.getLogger(LoginService.class);
    /**
     * Any exception from subject.login or from reading the current user goes to
     * LoginUtils.handleException, and null is returned if that call comes back without throwing.
     */
    @Override
    public Ci login(String username, String password, boolean rememberMe) {
        try {
            Subject subject = SecurityUtils.getSubject();
            UsernamePasswordToken token = new UsernamePasswordToken(username, password);
            token.setRememberMe(rememberMe);
            subject.login(token);
            return Sessions.getCurrentUser();
        } catch (Exception ex) {
            LoginUtils.handleException(ex);
           return null;
        }
    }

    @Override
    public void logout() {
        super.logout();
    }

    @Override
    public Ci isAuthenticated()
    {
        return  super.isAuthenticated();
    }
}
