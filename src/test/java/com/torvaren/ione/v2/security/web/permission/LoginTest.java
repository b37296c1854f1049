/*
 * Tests login over RPC up to the licence error. The checks that follow the licence check are run
 * by tryLogin on fresh Shiro subjects, so each failure code can be reached. The class also covers
 * the captcha's one-try rule and the session jobs: isAuthenticated, authenticated, CSRF token,
 * loginBySessionId and logout. user() starts the server and creates a user with password Pass@1,
 * and createRole links it to the default role. Most paths need both before the login gets past the
 * role check.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ObjectArrays;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.TestServer.Reply;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.security.web.util.AclUtils;
import com.torvaren.ione.v2.security.web.util.FirstLoginUtils;
import com.torvaren.ione.v2.security.web.util.LoginUtils;
import com.torvaren.ione.v2.security.web.util.RoleCheckUtils;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.core.exception.BusinessException;
import com.torvaren.itone.pas.base.rest.ErrorCode;

import java.util.Date;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.Subject;
import org.junit.Test;
import org.slf4j.MDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest {
    private static final String DEFAULT_ROLE = "6d5068c7-2a86-4276-9e1c-67b5a3d7ea48";

    @Test
    public void passwordLoginEndsInTheLicenceError() {
        // The signature is fetched first because the licence error message begins with it followed
        // by ";".
        String signature = TestServer.call(null, "license/getSignature").result(String.class);
        // no X-CSRFToken header: login is noLogin, so the CSRF check is not reached (as the code has it)
        Reply reply = TestServer.call(null, "login/login", "admin", "Admin@123", false);
        assertEquals(Integer.valueOf(ErrorCode.LICENSE_ERROR), reply.code());
        assertTrue(reply.error(), reply.error().startsWith(signature + ";"));
        // With an empty password, the call answers the empty-credentials message instead of the
        // licence error.
        assertEquals("用户名/密码 不能为空！", TestServer.call(null, "login/login", "admin", "", false).error());
    }

    /** The paths behind the licence check, as LoginService runs them, through the real realms, strategy and matcher. */
    @Test
    public void failuresBehindTheLicenceReachTheClient() {
        createRole(user("nobody"));
        // A wrong password for a known user is reported with UNKNOWN_ACCOUNT, the same code as an
        // unknown account.
        assertEquals(ErrorCode.UNKNOWN_ACCOUNT + " 用户名/密码错误", tryLogin("nobody", "wrong"));
        assertEquals("ok", tryLogin("nobody", "Pass@1"));

        user("norole");
        // The user has no role relation, so RoleCheckUtils refuses with NO_ROLE.
        assertEquals(ErrorCode.NO_ROLE + " 此账号无关联角色", tryLogin("norole", "Pass@1"));

        String limited = createRole(user("limited"));
        AclUtils.config(ImmutableMap.of("enable", true));
        TestServer.create("4cc85b4c-7116-11e7-9f28-53465ed4865d", "segment", "10.1.0.0/16", "acl_type", TestServer.USER_TYPE, "acl_user", limited);
        assertEquals(ErrorCode.ACL + " 此账号不允许在当前环境登录", tryLogin("limited", "Pass@1"));
        // Switching it off again keeps the cases below, and later tests, from being refused by the
        // ACL.
        AclUtils.config(ImmutableMap.of("enable", false));

        createRole(user("first", "is_first_time_login", true));
        // A user flagged is_first_time_login is refused by FirstLoginUtils with code 10011.
        assertEquals("10011 首次登录必须修改密码", tryLogin("first", "Pass@1"));

        // account_status 1 overrides the 0 that user() sets by default and gives the
        // locked-account error.
        createRole(user("locked", "account_status", 1));
        assertEquals(ErrorCode.ACCOUNT_LOCK + " 账号已被管理员禁用", tryLogin("locked", "Pass@1"));

        // An expriation date in 2000 is in the past, so the account counts as expired.
        createRole(user("expired", "expriation", "2000-01-01 00:00:00"));
        assertEquals(ErrorCode.ACCOUNT_DISABLE + " 帐号已过期!", tryLogin("expired", "Pass@1"));

        createRole(user("retry"));
        // After five failed tries, even the right password is refused with the retry-count error.
        for (int i = 0; i < 5; i++) {
            assertEquals(ErrorCode.UNKNOWN_ACCOUNT + " 用户名/密码错误", tryLogin("retry", "wrong"));
        }
        assertEquals(ErrorCode.PASSWORD_RETRY_COUNT + " 密码重试次数过多 请五分钟后再重新尝试", tryLogin("retry", "Pass@1"));
    }

    @Test
    public void wrongCaptchaAnswersClearlyTwice() {
        // The first call has no session; its reply carries a new one, which the second call reuses
        // and which gets the same error.
        Reply first = TestServer.call(null, "login/captchaLogin", "admin", "Admin@123", "abcd", false);
        assertEquals("验证码错误", first.error());
        assertNotNull(first.session);
        assertEquals("验证码错误", TestServer.call(first.session, "login/captchaLogin", "admin", "Admin@123", "abcd", false).error());
    }

    @Test
    public void captchaServesOneTry() {
        String session = TestServer.call(null, "login/captchaLogin", "admin", "Admin@123", "abcd", false).session;
        SecurityManager securityManager = TestServer.spring().getBean("securityManager", SecurityManager.class);
        // Writing "abcd" into SE_KEY_MM_CODE makes the next captcha match, so that call gets past
        // the captcha and reaches the licence error.
        securityManager.getSession(new DefaultSessionKey(session)).setAttribute("SE_KEY_MM_CODE", "abcd");
        assertEquals(Integer.valueOf(ErrorCode.LICENSE_ERROR), TestServer.call(session, "login/captchaLogin", "admin", "Admin@123", "abcd", false).code());
        // The same code, tried again, now fails: a stored captcha serves a single try.
        assertEquals("验证码错误", TestServer.call(session, "login/captchaLogin", "admin", "Admin@123", "abcd", false).error());
    }

    @Test
    public void sessionJobs() {
        String session = TestServer.login("admin");
        assertEquals("admin", TestServer.call(session, "login/isAuthenticated").result(JSONObject.class).getString("account"));
        // authenticated checks a password against the session's user; with no session it answers
        // FALSE.
        assertEquals(Boolean.TRUE, TestServer.call(session, "login/authenticated", "Admin@123").result(Boolean.class));
        assertEquals(Boolean.FALSE, TestServer.call(session, "login/authenticated", "wrong").result(Boolean.class));
        assertEquals(Boolean.FALSE, TestServer.call(null, "login/authenticated", "Admin@123").result(Boolean.class));
        assertEquals("127.0.0.1", TestServer.call(null, "login/getClientIp").result(String.class));
        String token = TestServer.call(session, "hotfix/getCSRFToken", new Ci()).result(JSONObject.class).getString("csrf_token");
        // The CSRF token is 36 characters long, and a null param is refused.
        assertEquals(36, token.length());
        assertEquals("{param} can not be null !", TestServer.call(session, "hotfix/getCSRFToken", (Object) null).error());

        // LoginService.login leaves the password's hash in the session; loginBySessionId logs in with it
        SecurityManager securityManager = TestServer.spring().getBean("securityManager", SecurityManager.class);
        securityManager.getSession(new DefaultSessionKey(session)).setAttribute("password", new PasswordHelper().encryptPassword("Admin@123"));
        // Called without a session but given the old session id, loginBySessionId answers the
        // account and a new session that is itself authenticated.
        Reply again = TestServer.call(null, "login/loginBySessionId", session);
        assertEquals("admin", again.result(JSONObject.class).getString("account"));
        assertEquals("admin", TestServer.call(again.session, "login/isAuthenticated").result(JSONObject.class).getString("account"));

        // After logout, isAuthenticated answers null and a login-only endpoint answers 401.
        assertNull(TestServer.call(session, "login/logout").error());
        assertNull(TestServer.call(session, "login/isAuthenticated").result(JSONObject.class));
        assertEquals(401, TestServer.call(session, "acl/isEnable").status);
    }

    /** Runs LoginService.login's steps after the licence check on a fresh subject; answers "code message" or "ok". */
    private static String tryLogin(String account, String password) {
        SecurityManager securityManager = TestServer.spring().getBean("securityManager", SecurityManager.class);
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        // AclUtils.check reads the caller's address from this MDC key; finally clears it
        // afterwards.
        MDC.put("req.requestIP", "127.0.0.1");
        try {
            // execute binds the subject to the thread, so SecurityUtils.getSubject() inside
            // answers this fresh subject.
            subject.execute(() -> {
                try {
                    String encPwd = new PasswordHelper().encryptPassword(password);
                    Ci user = TestServer.user(account);
                    // The role, ACL and first-login checks run in this order before the realm
                    // login, and any of them may throw.
                    RoleCheckUtils.check(user.getId());
                    AclUtils.check(user.getId());
                    FirstLoginUtils.check(user, account, encPwd);
                    SecurityUtils.getSubject().login(new LoginToken(account, encPwd, new Date()));
                } catch (Exception e) {
                    // Every failure passes through handleException; its BusinessException is what
                    // the outer catch turns into "code message".
                    LoginUtils.handleException(e);
                }
            });
            // No exception means the login went through, so the subject has to be authenticated.
            assertTrue(subject.isAuthenticated());
            return "ok";
        } catch (BusinessException e) {
            assertFalse(subject.isAuthenticated());
            return e.getCode() + " " + e.getMessage();
        } finally {
            MDC.clear();
        }
    }

    /** A user with password Pass@1 and the given attribute name/value pairs; answers its id. */
    private static String user(String account, Object... attributes) {
        // The server is started here because a test may create users before anything else has
        // started it.
        TestServer.start();
        // The defaults come first (account, the hash of Pass@1 and account_status 0), and the
        // caller's pairs are appended after them.
        return TestServer.create(TestServer.USER_TYPE, ObjectArrays.concat(new Object[]{"account", account,
                "password", new PasswordHelper().encryptPassword("Pass@1"), "account_status", 0}, attributes, Object.class));
    }

    private static String createRole(String userId) {
        // Links the user to DEFAULT_ROLE, so that RoleCheckUtils finds a role for it.
        Mappers.getService(IRelationService.class).create(new Relation("62278b70-4b7d-4d30-88c1-ff818bea6919", DEFAULT_ROLE, userId));
        return userId;
    }
}
