/*
 * Stand-in for the CMDB's attribute-definition service (table cmdb_attribute).
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.torvaren.ione.v2.cmdb.api.ICiAttributeService2;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import java.util.List;

public class CiAttributeService implements ICiAttributeService2 {

    @Override
    public List<Ci> queryList(String ciType) {
        return Store.cis("WITH RECURSIVE s(id, depth) AS (SELECT ?::text, 0 UNION ALL SELECT t.parent::text, s.depth + 1 "
                + "FROM cmdb_type t JOIN s ON t.id = s.id WHERE t.parent IS NOT NULL AND s.depth < 32) "
                + "SELECT to_jsonb(a) FROM cmdb_attribute a JOIN s ON a.ci_type = s.id "
                + "ORDER BY s.depth DESC, a.attributes->'sort', a.name", ciType);
    }
}
