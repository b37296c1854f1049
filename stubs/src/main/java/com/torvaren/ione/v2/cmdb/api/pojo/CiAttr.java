/*
 * Stand-in for the CMDB's typed view of an attribute-definition Ci (keys name, display_name,
 * data_type, is_unique, is_nullable, length, reference_type). Writes go through to the Ci.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class CiAttr {
    private final Ci ci;

    private CiAttr(Ci ci) {
        this.ci = ci;
    }

    public static CiAttr of(Ci attrDef) {
        return new CiAttr(attrDef);
    }

    public static List<CiAttr> listOf(List<Ci> attrDefs) {
        List<CiAttr> attrs = new ArrayList<>(attrDefs.size());
        attrDefs.forEach(it -> attrs.add(of(it)));
        return attrs;
    }

    public String getName() {
        return ci.getName();
    }

    public String getDisplayName() {
        return ci.getDisplayName();
    }

    public String getDataType() {
        return ci.getString("data_type");
    }

    public boolean getIsUnique() {
        return Boolean.TRUE.equals(ci.getBoolean("is_unique"));
    }

    public boolean getIsNullable() {
        return !Boolean.FALSE.equals(ci.getBoolean("is_nullable"));
    }

    public void setIsNullable(boolean nullable) {
        ci.put("is_nullable", nullable);
    }

    public Integer getLength() {
        return ci.getInteger("length");
    }

    public void setReferenceType(String referenceType) {
        ci.put("reference_type", referenceType);
    }
}
