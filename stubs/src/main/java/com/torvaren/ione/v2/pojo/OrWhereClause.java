/*
 * Stand-in for the CMDB's shared OR node of a where-tree, JSON {"or":[clause, ...]}.
 */
package com.torvaren.ione.v2.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class OrWhereClause extends WhereClause {
    private final List<WhereClause> or = new ArrayList<>();

    public List<WhereClause> getOr() {
        return or;
    }

    public OrWhereClause add(WhereClause... clauses) {
        or.addAll(Arrays.asList(clauses));
        return this;
    }

    public OrWhereClause orNotIn(String name, Collection<?> values) {
        return add(new SimpleWhereClause(name, "not in", values));
    }

    public OrWhereClause orIsNull(String name) {
        return add(new SimpleWhereClause(name, "is null", null));
    }
}
