/*
 * One exported sheet: the CI type id, the attribute definitions that fix the column order, and the
 * CIs written as rows.
 */
package com.torvaren.ione.v2.web.excel;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import java.util.List;

/**
 * 导出的一页：一个CI类型的列（属性定义）与数据。
 */
public class ExpData {

    final String ciType;

    final List<Ci> attrs;

    /**
     * null时只写表头
     */
    final List<Ci> data;

    public ExpData(String ciType, List<Ci> attrs, List<Ci> data) {
        this.ciType = ciType;
        this.attrs = attrs;
        this.data = data;
    }
}
