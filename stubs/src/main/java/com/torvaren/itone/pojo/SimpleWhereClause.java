/*
 * Stand-in for the platform's where-tree leaf: one condition, JSON {"simple":{"name","op","value"}}.
 */
package com.torvaren.itone.pojo;

public class SimpleWhereClause extends WhereClause {
    private final ClauseCondition simple;

    public SimpleWhereClause(ClauseCondition simple) {
        this.simple = simple;
    }

    public ClauseCondition getSimple() {
        return simple;
    }
}
