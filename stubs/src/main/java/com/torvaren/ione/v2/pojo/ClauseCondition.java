/*
 * Stand-in for the CMDB's shared leaf condition of a where-tree: field name, operator, value.
 */
package com.torvaren.ione.v2.pojo;

public class ClauseCondition {
    private String name;
    private String op;
    private Object value;

    public ClauseCondition() {
    }

    public ClauseCondition(String name, String op, Object value) {
        this.name = name;
        this.op = op;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
