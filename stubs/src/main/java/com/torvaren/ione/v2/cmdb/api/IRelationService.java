/*
 * Stand-in for the CMDB's relation service; implemented by impl.RelationService over PostgreSQL.
 * A relation (type, source, destination) is kept once: creating it again merges its attributes.
 */
package com.torvaren.ione.v2.cmdb.api;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.pojo.WhereClause;

import java.util.List;

public interface IRelationService {

    String create(Relation relation);

    Integer update(Relation relation);

    /**
     * Deletes the relations of example.type matching its non-null source, destination and other
     * attributes.
     */
    Integer delete(Relation example);

    Integer batchCreate(List<Relation> relations);

    Integer batchDelete(List<Relation> relations);

    List<Relation> queryList(Relation example);

    List<Relation> queryList(String relationType, WhereClause where);

    Integer deleteByIds(List<String> relationIds);

    /**
     * A null list matches any value.
     */
    Integer deleteByKeys(String relationType, List<String> sources, List<String> destinations);

    Integer createNotExists(String relationType, String source, List<String> destinations, Ci common);

    /**
     * Makes the relations of relationType pointing at destination come from exactly sources
     * (deleteOthers false only adds the missing ones). Returns the number created.
     */
    Integer rebuildForDestination(String relationType, List<String> sources, String destination, Ci common,
                                  boolean deleteOthers);
}
