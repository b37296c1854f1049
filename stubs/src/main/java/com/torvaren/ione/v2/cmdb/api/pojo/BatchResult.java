/*
 * Stand-in for the CMDB's result of a batch import: one detail per input row, in input order.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class BatchResult {
    private final List<BatchDetail> details = new ArrayList<>();

    public List<BatchDetail> getDetails() {
        return details;
    }
}
