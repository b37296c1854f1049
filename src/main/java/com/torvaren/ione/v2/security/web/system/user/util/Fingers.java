/*
 * Computes a Ci's finger: the MD5 of its unique-attribute values joined in the order
 * getUniqueAttrs returns them, stored with setFinger. Types without unique attributes get no
 * finger. On update, unique values missing from the Ci are first loaded from the stored record
 * with the same id through ICiService. generate requires every unique value to be present and
 * throws NullPointerException naming the first missing one. CiUtils.getCi relies on that exception
 * to reject rows.
 */
package com.torvaren.ione.v2.security.web.system.user.util;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.AttributeName;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiAttr;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.core.util.Md5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成finger
 *
 */
public class Fingers implements AttributeName {

    private static final Logger LOGGER = LoggerFactory.getLogger(Fingers.class);

    /**
     * Generate finger.
     *
     * @param ci ci
     */
    public static void genFinger(Ci ci) {
        // Non-update mode: every unique attribute must already be on the Ci, or generate throws.
        genFinger(ci, false);
    }

    /**
     * Generate finger.
     *
     * @param ci ci
     * @param isUpdate 是否更新
     */
    public static void genFinger(Ci ci, boolean isUpdate) {
        // A null ci or a null type throws NullPointerException before any service call.
        Preconditions.checkNotNull(ci, "{ci} can't be null !");

        String type = Preconditions.checkNotNull(ci.getType(), "{ci.type} can't be null !");
        List<CiAttr> uniqueAttrs = CiUtils.getUniqueAttrs(type);

        // 魔方类型无唯一属性
        if (uniqueAttrs.isEmpty()) {
            return;
        }

        // Update mode collects the unique attributes whose values are null on the incoming Ci.
        if (isUpdate) {
            List<String> absents = new ArrayList<>();
            for (CiAttr attr : uniqueAttrs) {
                String name = attr.getName();
                if (ci.get(name) == null) {
                    absents.add(name);
                }
            }
            // 无需判断 传入属性是否完全
            if (absents.size() == uniqueAttrs.size()) {
                return;
            }

            // If only some are missing, they are fetched by id so the finger can still cover all
            // unique attributes.
            if (!absents.isEmpty()) {
                addAbsents(ci, absents);
            }
        }

        generate(ci, uniqueAttrs);
    }

    /**
     * 获取实例化缺失字段
     *
     * @param ci      ci
     * @param absents 缺失字段
     */
    private static void addAbsents(Ci ci, List<String> absents) {

        // Queries the stored record with this Ci's id, asking only for the absent columns.
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.addAttributes(absents);
        criteria.andEq("id", ci.getId());
        ICiService ciService = Mappers.getService(ICiService.class);
        List<Ci> cis = ciService.list(ci.getType(), criteria);

        // No match or more than one match returns silently, leaving the values missing so generate
        // throws.
        if (cis == null || cis.size() != 1) {
            return;
        }

        for (Map.Entry<String, Object> entry : cis.get(0).entrySet()) {
            Object value = entry.getValue();
            // A nested map value is reduced to its "id" entry, so a stored object is kept only as
            // its id.
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get("id");
            }
            // Every returned entry is written into ci, replacing any value already stored under
            // the same key.
            ci.put(entry.getKey(), value);
        }
    }

    private static String generate(Ci ci, List<CiAttr> uniqueAttrs) {
        StringBuilder fingers = new StringBuilder();
        for (CiAttr attr : uniqueAttrs) {
            String name = attr.getName();
            // Values are appended in attribute order with no separator, so unique values "alice"
            // and "42" give the string "alice42" before hashing.
            Object value = Preconditions.checkNotNull(ci.get(name), "{ci." + name + "} can't be null !");
            fingers.append(value);
        }
        String finger = Md5Utils.computeMd5(fingers.toString());
        ci.setFinger(finger);

        return finger;
    }
}
