/*
 * Request body for linking or unlinking a third-party account: the operator enum picks the action,
 * app names the application and data holds the user identifier. The empty constructor lets
 * deserializers build the object, and the full one builds it in a single call.
 */
package com.torvaren.ione.v2.security.web.third.vo;

import com.torvaren.ione.v2.security.web.third.constants.OperatorEnum;

import java.util.Map;

/**
 * 第三方用户关联操作：{"operator":"create","app":"weishao","data":{"openid":"abcdefg"}}
 */
public class OperatorUserVo {

    /**
     * 绑定（create）或解绑（delete）
     */
    private OperatorEnum operator;

    /**
     * 第三方应用
     */
    private String app;

    /**
     * 第三方用户标识，只含一项，例如 openid
     */
    private Map<String, String> data;

    public OperatorUserVo() {
    }

    public OperatorUserVo(OperatorEnum operator, String app, Map<String, String> data) {
        this.operator = operator;
        this.app = app;
        this.data = data;
    }

    public OperatorEnum getOperator() {
        return operator;
    }

    public void setOperator(OperatorEnum operator) {
        this.operator = operator;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    /**
     * Returns the map itself, not a copy.
     */
    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
