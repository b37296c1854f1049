/*
 * Stand-in for the CMDB's batch import service.
 */
package com.torvaren.ione.v2.cmdb.api;

import com.torvaren.ione.v2.cmdb.api.pojo.BatchResult;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import java.util.List;

public interface IImportService {

    /**
     * Updates each CI with an id (created when that id is unknown), creates the others; one
     * detail per CI, in input order.
     */
    BatchResult imports(List<Ci> cis);
}
