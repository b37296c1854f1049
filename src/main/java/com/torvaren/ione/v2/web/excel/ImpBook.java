package com.torvaren.ione.v2.web.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 读入的工作簿。
 */
public class ImpBook {

    /**
     * 有数据的Sheet，可修改
     */
    public List<ImpSheet> sheets = new ArrayList<>();

    /**
     * 是否本系统导出的数据：是则 id 列有效（按 id 更新）
     */
    public boolean fromThis;

    public boolean isEmpty() {
        return sheets.isEmpty();
    }
}
