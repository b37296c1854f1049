/*
 * Stand-in for the CMDB's batch import: update by id (create when the id is unknown) or create.
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.torvaren.ione.v2.cmdb.api.IImportService;
import com.torvaren.ione.v2.cmdb.api.pojo.BatchDetail;
import com.torvaren.ione.v2.cmdb.api.pojo.BatchResult;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class ImportService implements IImportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportService.class);

    @Override
    public BatchResult imports(List<Ci> cis) {
        CiService service = new CiService();
        BatchResult result = new BatchResult();
        for (Ci ci : cis) {
            try {
                if (ci.getId() == null || service.update(ci) == 0) {
                    service.create(ci);
                }
                result.getDetails().add(new BatchDetail(true, null));
            } catch (RuntimeException e) {
                LOGGER.warn("import of a CI failed", e);
                result.getDetails().add(new BatchDetail(false, e.getMessage()));
            }
        }
        return result;
    }
}
