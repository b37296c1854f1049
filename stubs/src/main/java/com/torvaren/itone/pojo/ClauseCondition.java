/*
 * Stand-in for the platform's query condition: property name, operator and value, as the CMDB's.
 */
package com.torvaren.itone.pojo;

public class ClauseCondition extends com.torvaren.ione.v2.pojo.ClauseCondition {

    public ClauseCondition() {
    }

    public ClauseCondition(String name, String op, Object value) {
        super(name, op, value);
    }
}
