/*
 * Stand-in for the CMDB's relation clause of a query: keep the CIs that have ("oneof") or lack
 * ("notof") a relation of relationType, in either direction, to one of ids.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class RelationClause {
    private String relationType;
    private String op = "oneof";
    private List<String> ids = new ArrayList<>();

    public RelationClause() {
    }

    public RelationClause(String relationType, String op, List<String> ids) {
        this.relationType = relationType;
        this.op = op;
        setIds(ids);
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }
}
