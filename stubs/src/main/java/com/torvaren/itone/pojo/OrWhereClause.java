/*
 * Stand-in for the platform's where-tree disjunction, JSON {"or":[clause, ...]}.
 */
package com.torvaren.itone.pojo;

import java.util.List;

public class OrWhereClause extends WhereClause {
    private final List<WhereClause> or;

    public OrWhereClause(List<WhereClause> or) {
        this.or = or;
    }

    public List<WhereClause> getOr() {
        return or;
    }
}
