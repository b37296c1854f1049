/*
 * Restricts logins and roles by request IP, behind a switch stored in a configuration record.
 * isEnable reads that record, found by the group/type/id constants, and checks its JSON "enable"
 * flag; config creates the same record or merges into it. check rejects a user who has ACL entries
 * when none of their segments contains the request IP, which is read from the logging MDC.
 * filterRoles removes session roles whose entries all exclude that IP. Both return without
 * restricting when the switch is off, the IP is absent or no entry applies.
 */
package com.torvaren.ione.v2.security.web.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.exception.AclException;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 用户访问控制工具类
 */
public class AclUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AclUtils.class);

    /**
     * The MDC key from which the request IP is read in check and filterRoles.
     */
    private static final String MDC_IP = "req.requestIP";

    /**
     * Together with I_TYPE and I_ID, identifies the single configuration record used by getConf
     * and config.
     */
    private static final String I_GROUP = "system.config.acl";

    private static final String I_TYPE = "System";

    private static final String I_ID = "Acl";


    /**
     * 用户限制
     */
    public static void check(String userId) {

        // Each call reads the configuration record from the store before any other work.
        if(!isEnable()) {
            return;
        }

        String ip = MDC.get(MDC_IP);
        // With no user id, or no IP in the MDC, the user is not restricted.
        if(userId == null || Strings.isNullOrEmpty(ip)) {
            return;
        }
        if("0:0:0:0:0:0:0:1".equals(ip)) {
            ip = "127.0.0.1";
        }

        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.addAttributes("segment");
        criteria.andEq("acl_type", "fa09796e-762d-4240-be51-a7e1ba3d23b7");
        criteria.andEq("acl_user", userId);
        ICiService service = Mappers.getService(ICiService.class);
        List<Ci> aclList = service.list("4cc85b4c-7116-11e7-9f28-53465ed4865d", criteria);
        // A user with no ACL entries is unrestricted; the restriction applies only once at least
        // one entry exists.
        if(aclList == null || aclList.isEmpty()) {
            return;
        }

        boolean allow = false;
        String segment;
        // One segment that contains the IP is enough. For example, with two entries of which only
        // the second matches, the user is allowed.
        for(Ci acl : aclList) {
            segment = acl.getString("segment");
            if(Segments.contain(segment, ip)) {
                allow = true;
                break;
            }
        }
        if(!allow) {
            throw new AclException("此账号不允许在当前环境登录");
        }
    }

    /**
     * 角色限制
     *
     * @return 根据ip当前用户允许使用的角色id集
     */
    public static List<String> filterRoles() {

        // The same list object is returned, narrowed in place by removeAll further down.
        List<String> roles = Sessions.getCurrentRoleIds();
        if(roles.isEmpty() || !isEnable()) {
            return roles;
        }

        String ip = MDC.get(MDC_IP);
        if(Strings.isNullOrEmpty(ip)) {
            return roles;
        }
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.addAttributes("segment", "acl_role");
        criteria.andEq("acl_type", "af31b929-529f-4d60-a473-9b70e3e54c09");
        criteria.andIn("acl_role", roles);
        ICiService service = Mappers.getService(ICiService.class);
        List<Ci> aclList = service.list("4cc85b4c-7116-11e7-9f28-53465ed4865d", criteria);
        if(aclList == null || aclList.isEmpty()) {
            return roles;
        }

        List<String> allow = new ArrayList<>();
        List<String> limit = new ArrayList<>();
        String segment, role;
        // Each entry is sorted by whether its segment contains the IP, and a role can land in both
        // lists.
        for(Ci acl : aclList) {
            segment = acl.getString("segment");
            role = acl.getString("acl_role");
            if(Segments.contain(segment, ip)) {
                allow.add(role);
            }
            else {
                limit.add(role);
            }
        }

        // 已允许的角色即使在黑名单里，也不做限制
        limit.removeAll(allow);
        roles.removeAll(limit);

        return roles;
    }

    /**
     * Returns false when there is no configuration record, when reading item_value as JSON throws,
     * or when "enable" is anything but Boolean true; for example, the string "true" gives false.
     */
    public static boolean isEnable() {
        ICiService service = Mappers.getService(ICiService.class);
        Ci conf = getConf(service);
        if(conf == null) {
            return false;
        }
        try {
            Object enable = JSON.parseObject(conf.getString("item_value")).get("enable");
            return enable != null && enable instanceof Boolean && ((Boolean) enable).booleanValue();
        }
        catch(Exception e) {
            LOGGER.warn("获取访问控制配置失败！", e);
            return false;
        }
    }

    /**
     * With no stored record, one is created from the given map and 1 is returned. Otherwise the
     * given keys overwrite the stored ones and the update count is returned; for example,
     * {"enable":false,"x":1} merged with {"enable":true} gives {"enable":true,"x":1}.
     */
    public static int config(Map<String, Object> config) {
        ICiService service = Mappers.getService(ICiService.class);
        Ci conf = getConf(service);
        if(conf == null) {
            conf = new Ci();
            conf.setType("c9016f33-8456-4070-9f36-d1644e9efa51");
            conf.put("item_group", I_GROUP);
            conf.put("item_type", I_TYPE);
            conf.put("item_id", I_ID);
            conf.put("item_value", JSON.toJSONString(config));
            service.create(conf);
            return 1;
        }
        else {
            Map<String, Object> origin = JSON.parseObject(conf.getString("item_value"));
            origin.putAll(config);
            conf.put("item_value", JSON.toJSONString(origin));
            return service.update(conf);
        }
    }

    private static Ci getConf(ICiService service) {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.addAttributes("id", "type", "item_value");
        criteria.andEq("item_group", I_GROUP).andEq("item_type", I_TYPE).andEq("item_id", I_ID);
        return service.getOne("c9016f33-8456-4070-9f36-d1644e9efa51", criteria);
    }
}
