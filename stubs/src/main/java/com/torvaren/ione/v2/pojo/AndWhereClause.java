/*
 * Stand-in for the CMDB's shared AND node of a where-tree, JSON {"and":[clause, ...]}.
 */
package com.torvaren.ione.v2.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AndWhereClause extends WhereClause {
    private final List<WhereClause> and = new ArrayList<>();

    public List<WhereClause> getAnd() {
        return and;
    }

    public AndWhereClause add(WhereClause... clauses) {
        and.addAll(Arrays.asList(clauses));
        return this;
    }

    public AndWhereClause addSimple(String name, String op, Object value) {
        return add(new SimpleWhereClause(name, op, value));
    }

    public AndWhereClause andEq(String name, Object value) {
        return addSimple(name, "eq", value);
    }

    public AndWhereClause andNotIn(String name, Collection<?> values) {
        return addSimple(name, "not in", values);
    }
}
