/*
 * Stand-in for the platform's paged query: JSON {"pageIndex": 1-based, "pageSize", "filter"}.
 */
package com.torvaren.itone.pojo;

import com.google.common.collect.Lists;

public class PageComplexCriteria {
    private int pageIndex = 1;
    private int pageSize = 10;
    private QueryFilter filter;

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

    public QueryFilter getFilter() {
        return filter;
    }

    public void setFilter(QueryFilter filter) {
        this.filter = filter;
    }

    /** ANDs the condition with the filter's where-tree, making the filter when there is none. */
    public void addSimpleClauseForAnd(String name, String op, Object value) {
        if (filter == null) {
            filter = new QueryFilter();
        }
        WhereClause clause = new SimpleWhereClause(new ClauseCondition(name, op, value));
        WhereClause existing = filter.getAttribute();
        filter.setAttribute(existing == null ? clause : new AndWhereClause(Lists.newArrayList(existing, clause)));
    }
}
