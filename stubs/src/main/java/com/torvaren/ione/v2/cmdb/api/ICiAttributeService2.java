/*
 * Stand-in for the CMDB's attribute-definition service.
 */
package com.torvaren.ione.v2.cmdb.api;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import java.util.List;

public interface ICiAttributeService2 {

    /**
     * Attribute definitions of ciType and its super-types, one Ci each (id, ci_type, name,
     * display_name, data_type, is_unique, is_nullable, length, reference_type, sort).
     */
    List<Ci> queryList(String ciType);
}
