/*
 * Loads the attribute definitions of a CI type and turns imported spreadsheet rows into Ci
 * objects. getAttributes queries ICiAttributeService2 and is the base for getUniqueAttrs, which
 * Fingers uses. checkNecessary verifies that a sheet header has every required column. getCi
 * checks each cell with ImpUtil.cutValue and CheckUtil and fingerprints the result through
 * Fingers. Problems are written back into the row as CellCmt comments, so the caller gets null and
 * can return the annotated row to the user.
 */
package com.torvaren.ione.v2.security.web.system.user.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiAttributeService2;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiAttr;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.excel.CellCmt;
import com.torvaren.ione.v2.web.excel.ImpRow;
import com.torvaren.ione.v2.web.excel.ImpSheet;
import com.torvaren.ione.v2.web.excel.ImpUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CiUtils {

    /**
     * Calls getAttributes, so every call makes a fresh query to the attribute service.
     */
    public static List<CiAttr> getUniqueAttrs(String ciType) {
        return getAttributes(ciType)
                .stream()
                .filter(CiAttr::getIsUnique)
                .collect(Collectors.toList());
    }

    /**
     * The service is looked up through Mappers on each call.
     */
    public static List<CiAttr> getAttributes(String ciType) {
        ICiAttributeService2 attributeService = Mappers.getService(ICiAttributeService2.class);
        List<Ci> cis = attributeService.queryList(ciType);
        // For the user CI type, display_name is made mandatory.
        if ("fa09796e-762d-4240-be51-a7e1ba3d23b7".equals(ciType)) {
            addSpecial(cis);
        }

        List<CiAttr> attrs = CiAttr.listOf(cis);
        // CITYPE attributes get the queried type as their reference type.
        attrs.stream()
                .filter(it -> "CITYPE".equals(it.getDataType()))
                .forEach(it -> it.setReferenceType(ciType));
        return attrs;
    }

    /**
     * A column is required when its attribute is unique or not nullable; the header must contain
     * its name exactly.
     */
    public static boolean checkNecessary(ImpSheet sheet) {
        List<String> head = sheet.head;
        List<CiAttr> attrs = getAttributes(sheet.type);

        StringBuilder sb = new StringBuilder();
        attrs.stream()
                .filter(it -> it.getIsUnique() || !it.getIsNullable())
                .forEach(it -> {
                    if (head.indexOf(it.getName()) < 0) {
                        sb.append(it.getDisplayName()).append(",");
                    }
                });

        if (sb.length() <= 0) {
            return true;
        }

        String msg = "缺失必需字段'" + sb.substring(0, sb.length() - 1) + "'！";
        // The message goes on the last cell of the first row, so the sheet must have at least one
        // row or get(0) throws.
        List<Object> row = sheet.rows.get(0).row;
        int last = row.size() - 1;
        row.set(last, CellCmt.buildOrAppend(row.get(last), msg));
        return false;
    }

    /**
     * Only the first attribute named display_name is changed; if none is present the list is left
     * as is.
     */
    public static void addSpecial(List<Ci> attrs) {
        for (Ci attr : attrs) {
            if ("display_name".equals(attr.getName())) {
                CiAttr.of(attr).setIsNullable(false);
                break;
            }
        }
    }

    /**
     * 将一行数据转化成ci。
     *
     * @param ciType  魔方类型
     * @param head    表头
     * @param row     该行内容
     * @param fromThis 是否从本系统导出的数据
     * @param attrMap Attr Map
     * @return ci
     */
    public static Ci getCi(String ciType, List<String> head, ImpRow row, boolean fromThis, Map<String, CiAttr> attrMap) {
        List<Object> _row = row.row;
        // Stays true only while every cell passes; the loop keeps going after a failure so each
        // bad cell gets its own comment.
        boolean flag = true;
        List<Element> elements = Lists.newArrayListWithCapacity(head.size());

        // The loop runs over the row's cells, so head must have at least as many entries as the
        // row.
        int l = _row.size();
        for (int i = 0; i < l; i++) {
            String name = head.get(i);
            // For data not exported from this system the id column is skipped, so no id from the
            // file reaches the Ci.
            if (!fromThis && "id".equals(name)) {
                continue;
            }
            CiAttr attr = attrMap.get(name);
            // A header name with no attribute throws NullPointerException, which ends the whole
            // import rather than marking a cell.
            Preconditions.checkNotNull(attr, "属性{" + name + "}无法找到！");
            Object val = _row.get(i);
            String dataType = attr.getDataType();
            if ("REFERENCE".equals(dataType)
                    || "LOOKUP".equals(dataType)
                    || "CITYPE".equals(dataType)) {
                try {
                    // Reference-like values are reduced by cutValue; if it throws, the cell is
                    // replaced with a CellCmt and the null and format checks are skipped for that
                    // cell.
                    val = ImpUtil.cutValue(val);
                } catch (Throwable t) {
                    flag = false;
                    _row.set(i, new CellCmt(val, "数据格式不正确！"));
                    continue;
                }
            }

            CheckUtil.Result result = CheckUtil.check(val, attr);
            if (!result.flag) {
                flag = false;
                _row.set(i, new CellCmt(val, result.msg));
                continue;
            }
            // Empty strings pass CheckUtil as non-null but are not stored on the Ci.
            if (val != null && !"".equals(val)) {
                elements.add(new Element(head.get(i), val));
            }
        }
        if (!flag) {
            return null;
        }

        // The Ci is built only when every cell passed, so a partly valid row never yields a Ci.
        Ci ci = new Ci();
        ci.setType(ciType);
        elements.forEach(it -> ci.put(it.name, it.value));
        try {
            // The finger needs every unique attribute. A missing one throws here, and the row is
            // rejected with the reason as a comment on its last cell.
            Fingers.genFinger(ci);
        } catch (Exception e) {
            // A null exception message is written as the text "null" by String.valueOf.
            _row.set(_row.size() - 1, CellCmt.buildOrAppend(_row.get(_row.size() - 1), String.valueOf(e.getMessage())));
            return null;
        }
        return ci;
    }

    /**
     * Holds a column name and its checked value until the whole row has passed, after which they
     * are copied into the Ci.
     */
    private static class Element {

        private Element(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        private final String name;

        private final Object value;
    }
}
