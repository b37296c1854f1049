/*
 * Stand-in for the CMDB's query object. Bean properties (fastjson): attributes (projection; empty =
 * all; "alias.attr" = attribute of an association alias), filter, orders, groupBy, transAttrs
 * (REFERENCE/LOOKUP attributes translated to {id, display_name}; "*" = all, empty = none).
 * and* conditions are ANDed into filter.attribute; or* conditions go into one OR node under it.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.pojo.Order;
import com.torvaren.ione.v2.pojo.OrWhereClause;
import com.torvaren.ione.v2.pojo.SimpleWhereClause;
import com.torvaren.ione.v2.pojo.WhereClause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CiComplexCriteria {
    public static final String TRANS_ALL = "*";

    private List<String> attributes = new ArrayList<>();
    private CiQueryFilter filter = new CiQueryFilter();
    private List<Order> orders = new ArrayList<>();
    private List<String> groupBy = new ArrayList<>();
    private List<String> transAttrs = new ArrayList<>(Arrays.asList(TRANS_ALL));

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes == null ? new ArrayList<>() : new ArrayList<>(attributes);
    }

    public CiComplexCriteria addAttributes(String... names) {
        return addAttributes(Arrays.asList(names));
    }

    public CiComplexCriteria addAttributes(Collection<String> names) {
        attributes.addAll(names);
        return this;
    }

    public CiQueryFilter getFilter() {
        return filter;
    }

    public void setFilter(CiQueryFilter filter) {
        this.filter = filter == null ? new CiQueryFilter() : filter;
    }

    public void setAssociation(String association) {
        filter.setAssociation(association);
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders == null ? new ArrayList<>() : new ArrayList<>(orders);
    }

    public CiComplexCriteria addOrders(Order... items) {
        orders.addAll(Arrays.asList(items));
        return this;
    }

    public CiComplexCriteria asc(String name) {
        return addOrders(Order.asc(name));
    }

    public List<String> getGroupBy() {
        return groupBy;
    }

    public CiComplexCriteria groupBy(String... names) {
        groupBy.addAll(Arrays.asList(names));
        return this;
    }

    public List<String> getTransAttrs() {
        return transAttrs;
    }

    public void setTransAttrs(List<String> transAttrs) {
        this.transAttrs = transAttrs == null ? new ArrayList<>() : new ArrayList<>(transAttrs);
    }

    public CiComplexCriteria setNotTrans() {
        transAttrs.clear();
        return this;
    }

    public CiComplexCriteria addWhereClauseForAnd(WhereClause... clauses) {
        for (WhereClause clause : clauses) {
            filter.addClauseForAnd(clause);
        }
        return this;
    }

    private CiComplexCriteria and(String name, String op, Object value) {
        filter.addSimpleClauseForAnd(name, op, value);
        return this;
    }

    private CiComplexCriteria or(String name, String op, Object value) {
        AndWhereClause root = filter.rootAnd();
        OrWhereClause or = null;
        for (WhereClause clause : root.getAnd()) {
            if (clause instanceof OrWhereClause) {
                or = (OrWhereClause) clause;
            }
        }
        if (or == null) {
            or = new OrWhereClause();
            root.add(or);
        }
        or.add(new SimpleWhereClause(name, op, value));
        return this;
    }

    public CiComplexCriteria andEq(String name, Object value) {
        return and(name, "eq", value);
    }

    public CiComplexCriteria andIn(String name, Collection<?> values) {
        return and(name, "in", values);
    }

    public CiComplexCriteria andNotIn(String name, Collection<?> values) {
        return and(name, "not in", values);
    }

    public CiComplexCriteria andLike(String name, String pattern) {
        return and(name, "like", pattern);
    }

    public CiComplexCriteria andIsNull(String name) {
        return and(name, "is null", null);
    }

    public CiComplexCriteria andNotNull(String name) {
        return and(name, "not null", null);
    }

    /**
     * name equals id or the id of any descendant of id (through the "parent" attribute).
     */
    public CiComplexCriteria andInherit(String name, String id) {
        return and(name, "inherit", id);
    }

    public CiComplexCriteria orEq(String name, Object value) {
        return or(name, "eq", value);
    }

    public CiComplexCriteria orLike(String name, String pattern) {
        return or(name, "like", pattern);
    }

    public CiComplexCriteria relationOneof(String relationType, List<String> ids) {
        filter.getRelation().add(new RelationClause(relationType, "oneof", ids));
        return this;
    }

    public CiComplexCriteria relationNotof(String relationType, List<String> ids) {
        filter.getRelation().add(new RelationClause(relationType, "notof", ids));
        return this;
    }
}
