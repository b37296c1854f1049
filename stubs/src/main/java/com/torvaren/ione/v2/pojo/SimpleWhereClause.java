/*
 * Stand-in for the CMDB's shared leaf where-clause, JSON {"simple":{"name","op","value"}}.
 * Operators understood by the CMDB stand-in: eq, in, not in, like, is null, not null,
 * in_sql (raw SQL subquery text), inherit (node or any descendant by "parent").
 */
package com.torvaren.ione.v2.pojo;

public class SimpleWhereClause extends WhereClause {
    private final ClauseCondition simple;

    public SimpleWhereClause(String name, String op, Object value) {
        this.simple = new ClauseCondition(name, op, value);
    }

    public ClauseCondition getSimple() {
        return simple;
    }
}
