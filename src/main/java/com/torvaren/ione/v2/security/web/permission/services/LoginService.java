/*
 * Login flows for password, captcha and session id, built on Shiro. A password login checks the
 * license unless developMode is set, then encrypts the password and loads the user by account,
 * email or mobile. It runs the role, ACL and first-login checks, maps an email or mobile to the
 * account when LDAP is off, ends any previous session and calls subject.login with a LoginToken.
 * The session's "password" attribute holds the plaintext only while subject.login runs and the
 * encrypted form afterwards, and loginBySessionId reuses that encrypted value.
 */
package com.torvaren.ione.v2.security.web.permission.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.pojo.SimpleWhereClause;
import com.torvaren.ione.v2.security.web.permission.LoginToken;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.security.web.permission.services.ldap.LdapUtils;
import com.torvaren.ione.v2.security.web.util.AclUtils;
import com.torvaren.ione.v2.security.web.util.CaptchaException;
import com.torvaren.ione.v2.security.web.util.FirstLoginUtils;
import com.torvaren.ione.v2.security.web.util.LoginUtils;
import com.torvaren.ione.v2.security.web.util.RoleCheckUtils;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.enums.LicValidateResultType;
import com.torvaren.itone.license.ILicenseService;
import com.torvaren.itone.license.pojo.LicValidateResult;

import java.util.Date;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginService.class);

    private static final String EMAIL_PATTERN = "\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}";

    /**
     * Matches 11-digit numbers with one of the listed three-digit prefixes followed by eight
     * digits, or 170 then 0, 5 or 9 then seven digits. The class [^4,\D] allows any digit except
     * 4, so "13812345678" matches and "15412345678" does not.
     */
    private static final String MOBILE_PATTERN = "(13\\d|14[57]|15[^4,\\D]|17[678]|18\\d)\\d{8}|170[059]\\d{7}";

    /**
     * The property is read once, when the class loads, and a missing property parses as false.
     */
    private static final boolean isDevelop = Boolean.parseBoolean(System.getProperty("developMode"));
    /**
     * 登录系统，用户名可以是账号、邮箱或手机号
     *
     * @param username   用户名
     * @param password   密码
     * @param rememberMe 记住密码
     */
    public Ci login(String username, String password, boolean rememberMe) {
        // This check runs before the try block, so its IllegalArgumentException is not passed to
        // LoginUtils.handleException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password), "用户名/密码 不能为空！");

        try {
            // 验证license是否合法
            if (!isDevelop) {
                validateLicense();
            }

            // The password is encrypted first because the first-login check and the token both
            // take the encrypted form.
            String encPwd= new PasswordHelper().encryptPassword(password);
            Ci user = getUser(username);
            // When no user is found the checks are skipped, and login continues with the username
            // as given.
            if(user!=null) {
                RoleCheckUtils.check(user.getId());
                AclUtils.check(user.getId());
                FirstLoginUtils.check(user, username, encPwd);  //判断是否初次登录

            }

            String account = username;
            // 允许使用email和mobile登录
            if(!LdapUtils.isLdapEnabled() && username.matches(EMAIL_PATTERN+"|"+MOBILE_PATTERN) && user!=null){
                account = user.getString("account");
            }

            // 退出之前的会话
            logout();
            LoginToken token = new LoginToken(account, encPwd, new Date());
            token.setRememberMe(rememberMe);
            Subject subject = SecurityUtils.getSubject();
            // getSession(true) creates a session if none exists, so the plaintext is available to
            // the realms during subject.login.
            subject.getSession(true).setAttribute("password", password);
            try {
                subject.login(token);
            } finally {
                // 明文密码只供本次登录中 LdapRealm 绑定使用，之后会话里只留其摘要（loginBySessionId 用）
                subject.getSession().setAttribute("password", encPwd);
            }
            // This runs only after subject.login returns without an exception.
            Sessions.invalidateUserId();

            // 返回当前用户，避免在before中重复加载数据
            return Sessions.getCurrentUser();
        } catch (Exception ex) {
            // Every failure, including license and check failures, goes to handleException, and
            // null is returned if that call returns normally.
            LoginUtils.handleException(ex);
        }
        return null;
    }

    private void validateLicense() {
        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        LicValidateResult licValidateResult = licenseService.validate();
        // Any result other than Success fails. The message is the signature, a semicolon, then the
        // validator's message.
        if(!licValidateResult.getResultType().equals(LicValidateResultType.Success)){
            LOGGER.warn("license校验失败");
            StringBuilder tipInfo = new StringBuilder();
            String strSignature = licenseService.getSignature();
            tipInfo.append(strSignature).append(";");
            tipInfo.append(licValidateResult.getMsg());
            throw new ExpiredCredentialsException(tipInfo.toString());
        }
    }
    // 带验证码的登录
    public Ci captchaLogin(String username, String password,String captcha,boolean rememberMe){
        String sessionCaptcha = (String)SecurityUtils.getSubject().getSession().getAttribute("SE_KEY_MM_CODE");
        // The comparison ignores case. A null captcha fails, and so does a missing session code,
        // because equalsIgnoreCase(null) is false.
        if(null != captcha && captcha.equalsIgnoreCase(sessionCaptcha))
        {
            // 验证码只能使用一次
            SecurityUtils.getSubject().getSession().removeAttribute("SE_KEY_MM_CODE");
            return login(username,password,rememberMe);
        }
        else
        {
            // 设置新的验证码放入session中
            SecurityUtils.getSubject().getSession().removeAttribute("SE_KEY_MM_CODE");
            // The stored code is replaced with a random value, so a wrong guess cannot be retried
            // against the old code.
            SecurityUtils.getSubject().getSession().setAttribute("SE_KEY_MM_CODE",String.valueOf(Math.random()));
            //抛出异常
            throw new CaptchaException("验证码错误");
        }


    }

    /**
     * 登出系统。
     */
    public void logout() {
        Subject subject = SecurityUtils.getSubject();
        // Logout runs only for an authenticated or remembered subject; otherwise nothing happens.
        if (subject.isAuthenticated() || subject.isRemembered()) {
            subject.logout();
        }
    }

    /**
     * 判断账户是否已经登录
     *
     * @return 是否已经登录
     */
    public Ci isAuthenticated() {
        Subject subject = SecurityUtils.getSubject();
        // A remembered subject counts as logged in here, even without authenticating in this
        // session.
        boolean isAuthenticated = subject.isAuthenticated() || subject.isRemembered();
        if (isAuthenticated) {
            return Sessions.getCurrentUser();
        }
        return null;
    }

    /**
     * 根据Session ID进行登录
     *
     * @param sessionId sessionId
     * @return 当前登录用户，未能登录则返回null
     */
    public Ci loginBySessionId(String sessionId) {
        DefaultSessionKey sessionKey = new DefaultSessionKey(sessionId);
        // An unknown session, a session with no principal, or an account with no user record all
        // give null without any login attempt.
        Session session = SecurityUtils.getSecurityManager().getSession(sessionKey);
        if(session == null){
            return null;
        }
        Subject.Builder builder = new Subject.Builder();
        Object account = builder.session(session).buildSubject().getPrincipal();
        if(account == null){
            return null;
        }
        String userName = String.valueOf(account);
        List<Ci> users = getUserByAccount(userName);
        if (users == null || users.isEmpty()){
            return null;
        }
        // This is the encrypted password that login stored in the session, and the token is always
        // marked rememberMe.
        String encryptPassword = (String) session.getAttribute("password");
        LoginToken token = new LoginToken(userName, encryptPassword, new Date());
        token.setRememberMe(true);
        Subject subject = SecurityUtils.getSubject();
        subject.login(token);
        // 返回当前用户，避免在before中重复加载数据
        return Sessions.getCurrentUser();
    }

    private List<Ci> getUserByAccount(String account){
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.getFilter().setAttribute(new SimpleWhereClause("account", "eq",account));
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        return ciService.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
    }

    /**
     * 查询用户信息
     * @param username
     * @return
     */
    private Ci getUser(String username){
        CiComplexCriteria criteria = new CiComplexCriteria();
        // Only these four attributes are loaded into the returned record.
        criteria.addAttributes("id", "account", "password", "is_first_time_login");
        // An email or mobile is checked first and then ORed with account, so "13812345678" matches
        // either a user with that mobile or a user with that account.
        if(username.matches(EMAIL_PATTERN)){
            criteria.orEq("email", username);
        }else if(username.matches(MOBILE_PATTERN)){
            criteria.orEq("mobile", username);
        }
        criteria.orEq("account", username);
        ICiService service = Mappers.getService(ICiService.class);
        return service.getOne("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
    }


}
