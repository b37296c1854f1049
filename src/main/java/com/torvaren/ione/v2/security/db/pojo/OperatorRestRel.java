/*
 * Maps a row of sec_operator_rest_rel that links one function code to one REST endpoint. No id
 * column is declared, and rest_id holds a single endpoint, so a function that needs several
 * endpoints has one row for each.
 */
package com.torvaren.ione.v2.security.db.pojo;

import javax.persistence.Column;
import javax.persistence.Table;

/**
 * 操作（功能编码）与其所需 REST 端点的对应关系
 */
@Table(name = "sec_operator_rest_rel")
public class OperatorRestRel {

    /**
     * 操作的功能编码
     */
    @Column(name = "operator_id")
    private String operatorId;

    /**
     * RPC 端点，同时作为 Shiro 权限串
     */
    @Column(name = "rest_id")
    private String restId;

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getRestId() {
        return restId;
    }

    public void setRestId(String restId) {
        this.restId = restId;
    }
}
