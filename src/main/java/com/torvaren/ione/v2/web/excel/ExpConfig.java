/*
 * Export option sent as an RPC parameter. In ExpUtil the flag only picks the file prefix; whether
 * rows are written depends on ExpData.data.
 */
package com.torvaren.ione.v2.web.excel;

/**
 * 导出选项（RPC参数）。
 */
public class ExpConfig {

    /**
     * 是否导出数据；false时只导出表头（导入模板）；null按true处理
     */
    private Boolean containsData;

    public Boolean getContainsData() {
        return containsData;
    }

    public void setContainsData(Boolean containsData) {
        this.containsData = containsData;
    }
}
