/*
 * Stand-in for the CMDB's query filter: where-tree over attributes, relation clauses,
 * association (join) spec and free-text query.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.pojo.SimpleWhereClause;
import com.torvaren.ione.v2.pojo.WhereClause;

import java.util.ArrayList;
import java.util.List;

public class CiQueryFilter {
    private WhereClause attribute;
    private List<RelationClause> relation = new ArrayList<>();
    private String association;
    private String query;

    public WhereClause getAttribute() {
        return attribute;
    }

    public void setAttribute(WhereClause attribute) {
        this.attribute = attribute;
    }

    public List<RelationClause> getRelation() {
        return relation;
    }

    public void setRelation(List<RelationClause> relation) {
        this.relation = relation == null ? new ArrayList<>() : new ArrayList<>(relation);
    }

    public String getAssociation() {
        return association;
    }

    public void setAssociation(String association) {
        this.association = association;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public CiQueryFilter addSimpleClauseForAnd(String name, String op, Object value) {
        return addClauseForAnd(new SimpleWhereClause(name, op, value));
    }

    /**
     * ANDs a clause into the where-tree; the root becomes an AndWhereClause.
     */
    public CiQueryFilter addClauseForAnd(WhereClause clause) {
        rootAnd().add(clause);
        return this;
    }

    AndWhereClause rootAnd() {
        if (!(attribute instanceof AndWhereClause)) {
            AndWhereClause and = new AndWhereClause();
            if (attribute != null) {
                and.add(attribute);
            }
            attribute = and;
        }
        return (AndWhereClause) attribute;
    }
}
