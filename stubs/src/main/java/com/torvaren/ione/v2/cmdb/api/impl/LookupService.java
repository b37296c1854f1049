/*
 * Stand-in for the CMDB's lookup service (table cmdb_lookup).
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.torvaren.ione.v2.cmdb.api.ILookupService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.Lookup;

import java.util.ArrayList;
import java.util.List;

public class LookupService implements ILookupService {

    @Override
    public List<Lookup> queryList(String lookupType) {
        List<Lookup> lookups = new ArrayList<>();
        for (Ci ci : Store.cis("SELECT to_jsonb(l) FROM cmdb_lookup l WHERE l.lookup_type = ? "
                + "ORDER BY l.attributes->'sort', l.name", lookupType)) {
            Lookup lookup = new Lookup();
            lookup.setName(ci.getName());
            lookup.setDisplayName(ci.getDisplayName());
            lookups.add(lookup);
        }
        return lookups;
    }
}
