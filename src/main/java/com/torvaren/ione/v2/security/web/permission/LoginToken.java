/*
 * Extends Shiro's username/password token with the time of login. The credentials it reports are a
 * map holding both the password and that login date, so whatever matches credentials for this
 * token receives the map rather than the bare password.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.joda.time.DateTime;

/**
 * 携带登录时间的用户名密码令牌，凭证中同时包含密码与登录时间
 *
 */
public class LoginToken extends UsernamePasswordToken {
    private Date loginDate;


    public LoginToken(String username, String password, Date date) {
        super(username, password);
        this.loginDate = date;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(Date loginDate) {
        this.loginDate = loginDate;
    }

    /**
     * Returns a new map on each call, keyed "password" (the char array from the parent token) and
     * "loginDate", which may be null.
     */
    @Override
    public Object getCredentials() {
        Map<String, Object> map = Maps.newHashMap();
        map.put("password", getPassword());
        map.put("loginDate", getLoginDate());

        return map;
    }

    /**
     * Wipes the login date along with what the parent token clears.
     */
    public void clear() {
        super.clear();
        this.loginDate = null;
    }

    /**
     * The password is never included, and the login date is shown only when set.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName());
        sb.append(" - ");
        sb.append(getUsername());
        sb.append(", rememberMe=").append(this.isRememberMe());
        if (this.getHost() != null) {
            sb.append(" (").append(this.getHost()).append(")");
        }
        if (loginDate != null) {
            sb.append(", loginDate=").append(new DateTime(loginDate).toString("yyyy/MM/dd/ E a hh:mm:ss"));
        }
        return sb.toString();
    }
}
