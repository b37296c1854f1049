/*
 * Looks up a CI type's attribute definitions through the CMDB attribute service and returns them
 * in the order of the requested names, each name once. In strict mode every name must exist;
 * otherwise unknown names are dropped silently.
 */
package com.torvaren.ione.v2.web.util;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cmdb.api.ICiAttributeService2;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * CI类型的属性定义。
 */
public final class CiAttrUtil {

    /**
     * 按 names 的顺序（重复的只取一次）取 ciType 的属性定义（CMDB属性服务返回的Ci）。
     *
     * @param strict true时每个名称都必须是该类型的属性，否则抛出IllegalArgumentException（导出）；
     *               false时跳过找不到的名称，由调用方处理（导入：外来的 id 列被忽略，其它未知列由CiUtils报告）
     */
    public static List<Ci> getAttributes(String ciType, List<String> names, boolean strict) {
        // The service is looked up again on each call rather than held in a field.
        ICiAttributeService2 service = Mappers.getService(ICiAttributeService2.class);
        // Definitions come super-type first; a name defined again lower down keeps the lower one.
        Map<String, Ci> defs = service.queryList(ciType).stream()
                .collect(Collectors.toMap(Ci::getName, Function.identity(), (a, b) -> b));
        // Strict checking runs over all names before any result is built, and the first unknown
        // name throws.
        if (strict) {
            names.forEach(name -> Preconditions.checkArgument(defs.containsKey(name), "属性{%s}无法找到！", name));
        }
        // distinct keeps the first occurrence, e.g. ["a","b","a","x"] with x unknown and strict
        // false gives the definitions of a and b.
        return names.stream()
                .distinct()
                .map(defs::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private CiAttrUtil() {
    }
}
