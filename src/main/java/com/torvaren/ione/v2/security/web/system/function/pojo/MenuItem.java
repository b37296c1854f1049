/*
 * Plain mutable bean with three fields and matching getters and setters, each null until set and
 * returned by reference. Its WhereClause comes from the com.torvaren.itone.pojo package, not the
 * com.torvaren.ione.v2.pojo one that the services use.
 */
package com.torvaren.ione.v2.security.web.system.function.pojo;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.itone.pojo.WhereClause;

public class MenuItem {

    /**
     * 类型
     */
    private String type;
    /**
     * 查询条件
     */
    private WhereClause whereClause;
    /**
     * 固定值
     */
    private Ci value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(WhereClause whereClause) {
        this.whereClause = whereClause;
    }

    public Ci getValue() {
        return value;
    }

    public void setValue(Ci value) {
        this.value = value;
    }

}
