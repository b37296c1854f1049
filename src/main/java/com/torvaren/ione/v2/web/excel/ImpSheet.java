/*
 * One sheet as read by ImpUtil.readExcel, kept for the import and for the error report. The public
 * name, type, head and rows fields stay editable by import code, while titles is fixed and only
 * written back by exportForError. attrs stays null until import code calls setAttrs.
 */
package com.torvaren.ione.v2.web.excel;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import java.util.List;

/**
 * 导入的一页。
 */
public class ImpSheet {

    /**
     * Sheet名
     */
    public String name;

    /**
     * CI类型id
     */
    public String type;

    /**
     * 每列的属性名
     */
    public List<String> head;

    /**
     * 数据行
     */
    public List<ImpRow> rows;

    /**
     * 每列的标题（属性显示名），错误报告原样写回。
     */
    final List<String> titles;

    /**
     * Null until setAttrs is called; nothing here checks that it matches head.
     */
    private List<Ci> attrs;

    ImpSheet(String name, String type, List<String> head, List<String> titles, List<ImpRow> rows) {
        this.name = name;
        this.type = type;
        this.head = head;
        this.titles = titles;
        this.rows = rows;
    }

    /**
     * @return 表头对应的属性定义，由导入处理设置
     */
    public List<Ci> getAttrs() {
        return attrs;
    }

    public void setAttrs(List<Ci> attrs) {
        this.attrs = attrs;
    }
}
