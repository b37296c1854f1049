/*
 * Stand-in for the CMDB's tree service: CIs of a type linked upwards by their "parent" attribute.
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.torvaren.ione.v2.cmdb.api.ITreeService;

import java.util.List;

public class TreeService implements ITreeService {

    @Override
    public List<String> getParents(String id, String ciType, boolean includeSelf) {
        return Store.strings("WITH RECURSIVE p(id, parent, depth) AS (SELECT id::text, attributes->>'parent', 0 "
                + "FROM cmdb_ci WHERE id = ? AND type = ? AND status = 'A' UNION ALL SELECT c.id::text, "
                + "c.attributes->>'parent', p.depth + 1 FROM cmdb_ci c JOIN p ON c.id = p.parent "
                + "WHERE c.type = ? AND c.status = 'A' AND p.depth < 64) "
                + "SELECT id FROM p WHERE depth > 0 OR ? ORDER BY depth", id, ciType, ciType, includeSelf);
    }
}
