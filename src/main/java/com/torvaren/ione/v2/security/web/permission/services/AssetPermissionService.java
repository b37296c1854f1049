/*
 * Helpers that limit CMDB queries to assets in the groups of the current user. getWhereClause
 * looks up the CI type in a fixed type-to-field map. For a mapped type it builds an "in_sql"
 * clause whose subquery selects the asset ids linked to groups that contain the user.
 * addPermission ANDs that clause into a paged criteria, while unmapped types get no clause and
 * stay unrestricted.
 */
package com.torvaren.ione.v2.security.web.permission.services;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.SimpleWhereClause;
import com.torvaren.ione.v2.pojo.WhereClause;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.List;
import java.util.Map;

public class AssetPermissionService {

    /**
     * 给查询添加用户资源组权限信息
     * @param criteria
     * @param ciType
     * @param userId 当前登录用户id
     * @return
     */
    public static PageCiComplexCriteria addPermission(PageCiComplexCriteria criteria, String ciType, Integer userId) {
        // A null clause means the type is not configured, and the criteria is returned unchanged.
        WhereClause whereClause = getWhereClause(ciType, userId);
        if (whereClause != null) {
            criteria.addWhereClauseForAnd(whereClause);
        }
        return criteria;
    }

    /**
     *
     * @param ciType 资源类型
     * @param userId 用户id
     * @return 返回该资源类型的ciid
     */
    public static List<String> getIds(String ciType, Integer userId){
        CiComplexCriteria criteria = new CiComplexCriteria();
        ICiService ciService = Mappers.getService(ICiService.class);
        // The empty criteria lists every CI of the type. Lists.transform returns a lazy view that
        // calls getId each time an element is read.
        List<Ci> ciList = ciService.list(ciType, criteria);
        return Lists.transform(ciList, ci -> ci.getId());
    }

    /**
     * 根据当前登录用户id，构造权限条件。
     * @param ciType 资源类型
     * @param userId 用户id
     * @return
     */
    public static WhereClause getWhereClause(String ciType, Integer userId){
        // For example, "SSH" maps to "Asset" and yields the clause Asset in_sql (subquery), while
        // a type such as "Host" maps to null and yields null.
        String field = getFieldConfig().get(ciType);
        if (field != null) {
            return new SimpleWhereClause(field, "in_sql", getCondition(userId));
        }
        return null;
    }

    /**
     * The subquery joins the group-asset and group-user tables on their shared source, keeps rows
     * whose user destination equals userId, and returns the distinct asset destinations.
     */
    private static String getCondition(Integer userId) {
        // 去除资源重复的id
        return "(SELECT distinct cid " +
                "FROM (SELECT a.destination cid  FROM cmdb_assetgroup_asset a, cmdb_assetgroup_user b  WHERE a.source = b.source " +
                        "AND b.destination = " + userId + " ) c " +
                "GROUP BY cid) ";
    }

    /**
     * The map is rebuilt on every call, and all seven protocol types map to the same field,
     * "Asset".
     */
    private static Map<String, String> getFieldConfig() {
        Map fieldConfig = Maps.newHashMap();
        fieldConfig.putAll(ImmutableMap.<String, String>of("Protocol", "Asset","JDBC", "Asset", "SNMP", "Asset"));
        fieldConfig.putAll(ImmutableMap.<String, String>of("SSH", "Asset","Telnet", "Asset", "WMI", "Asset", "HTTP", "Asset"));
        return fieldConfig;
    }
}
