/*
 * Stand-in for the CMDB's relation service over PostgreSQL (table cmdb_relation).
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.WhereClause;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class RelationService implements IRelationService {

    @Override
    public String create(Relation relation) {
        Preconditions.checkNotNull(relation, "{relation} can't be null !");
        Preconditions.checkNotNull(relation.getType(), "{relation.type} can't be null !");
        Store.newId(relation);
        String id = Store.insert("cmdb_relation", Store.RELATION, relation, "ON CONFLICT (type, source, destination) "
                + "DO UPDATE SET attributes = cmdb_relation.attributes || (EXCLUDED.attributes - 'create_time')");
        relation.setId(id);
        return id;
    }

    @Override
    public Integer update(Relation relation) {
        Preconditions.checkNotNull(relation.getId(), "{relation.id} can't be null !");
        return Store.update("UPDATE cmdb_relation SET type = COALESCE(?, type), source = COALESCE(?, source), "
                        + "destination = COALESCE(?, destination), attributes = jsonb_strip_nulls(attributes || ?::jsonb) "
                        + "WHERE id = ?", relation.getType(), relation.getSource(), relation.getDestination(),
                Store.attributes(relation, Store.RELATION), relation.getId());
    }

    @Override
    public Integer delete(Relation example) {
        List<Object> params = new ArrayList<>();
        return Store.update("DELETE FROM cmdb_relation WHERE " + where(example, params), params.toArray());
    }

    @Override
    public Integer batchCreate(List<Relation> relations) {
        relations.forEach(this::create);
        return relations.size();
    }

    @Override
    public Integer batchDelete(List<Relation> relations) {
        int count = 0;
        for (Relation relation : relations) {
            count += delete(Relations.build(relation.getType(), relation.getSource(), relation.getDestination()));
        }
        return count;
    }

    @Override
    public List<Relation> queryList(Relation example) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT to_jsonb(t) FROM cmdb_relation t WHERE " + where(example, params)
                + " ORDER BY t.attributes->'create_time', t.id";
        return relations(Store.cis(sql, params.toArray()));
    }

    @Override
    public List<Relation> queryList(String relationType, WhereClause where) {
        CiComplexCriteria criteria = new CiComplexCriteria().setNotTrans();
        criteria.getFilter().setAttribute(where);
        return relations(new CiQuery(relationType, criteria, true).list(-1, 0));
    }

    @Override
    public Integer deleteByIds(List<String> relationIds) {
        return Store.update("DELETE FROM cmdb_relation WHERE id = ANY(?)", relationIds);
    }

    @Override
    public Integer deleteByKeys(String relationType, List<String> sources, List<String> destinations) {
        Preconditions.checkNotNull(relationType, "{relationType} can't be null !");
        return Store.update("DELETE FROM cmdb_relation WHERE type = ? AND (?::text[] IS NULL OR source = ANY(?)) "
                + "AND (?::text[] IS NULL OR destination = ANY(?))", relationType, sources, sources, destinations,
                destinations);
    }

    @Override
    public Integer createNotExists(String relationType, String source, List<String> destinations, Ci common) {
        List<String> missing = new ArrayList<>(new LinkedHashSet<>(destinations));
        missing.removeAll(Store.strings("SELECT destination FROM cmdb_relation WHERE type = ? AND source = ?",
                relationType, source));
        return batchCreate(Relations.builds(common, relationType, source, missing));
    }

    @Override
    public Integer rebuildForDestination(String relationType, List<String> sources, String destination, Ci common,
                                         boolean deleteOthers) {
        if (deleteOthers) {
            Store.update("DELETE FROM cmdb_relation WHERE type = ? AND destination = ? "
                    + "AND (source IS NULL OR NOT source = ANY(?))", relationType, destination, sources);
        }
        List<String> missing = new ArrayList<>(new LinkedHashSet<>(sources));
        missing.removeAll(Store.strings("SELECT source FROM cmdb_relation WHERE type = ? AND destination = ?",
                relationType, destination));
        return batchCreate(Relations.builds(common, relationType, missing, destination));
    }

    /**
     * type, the non-null source and destination, and the other non-null attributes must match.
     */
    private static String where(Relation example, List<Object> params) {
        Preconditions.checkNotNull(example, "{relation} can't be null !");
        Preconditions.checkNotNull(example.getType(), "{relation.type} can't be null !");
        StringBuilder where = new StringBuilder("type = ?");
        params.add(example.getType());
        for (String column : new String[]{"source", "destination"}) {
            if (example.get(column) != null) {
                where.append(" AND ").append(column).append(" = ?");
                params.add(example.getString(column));
            }
        }
        Relation attributes = new Relation();
        example.forEach((key, value) -> {
            if (value != null && !Store.RELATION.contains(key)) {
                attributes.put(key, value);
            }
        });
        if (!attributes.isEmpty()) {
            where.append(" AND attributes @> ?::jsonb");
            params.add(Store.attributes(attributes, Store.RELATION));
        }
        return where.toString();
    }

    private static List<Relation> relations(List<Ci> cis) {
        List<Relation> relations = new ArrayList<>(cis.size());
        for (Map<String, Object> ci : cis) {
            Relation relation = new Relation();
            relation.putAll(ci);
            relations.add(relation);
        }
        return relations;
    }
}
