/*
 * Stand-in for the CMDB's helpers over attribute-definition Cis (keys data_type, reference_type).
 */
package com.torvaren.ione.v2.cmdb.api.util;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

public final class CiAttrUtils {
    private CiAttrUtils() {
    }

    public static String dataType(Ci attrDef) {
        return attrDef.getString("data_type");
    }

    /**
     * The CI type a REFERENCE attribute points at.
     */
    public static String reference(Ci attrDef) {
        return attrDef.getString("reference_type");
    }

    /**
     * The lookup type of a LOOKUP attribute.
     */
    public static String referenceType(Ci attrDef) {
        return attrDef.getString("reference_type");
    }
}
