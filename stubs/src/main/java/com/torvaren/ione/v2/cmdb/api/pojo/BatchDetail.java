/*
 * Stand-in for the CMDB's outcome of one row of a batch import.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

public class BatchDetail {
    private final boolean result;
    private final String errType;

    public BatchDetail(boolean result, String errType) {
        this.result = result;
        this.errType = errType;
    }

    public boolean getResult() {
        return result;
    }

    public String getErrType() {
        return errType;
    }
}
