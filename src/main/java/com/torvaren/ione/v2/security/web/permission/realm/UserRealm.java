/*
 * Shiro realm that authenticates a login by looking up the account record in the CMDB, rejecting
 * unknown or locked accounts and returning the stored credentials with a salt for Shiro to
 * compare. Authorization builds one flat set of string permissions from three sources: rest ids
 * linked to the operations from listOperateByRole, the portal functions from listByPermission, and
 * composite "id_code" and "parent_code" strings. The cache methods act on the caches kept by
 * AuthorizingRealm, and clearAllCache empties authentication before authorization.
 */
package com.torvaren.ione.v2.security.web.permission.realm;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.pojo.Order;
import com.torvaren.ione.v2.security.api.pojo.SecurityAttributes;
import com.torvaren.ione.v2.security.db.mapper.OperatorRestRelMapper;
import com.torvaren.ione.v2.security.db.pojo.OperatorRestRel;
import com.torvaren.ione.v2.security.web.permission.util.ByteSourceUtil;
import com.torvaren.ione.v2.security.web.system.function.services.FunctionService;
import com.torvaren.itone.App;
import com.torvaren.itone.core.service.ServicesFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class UserRealm extends AuthorizingRealm {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserRealm.class);

    /**
     * 授权
     *
     * @param principals
     * @return
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Rest ids come from getRoleRestIds, which may return nulls, empties and repeats; the
        // filter drops null and empty ids and collecting into a set merges the repeats.
        List<String> rests = getRoleRestIds();
        Set<String> permissionSet = rests.stream().filter(it -> !Strings.isNullOrEmpty(it)).collect(Collectors.toSet());

        CiComplexCriteria criteria = new CiComplexCriteria();
        // 0 功能
        criteria.andEq("function_type", "0");
        // The LIKE pattern keeps only functions whose code starts with "portal".
        criteria.andLike("code", "portal%");
        // The ordering has no effect on the result, because every id ends up in an unordered set.
        criteria.addOrders(Order.desc("index"));
        FunctionService functionService = new FunctionService();
        List<Ci> cis = functionService.listByPermission(criteria);
        // Each function adds up to five strings: id, code, parent_code, parent and id_code. For
        // example, id "12" with code "portal_home" and no parent adds "12", "portal_home" and
        // "12_portal_home".
        for (Ci ci : cis) {
            String strId = ci.getId();
            if (!strId.isEmpty()) {
                permissionSet.add(strId);
            }
            String strCode = ci.getCode();
            if (!strCode.isEmpty()) {
                permissionSet.add(strCode);
            }
            String strParentCode = ci.getString("parent_code");
            if (!Strings.isNullOrEmpty(strParentCode)) {
                permissionSet.add(strParentCode);
            }
            String strParent = ci.getString("parent");
            if (!Strings.isNullOrEmpty(strParent)) {
                permissionSet.add(strParent);
            }
            // 以 id_code 形式保存的组合权限
            if (!strCode.isEmpty() && !strId.isEmpty()) {
                permissionSet.add(strId + "_" + strCode);
            }
        }

        // 查询操作权限以 父id_自身code保存
        List<Ci> functions = functionService.listOperateByRole();
        for (Ci function : functions) {
            String strParent = function.getString("parent");
            String strCode = function.getCode();
            if (!strCode.isEmpty() && !Strings.isNullOrEmpty(strParent)) {
                permissionSet.add(strParent + "_" + strCode);
            }
        }
        SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
        // Shiro checks permissions against exactly these strings, so a check must use the same id,
        // code or underscore-joined form.
        authorizationInfo.setStringPermissions(permissionSet);

        return authorizationInfo;
    }


    /**
     * 获取角色rest权限
     *
     * @return
     */
    private List<String> getRoleRestIds() {
        FunctionService functionService = new FunctionService();
        List<Ci> functions = functionService.listOperateByRole();
        List<String> restIds = Lists.newArrayList();
        OperatorRestRelMapper mapper = App.db.getMapper(OperatorRestRelMapper.class);
        for (Ci function : functions) {
            OperatorRestRel sysOperatorRestRel = new OperatorRestRel();
            // The relation rows are matched on the operation's code, not on its id.
            sysOperatorRestRel.setOperatorId(function.getCode());
            // This runs one query for each operation. The list keeps repeated rest ids, and the
            // caller removes them.
            List<OperatorRestRel> restRelList = mapper.select(sysOperatorRestRel);
            for (OperatorRestRel restRel : restRelList) {
                restIds.add(restRel.getRestId());

            }

        }
        return restIds;


    }

    /**
     * 认证
     *
     * @param token
     * @return
     * @throws AuthenticationException
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast requires a String principal; any other principal type throws
        // ClassCastException.
        String username = (String) token.getPrincipal();
        return getFromDb(username);
    }

    private AuthenticationInfo getFromDb(String username) {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("account", username);
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        // The same fixed CI type string is used by LoginService for user lookups, and getOne here
        // filters on account only.
        Ci user = ciService.getOne("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        if (user == null) {
            LOGGER.warn("登录失败，账号错误");
            throw new UnknownAccountException();
        }

        // The status is compared with equals on the constant, so a missing (null) status is not
        // treated as locked.
        Integer accountStatus = user.getInteger("account_status");

        // 判断账号是否锁定
        if (SecurityAttributes.ACCOUNT_STATUS_LOCKED.equals(accountStatus)) {
            LOGGER.warn("登录失败，账号已锁定");
            throw new LockedAccountException();
        }

        // 转换成credentials
        String password = user.getString("password");
        // The credentials are a map rather than a plain string, so whatever compares them receives
        // both the stored password and the expiry date.
        Map<String, Object> credentials = Maps.newHashMap();
        credentials.put("password", password);
        credentials.put("expiration", user.getDate("expriation"));

        // 使用固定盐值
        return new SimpleAuthenticationInfo(username, credentials, ByteSourceUtil.bytes("itone"), getName());
    }


    /**
     * These overrides only call super, but as public methods they can be called from outside the
     * realm hierarchy.
     */
    @Override
    public void clearCachedAuthorizationInfo(PrincipalCollection principals) {
        super.clearCachedAuthorizationInfo(principals);
    }

    @Override
    public void clearCachedAuthenticationInfo(PrincipalCollection principals) {
        super.clearCachedAuthenticationInfo(principals);
    }

    @Override
    public void clearCache(PrincipalCollection principals) {
        super.clearCache(principals);
    }

    /**
     * Clearing drops the entries of every user, so each next permission check runs
     * doGetAuthorizationInfo again.
     */
    public void clearAllCachedAuthorizationInfo() {
        getAuthorizationCache().clear();
    }

    public void clearAllCachedAuthenticationInfo() {
        getAuthenticationCache().clear();
    }

    /**
     * Both caches are emptied, authentication first and then authorization.
     */
    public void clearAllCache() {
        clearAllCachedAuthenticationInfo();
        clearAllCachedAuthorizationInfo();
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return super.supports(token);
    }
}
