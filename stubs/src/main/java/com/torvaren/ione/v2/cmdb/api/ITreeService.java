/*
 * Stand-in for the CMDB's tree service (trees linked by the "parent" attribute).
 */
package com.torvaren.ione.v2.cmdb.api;

import java.util.List;

public interface ITreeService {

    /**
     * Ids of the ancestors of id, nearest first (id itself first when includeSelf).
     */
    List<String> getParents(String id, String ciType, boolean includeSelf);
}
