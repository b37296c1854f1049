/*
 * Stand-in for the CMDB's paged query object: a CiComplexCriteria with pageIndex (1-based) and
 * pageSize. list() ignores the paging; page() applies it.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

public class PageCiComplexCriteria extends CiComplexCriteria {
    private int pageIndex = 1;
    private int pageSize = 10;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
