/*
 * Stand-in for the CMDB's CI type service (table cmdb_type, sub-types by parent).
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.torvaren.ione.v2.cmdb.api.ICiTypeService2;

import java.util.List;

public class CiTypeService implements ICiTypeService2 {

    @Override
    public List<String> getChildren(String ciType, boolean includeSelf) {
        return Store.strings("WITH RECURSIVE s(id) AS (SELECT ?::text UNION SELECT t.id::text FROM cmdb_type t "
                + "JOIN s ON t.parent = s.id) SELECT id FROM s WHERE ? OR id <> ?", ciType, includeSelf, ciType);
    }
}
