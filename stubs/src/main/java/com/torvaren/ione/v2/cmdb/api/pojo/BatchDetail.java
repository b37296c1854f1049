/*
 * Stand-in for the CMDB's outcome of one row of a batch import.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

public class BatchDetail {
    private boolean result;
    private String errType;

    public BatchDetail() {
    }

    public BatchDetail(boolean result, String errType) {
        this.result = result;
        this.errType = errType;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getErrType() {
        return errType;
    }

    public void setErrType(String errType) {
        this.errType = errType;
    }
}
