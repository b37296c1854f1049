/*
 * Stand-in for the platform's query filter: the where-tree of a query, JSON {"attribute": clause}.
 */
package com.torvaren.itone.pojo;

public class QueryFilter {
    private WhereClause attribute;

    public WhereClause getAttribute() {
        return attribute;
    }

    public void setAttribute(WhereClause attribute) {
        this.attribute = attribute;
    }
}
