/*
 * Wraps the cell list of one imported row; Excels.addComment replaces its last cell in place.
 */
package com.torvaren.ione.v2.web.excel;

import java.util.List;

/**
 * 导入的一行：每列一个值（String或null；出错的列被替换为CellCmt），长度与表头相同。
 */
public class ImpRow {

    public final List<Object> row;

    public ImpRow(List<Object> row) {
        this.row = row;
    }
}
