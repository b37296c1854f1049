/*
 * Stand-in for the platform's licence check result (not part of this module): the outcome and a
 * message, returned as JSON.
 */
package com.torvaren.itone.license.pojo;

import com.torvaren.itone.enums.LicValidateResultType;

public class LicValidateResult {
    private LicValidateResultType resultType;
    private String msg;

    public LicValidateResult() {
    }

    public LicValidateResult(LicValidateResultType resultType, String msg) {
        this.resultType = resultType;
        this.msg = msg;
    }

    public LicValidateResultType getResultType() {
        return resultType;
    }

    public void setResultType(LicValidateResultType resultType) {
        this.resultType = resultType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
