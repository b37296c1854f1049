/*
 * Stand-in for the platform's where-tree conjunction, JSON {"and":[clause, ...]}.
 */
package com.torvaren.itone.pojo;

import java.util.List;

public class AndWhereClause extends WhereClause {
    private final List<WhereClause> and;

    public AndWhereClause(List<WhereClause> and) {
        this.and = and;
    }

    public List<WhereClause> getAnd() {
        return and;
    }
}
