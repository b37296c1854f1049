/*
 * Stand-in for the platform's audit operation type; the label is what the audit log stores.
 */
package com.torvaren.itone.annotations;

public enum AuditType {
    OTHER("其他"),
    READ("查询"),
    CREATE("新增"),
    UPDATE("修改"),
    DELETE("删除");

    private final String label;

    AuditType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
