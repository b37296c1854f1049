/*
 * Exposes login, logout and session checks, mostly by delegating to a shared LoginService.
 * Password login first checks the engineer license limit through IEngineerLimitService.
 * authenticated re-checks a password against the current session user's stored hash. getClientIp
 * reads the address from the current audit log.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.api.IEngineerLimitService;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.security.web.permission.services.LoginService;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.AuditUtil;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;
import com.torvaren.itone.annotations.Secure;

import java.util.Objects;

/**
 * 用户登录管理类.
 */

@Audit(module = "security", noLogin = BoolType.TRUE)
public class LoginController {

  /**
   * One LoginService per controller instance, shared by all delegating methods.
   */
  private LoginService loginService = new LoginService();

  /**
   * 登录操作
   */
  @Secure(checkCSRFToken = true)
  @Audit(name = "登录", type = AuditType.OTHER)
  public Ci login(String username, String password, boolean rememberMe) {
    // The engineer limit is checked before credentials, and only on this entry point; captchaLogin
    // does not call it.
    checkEngineer();
    return loginService.login(username, password, rememberMe);
  }

  /**
   * 验证码登录
   */
  @Audit(name = "验证码登录", type = AuditType.OTHER)
  public Ci captchaLogin(String username, String password, String captcha, boolean rememberMe) {
    return loginService.captchaLogin(username, password, captcha, rememberMe);
  }

  /**
   * 认证
   */
  @Audit(name = "认证", type = AuditType.OTHER)
  public boolean authenticated(String password) {
    Ci ci = Sessions.getCurrentUser();
    // With no user in the session the result is false at once, without the delay below.
    if (ci == null) {
      return false;
    }
    String pwd = ci.getString("password");
    PasswordHelper passwordHelper = new PasswordHelper();
    try {

      // Adds a fixed 500 ms pause to every check made for a logged-in user. If the sleep is
      // interrupted, the stack trace is printed and the comparison still runs.
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // Compares the stored password field with the encrypted input. Objects.equals returns false if
    // only one side is null.
    return Objects.equals(pwd , passwordHelper.encryptPassword(password));
  }

  /**
   * 登出
   */
  @Audit(name = "登出", type = AuditType.OTHER)
  public void logout() {
    loginService.logout();
  }

  /**
   * 认证
   */
  @Audit(name = "认证", type = AuditType.OTHER)
  public Ci isAuthenticated() {
    return loginService.isAuthenticated();
  }

  /**
   * 通过sessionId登录
   */
  @Audit(name = "sessionid登录", type = AuditType.OTHER)
  public Ci loginBySessionId(String sessionId) {
    return loginService.loginBySessionId(sessionId);
  }

  /**
   * 获取客户端地址
   *
   * @return 客户端地址
   */
  public String getClientIp() {
    return AuditUtil.getLog().getAddress();
  }

  private void checkEngineer() {
    IEngineerLimitService service = Mappers.getService(IEngineerLimitService.class);
    // A remain() of 0 passes. Any negative value throws IllegalStateException with this message.
    Preconditions.checkState(service.remain() >= 0
        , "工程师总数已超过许可上限");
  }
}
