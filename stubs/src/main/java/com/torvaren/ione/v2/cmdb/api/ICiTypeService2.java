/*
 * Stand-in for the CMDB's CI type service.
 */
package com.torvaren.ione.v2.cmdb.api;

import java.util.List;

public interface ICiTypeService2 {

    /**
     * Ids of all sub-types of ciType (ciType itself too when includeSelf).
     */
    List<String> getChildren(String ciType, boolean includeSelf);
}
