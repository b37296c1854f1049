/*
 * Stand-in for the CMDB's criteria helper: finds the simple conditions on a field in a where-tree.
 */
package com.torvaren.ione.v2.cmdb.api.util;

import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.pojo.ClauseCondition;
import com.torvaren.ione.v2.pojo.OrWhereClause;
import com.torvaren.ione.v2.pojo.SimpleWhereClause;
import com.torvaren.ione.v2.pojo.WhereClause;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CriteriaUtils {
    private CriteriaUtils() {
    }

    public static List<ClauseCondition> find(CiComplexCriteria criteria, String name) {
        List<ClauseCondition> found = new ArrayList<>();
        collect(criteria.getFilter().getAttribute(), name, found);
        return found;
    }

    public static List<ClauseCondition> find(CiComplexCriteria criteria, String name, String op, Object value) {
        List<ClauseCondition> found = find(criteria, name);
        found.removeIf(it -> !op.equalsIgnoreCase(it.getOp()) || !Objects.equals(value, it.getValue()));
        return found;
    }

    private static void collect(WhereClause clause, String name, List<ClauseCondition> found) {
        if (clause instanceof SimpleWhereClause) {
            ClauseCondition condition = ((SimpleWhereClause) clause).getSimple();
            if (name.equals(condition.getName())) {
                found.add(condition);
            }
        } else if (clause != null) {
            List<WhereClause> children = clause instanceof AndWhereClause
                    ? ((AndWhereClause) clause).getAnd() : ((OrWhereClause) clause).getOr();
            children.forEach(it -> collect(it, name, found));
        }
    }
}
