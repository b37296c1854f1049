/*
 * At sign-in, detects a user's first login. When the stored user is flagged is_first_time_login
 * and the submitted encrypted password equals the stored one, the password is kept in the session
 * under the username and FirstLoginException is thrown for the caller to handle; otherwise the
 * method returns normally.
 */
package com.torvaren.ione.v2.security.web.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.exception.FirstLoginException;
import com.torvaren.ione.v2.web.util.Sessions;

public final class FirstLoginUtils {

    public static void check(Ci user, String username, String encPwd) {
        Preconditions.checkNotNull(user, "{user} can not be null !");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(encPwd), "{encPwd} can not be empty !");

        // A null or false flag counts as not a first login.
        Boolean firstLogin = user.getBoolean("is_first_time_login");
        if(Boolean.TRUE.equals(firstLogin)) {
            String oldPwd = user.getString("password");
            // 首次登录且密码与已存储的密码一致时，进入首次登录流程
            if(encPwd.equals(oldPwd)) {
                Sessions.setAttribute(username, encPwd);
                throw new FirstLoginException();
            }
        }
    }

    private FirstLoginUtils() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalAccessError();
    }
}
