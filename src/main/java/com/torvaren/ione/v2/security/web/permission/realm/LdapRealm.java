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
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.security.web.permission.services.ldap.LdapUtils;
import com.torvaren.ione.v2.security.web.permission.util.ByteSourceUtil;
import com.torvaren.ione.v2.security.web.system.function.services.FunctionService;
import com.torvaren.itone.App;
import com.torvaren.itone.core.service.ServicesFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @注释: Ldap认证
 */
public class LdapRealm extends AuthorizingRealm {
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapRealm.class);

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principal) {
        List<String> rests = getRoleRestIds();
        Set<String> permissionSet = rests.stream().filter(it -> !Strings.isNullOrEmpty(it)).collect(Collectors.toSet());

        //portal前缀的只认portal_*
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("function_type", "0");
        criteria.andLike("code", "portal%");
        criteria.addOrders(Order.desc("index"));
        FunctionService functionService = new FunctionService();
        List<Ci> cis = functionService.listByPermission(criteria);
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

            if (!strCode.isEmpty() && !strId.isEmpty()) {
                permissionSet.add(strId + "_" + strCode);
            }
        }

        List<Ci> functions = functionService.listOperateByRole();
        for (Ci function : functions) {
            String strParent = function.getString("parent");
            String strCode = function.getCode();
            if (!strCode.isEmpty() && !Strings.isNullOrEmpty(strParent)) {
                permissionSet.add(strParent + "_" + strCode);
            }
        }

        SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
        authorizationInfo.setStringPermissions(permissionSet);


        return authorizationInfo;
    }

    private List<String> getRoleRestIds() {
        FunctionService functionService = new FunctionService();
        List<Ci> functions = functionService.listOperateByRole();
        List<String> restIds = Lists.newArrayList();
        OperatorRestRelMapper mapper = App.db.getMapper(OperatorRestRelMapper.class);
        for (Ci function : functions) {
            OperatorRestRel sysOperatorRestRel = new OperatorRestRel();
            sysOperatorRestRel.setOperatorId(function.getCode());
            List<OperatorRestRel> restRelList = mapper.select(sysOperatorRestRel);
            for (OperatorRestRel restRel : restRelList) {
                restIds.add(restRel.getRestId());
            }
        }
        return restIds;
    }


    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        if (!LdapUtils.isLdapEnabled()) {
            throw new UnknownAccountException();
        }

        String username = (String) token.getPrincipal();
        Session session = SecurityUtils.getSubject().getSession();
        String credentials = (String) session.getAttribute("password");

        return getFromDb(username, credentials);
    }

    private AuthenticationInfo getFromDb(String username, String password) {
        boolean success = LdapUtils.authorize(username, password);
        if (!success) {
            throw new UnknownAccountException();
        }

        PasswordHelper passwordHelper = new PasswordHelper();
        String newPassword = passwordHelper.encryptPassword(password);

        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("account", username);
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        List<Ci> users = ciService.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        Map<String, Object> credentials = Maps.newHashMap();
        credentials.put("password", newPassword);
        if (users.isEmpty()) {
            //数据库不存在则从ldap添入数据库
            this.addToLocalDb(username, newPassword);
            credentials.put("expiration", DateUtils.addYears(new Date(), 5));
            return new SimpleAuthenticationInfo(username, credentials, ByteSource.Util.bytes("ldap"), getName());
        }

        Ci user = users.get(0);
        Integer accountStatus = user.getInteger("account_status");
        if (SecurityAttributes.ACCOUNT_STATUS_LOCKED.equals(accountStatus)) {
            throw new LockedAccountException();
        }
        credentials.put("expiration", user.getDate("expriation"));
        return new SimpleAuthenticationInfo(username, credentials, ByteSourceUtil.bytes("ldap"), getName());
    }

    private void addToLocalDb(String username, String credentials) {
        try {
            Map userMap = LdapUtils.selectOne("cn=" + escapeFilterValue(username), null);
            if (userMap == null) {
                return;
            }

            userMap.remove("userPassword");
            userMap.put("password", credentials);
            ICiService service = ServicesFactory.getService(ICiService.class);
            Ci user = LdapUtils.toUser(userMap);
            String id = user.getId();
            if (id != null && !id.isEmpty()) {
                service.update(user);
            } else {
                service.create(user);
            }
        } catch (Exception e) {
            LOGGER.warn("add user failed from ldap", e);
        }
    }

    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return super.supports(token);
    }
}
