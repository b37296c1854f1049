/*
 * Answers function-permission questions for the current Shiro subject and can clear cached
 * authorization data. In developer mode, read once from the developMode system property, both
 * checks return true without consulting Shiro. checkEndPoint first maps an endpoint to a menu id
 * through FunctionCache and then checks permission the same way as checkMenu. Clearing the cache
 * makes Shiro's authorizing realms rebuild permissions on the next check.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.security.web.util.FunctionCache;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能权限控制器,提供功能点的权限校验.
 */
@Audit(module = "security", noLogin = BoolType.TRUE)
public class PermissionFunctionController {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionFunctionController.class);
  /**
   * 开发模式， 不做授权处理
   */
  private static Boolean isDevelop = Boolean.parseBoolean(System.getProperty("developMode"));

  private List<Permission> filterRest(List<String> restIds) {
    List<Permission> filterPermissions = Lists.newArrayList();
    for (String restId : restIds) {
      if (restId.indexOf("/list") != -1) {
      }
    }

    return filterPermissions;
  }

  /**
   * 导航中的某个功能点是否可见
   */
  public Boolean checkMenu(String strMenuId) {

    // Developer mode grants every menu id.
    if (isDevelop) {
      return true;
    }

    Subject subject = SecurityUtils.getSubject();
    // The menu id is used directly as a Shiro permission string.
    if (subject.isPermitted(strMenuId)) {
      return true;
    }

    return false;
  }

  /**
   * 页面是否有权进入某个功能点
   */
  @Audit(name = "页面访问端点", type = AuditType.OTHER)
  public Boolean checkEndPoint(String endPoint) {
     if (isDevelop) {
      return true;
    }

    // An endpoint with no mapped menu id, null or empty, is allowed.
    String strMenuId = FunctionCache.INSTANCE.getMenuId(endPoint);
    if (Strings.isNullOrEmpty(strMenuId)) {
      return true;
    }

    Subject subject = SecurityUtils.getSubject();
    return subject.isPermitted(strMenuId);
   }

  /**
   * 清除所有Realm缓存的授权信息
   */
  public Boolean clearAllCachedAuthorizationInfo() {
    // The cast requires the configured manager to be a RealmSecurityManager, or it throws
    // ClassCastException.
    RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils
        .getSecurityManager();
    for(Realm realm : securityManager.getRealms()){
      // Only AuthorizingRealm instances have an authorization cache. Other realms, and realms
      // whose cache is null, are skipped.
      Cache<Object, AuthorizationInfo> cache = realm instanceof AuthorizingRealm ? ((AuthorizingRealm) realm).getAuthorizationCache() : null;
      if (cache != null) {
        cache.clear();
      }
    }

    // Returns true whenever the loop finishes.
    return true;
  }
}
