/*
 * Static helpers over the current Shiro subject and session. getCurrentUser turns the principal
 * into a user CI, queried by account and cached in the session. Role and domain lookups build on
 * it through relatedIds. The session also holds a CSRF token. clearAuthenticationCache and
 * invalidateUserId drop cached state, so later calls query the CMDB again.
 */
package com.torvaren.ione.v2.web.util;

import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * 当前用户与会话：Shiro subject/session 之上的静态入口。
 * The user CI is looked up by account = the Shiro principal and kept in the session together with
 * that principal, so a session whose principal changed never gets the old user back.
 */
public final class Sessions {

    /**
     * CI type ids passed to the CMDB service in the queries below.
     */
    static final String USER_TYPE   = "fa09796e-762d-4240-be51-a7e1ba3d23b7";
    static final String ROLE_TYPE   = "af31b929-529f-4d60-a473-9b70e3e54c09";
    static final String DOMAIN_TYPE = "ad2e4441-afce-4b69-abda-5c9c0e69c6a5";
    /**
     * Relation types: role(source) → user(destination), user(source) → domain(destination).
     */
    static final String ROLE_USER   = "62278b70-4b7d-4d30-88c1-ff818bea6919";
    static final String USER_DOMAIN = "43996427-24e6-4411-b0cf-125c361140ec";

    /**
     * Session attribute names, prefixed so they never meet a login name stored by setAttribute.
     */
    static final String CURRENT_USER = Sessions.class.getName() + ".user";
    static final String CSRF_TOKEN   = Sessions.class.getName() + ".csrfToken";

    /**
     * @return 当前登录用户（含密码密文），未登录（未认证且非记住我）时为null
     */
    public static Ci getCurrentUser() {
        // The subject is bound to the current thread by Shiro, so this works only inside a request
        // or a subject.execute call.
        Subject subject = SecurityUtils.getSubject();
        Object principal = subject.getPrincipal();
        // Remembered subjects count as logged in as well as authenticated ones.
        if (principal == null || !(subject.isAuthenticated() || subject.isRemembered())) {
            return null;
        }
        String account = principal.toString();
        Session session = subject.getSession();
        @SuppressWarnings("unchecked")
        Map.Entry<String, Ci> cached = (Map.Entry<String, Ci>) session.getAttribute(CURRENT_USER);
        // A different principal in the same session misses the cache and re-queries.
        if (cached != null && account.equals(cached.getKey())) {
            return cached.getValue();
        }
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("account", account);
        Ci user = getCiService().getOne(USER_TYPE, criteria);
        // A missing user is not cached, so each later call queries again.
        if (user != null) {
            session.setAttribute(CURRENT_USER, new SimpleImmutableEntry<>(account, user));
        }
        return user;
    }

    /**
     * @return 当前登录用户id，未登录时为null
     */
    public static String getCurrentUserId() {
        Ci user = getCurrentUser();
        return user == null ? null : user.getId();
    }

    /**
     * 丢弃会话中缓存的当前用户，下次getCurrentUser时重新查询。
     */
    public static void invalidateUserId() {
        // Uses getSession(false) through removeAttribute, so it never creates a session.
        removeAttribute(CURRENT_USER);
    }

    /**
     * @return 当前用户关联的角色id，每次调用都是新的可修改列表；未登录时为空
     */
    public static List<String> getCurrentRoleIds() {
        return relatedIds(ROLE_TYPE, ROLE_USER);
    }

    /**
     * @return 当前用户所属的域id，未登录时为空，不为null
     */
    public static List<String> getCurrentUserDomains() {
        return relatedIds(DOMAIN_TYPE, USER_DOMAIN);
    }

    /**
     * Shared by the role and domain lookups; each call returns a new modifiable list, empty when
     * nobody is logged in.
     */
    private static List<String> relatedIds(String ciType, String relationType) {
        String userId = getCurrentUserId();
        if (userId == null) {
            return new ArrayList<>();
        }
        CiComplexCriteria criteria = new CiComplexCriteria();
        // Only the id attribute is requested, since only ids are returned.
        criteria.addAttributes("id");
        // Restricts the ciType query to CIs linked to the current user through relationType.
        criteria.relationOneof(relationType, Lists.newArrayList(userId));
        return getCiService().list(ciType, criteria).stream()
                .map(Ci::getId)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 生成CSRF令牌并存入会话（没有会话时创建）。
     */
    public static String generateCSRFToken() {
        // A new random token replaces any earlier one in the session, so only the latest token
        // validates.
        String token = UUID.randomUUID().toString();
        SecurityUtils.getSubject().getSession().setAttribute(CSRF_TOKEN, token);
        return token;
    }

    /**
     * @return token 非空且与会话中的令牌相同
     */
    public static boolean validateCSRFToken(String token) {
        // getSession(false) never creates a session; without one every token is rejected.
        Session session = SecurityUtils.getSubject().getSession(false);
        // Calling equals on the token means a missing session attribute simply fails the check.
        return token != null && session != null && token.equals(session.getAttribute(CSRF_TOKEN));
    }

    /**
     * 设置会话属性（没有会话时创建）。
     */
    public static void setAttribute(String key, Object value) {
        SecurityUtils.getSubject().getSession().setAttribute(key, value);
    }

    /**
     * @return 被移除的值，没有会话或没有该属性时为null
     */
    public static Object removeAttribute(String key) {
        Session session = SecurityUtils.getSubject().getSession(false);
        return session == null ? null : session.removeAttribute(key);
    }

    /**
     * 清除所有Realm的认证缓存，使密码、状态、有效期的修改立即生效，并丢弃缓存的当前用户。
     */
    public static void clearAuthenticationCache() {
        SecurityManager securityManager = SecurityUtils.getSecurityManager();
        // Only a RealmSecurityManager exposes its realms; with any other manager only the cached
        // user is dropped.
        Collection<Realm> realms = securityManager instanceof RealmSecurityManager
                ? ((RealmSecurityManager) securityManager).getRealms()
                : null;
        if (realms != null) {
            for (Realm realm : realms) {
                // Realms that are not AuthenticatingRealms, or that have no authentication cache,
                // are skipped.
                Cache<Object, AuthenticationInfo> cache = realm instanceof AuthenticatingRealm
                        ? ((AuthenticatingRealm) realm).getAuthenticationCache()
                        : null;
                if (cache != null) {
                    cache.clear();
                }
            }
        }
        // The cached user is also dropped, so changed user data is read again on the next call.
        invalidateUserId();
    }

    /**
     * Looked up on each call, like the attribute service in CiAttrUtil.
     */
    private static ICiService getCiService() {
        return Mappers.getService(ICiService.class);
    }

    private Sessions() {
    }
}
