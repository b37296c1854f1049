/*
 * Builds an xlsx workbook with one sheet per ExpData, named Sheet1, Sheet2 and so on in list
 * order, then saves it through Excels.save. Each CI becomes a row of texts aligned with the
 * attribute list, and toText picks the text form from the attribute's data type. Keyed types give
 * label(key), strings stay as they are, dates use DATE_PATTERN, and other values become JSON.
 */
package com.torvaren.ione.v2.web.excel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiAttr;
import com.torvaren.ione.v2.web.util.Booleans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出CI到Excel（格式见 {@link Excels}）。
 */
public final class ExpUtil {

    /**
     * Data types whose cells are written as "label(key)", read back by {@link ImpUtil#cutValue(Object)}.
     */
    static final Set<String> KEYED_TYPES = ImmutableSet.of("REFERENCE", "LOOKUP", "CITYPE");

    /**
     * Dates are written as text in this pattern, e.g. "2020-01-31 08:05:00".
     */
    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 每个ExpData写一个Sheet，存入上传目录。
     *
     * @return 文件名：导出数据时以 export_ 开头，只导出表头时以 template_ 开头
     */
    public static String exportForWrite(List<ExpData> sheets, ExpConfig config) {
        XSSFWorkbook wb = new XSSFWorkbook();
        for (int i = 0, l = sheets.size(); i < l; i++) {
            ExpData sheet = sheets.get(i);
            // A null data list gives a sheet with the two header rows only.
            List<List<Object>> rows = sheet.data == null
                    ? Collections.emptyList()
                    : sheet.data.stream().map(ci -> toRow(ci, sheet.attrs)).collect(Collectors.toList());
            Excels.writeSheet(wb, "Sheet" + (i + 1), sheet.ciType,
                    Lists.transform(sheet.attrs, Ci::getName),
                    Lists.transform(sheet.attrs, Ci::getDisplayName), rows);
        }
        // A missing config or an unset flag counts as data export, giving the export_ prefix.
        boolean containsData = config == null || Booleans.defaultTrue(config.getContainsData());
        return Excels.save(wb, containsData ? "export_" : "template_");
    }

    private static List<Object> toRow(Ci ci, List<Ci> attrs) {
        List<Object> row = new ArrayList<>(attrs.size());
        for (Ci attr : attrs) {
            // The attribute's data type chooses the text form used by toText.
            row.add(toText(ci, attr.getName(), CiAttr.of(attr).getDataType()));
        }
        return row;
    }

    private static String toText(Ci ci, String name, String dataType) {
        Object value = ci.get(name);
        if (value == null) {
            return null;
        }
        if (KEYED_TYPES.contains(dataType)) {
            String key = ci.getString(name);
            String label = ci.getMapDisplayName(name);
            // The label falls back to the key, e.g. key "k1" with label "Host A" gives "Host
            // A(k1)", and without a label gives "k1(k1)"; ImpUtil.cutValue reads back "k1".
            return (label == null ? key : label) + "(" + key + ")";
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Date) {
            return DateFormatUtils.format((Date) value, DATE_PATTERN);
        }
        // Anything else is JSON text, e.g. the number 3 gives "3" and a list gives "[...]".
        return JSON.toJSONString(value);
    }

    private ExpUtil() {
    }
}
