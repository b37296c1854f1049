/*
 * Stand-in for the platform's translation of a query where-tree into a tk.mybatis Example on the
 * entity's property names. The tree is brought to conjunctive normal form: each OR group becomes
 * one Criteria, the Criteria are ANDed.
 * Ops: eq, in, like (contains), between [from, to].
 * Values are converted to the property's type (Date properties take epoch ms or date strings).
 */
package com.torvaren.itone.utils;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.base.Preconditions;
import com.torvaren.batis.Examples;
import com.torvaren.itone.pojo.AndWhereClause;
import com.torvaren.itone.pojo.ClauseCondition;
import com.torvaren.itone.pojo.OrWhereClause;
import com.torvaren.itone.pojo.PageComplexCriteria;
import com.torvaren.itone.pojo.SimpleWhereClause;
import com.torvaren.itone.pojo.WhereClause;
import com.torvaren.itone.pojo.util.JavaTypes;
import com.torvaren.itone.pojo.util.SqlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.entity.Example;

public final class ComplexCriteriaUtil {
    private ComplexCriteriaUtil() {
    }

    public static Example toExample(PageComplexCriteria criteria, Class<?> entityClass) {
        Example example = Examples.newExample(entityClass);
        WhereClause clause = criteria.getFilter() == null ? null : criteria.getFilter().getAttribute();
        if (clause == null) {
            return example;
        }
        for (List<ClauseCondition> group : conjunctiveForm(clause)) {
            Example.Criteria orGroup = example.and();
            for (ClauseCondition condition : group) {
                addOr(example, orGroup, condition);
            }
        }
        return example;
    }

    /** A list of OR groups that are ANDed. */
    private static List<List<ClauseCondition>> conjunctiveForm(WhereClause clause) {
        List<List<ClauseCondition>> groups = new ArrayList<>();
        if (clause instanceof SimpleWhereClause) {
            groups.add(Collections.singletonList(((SimpleWhereClause) clause).getSimple()));
        } else if (clause instanceof AndWhereClause) {
            for (WhereClause child : ((AndWhereClause) clause).getAnd()) {
                groups.addAll(conjunctiveForm(child));
            }
        } else if (clause instanceof OrWhereClause) {
            // (a1 & a2) | (b1 & b2) = (a1 | b1) & (a1 | b2) & (a2 | b1) & (a2 | b2)
            for (WhereClause child : ((OrWhereClause) clause).getOr()) {
                List<List<ClauseCondition>> childGroups = conjunctiveForm(child);
                if (groups.isEmpty()) {
                    groups = childGroups;
                    continue;
                }
                List<List<ClauseCondition>> product = new ArrayList<>();
                for (List<ClauseCondition> left : groups) {
                    for (List<ClauseCondition> right : childGroups) {
                        List<ClauseCondition> merged = new ArrayList<>(left);
                        merged.addAll(right);
                        product.add(merged);
                    }
                }
                groups = product;
            }
        } else {
            throw new IllegalArgumentException("Unsupported Clause: " + clause);
        }
        return groups;
    }

    private static void addOr(Example example, Example.Criteria criteria, ClauseCondition condition) {
        String name = condition.getName();
        String op = Preconditions.checkNotNull(condition.getOp(), "no op for %s", name).trim().toLowerCase();
        EntityColumn column = example.getPropertyMap().get(name);
        Preconditions.checkArgument(column != null, "%s has no property %s", example.getEntityClass(), name);
        Class<?> type = column.getJavaType();
        Object value = condition.getValue();
        switch (op) {
            case "eq":
                criteria.orEqualTo(name, convert(value, type));
                break;
            case "like":
                criteria.orLike(name, SqlUtil.likeVal(String.valueOf(value)));
                break;
            case "in":
                criteria.orIn(name, convertAll(value, type));
                break;
            case "between":
                List<Object> bounds = convertAll(value, type);
                Preconditions.checkArgument(bounds.size() == 2, "between takes [from, to] for %s", name);
                criteria.orBetween(name, bounds.get(0), bounds.get(1));
                break;
            default:
                throw new IllegalArgumentException("unsupported op " + op + " for " + name);
        }
    }

    private static List<Object> convertAll(Object value, Class<?> type) {
        Preconditions.checkArgument(value instanceof Iterable, "a list is needed, not %s", value);
        List<Object> values = new ArrayList<>();
        for (Object item : (Iterable<?>) value) {
            values.add(convert(item, type));
        }
        return values;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (Date.class.isAssignableFrom(type) && !(value instanceof Date)) {
            return value instanceof Number ? new Date(((Number) value).longValue()) : JavaTypes.getDate(value.toString());
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }
}
