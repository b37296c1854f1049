/*
 * Stand-in for the CMDB's query engine: a CiComplexCriteria over the CIs (or the relations) of a
 * type becomes one parameterised SELECT over cmdb_ci / cmdb_relation (alias t).
 * Association "P:attr(x)" / "P:attr=ciType(x)" joins the CI that t.attr refers to as x;
 * "O:type:attr(x)" joins the rows of type (CIs or relations) whose attr is t.id; segments
 * chained with "." start from the previous alias; all are LEFT joins.
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.ICiAttributeService2;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.RelationClause;
import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.pojo.ClauseCondition;
import com.torvaren.ione.v2.pojo.Order;
import com.torvaren.ione.v2.pojo.OrWhereClause;
import com.torvaren.ione.v2.pojo.SimpleWhereClause;
import com.torvaren.ione.v2.pojo.WhereClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CiQuery {
    private static final Pattern SEGMENT = Pattern.compile("([PO]):([^()]+)\\(([A-Za-z_]\\w*)\\)");

    private final CiComplexCriteria criteria;
    private final Map<String, List<String>> aliases = new LinkedHashMap<>();
    private final List<Object> params = new ArrayList<>();
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> orderParams = new ArrayList<>();
    private final StringBuilder orderBy = new StringBuilder();

    CiQuery(String type, CiComplexCriteria criteria, boolean relation) {
        this.criteria = criteria;
        aliases.put("t", relation ? Store.RELATION : Store.CI);
        sql.append(relation ? "cmdb_relation t" : "cmdb_ci t");
        String association = criteria.getFilter().getAssociation();
        String previous = "t";
        for (String segment : Strings.isNullOrEmpty(association) ? new String[0] : association.split("\\.")) {
            previous = join(previous, segment.trim());
        }
        List<String> conditions = new ArrayList<>();
        if (type != null) {
            params.add(type);
            conditions.add("t.type = ?");
        }
        if (!relation) {
            conditions.add("t.status = 'A'");
        }
        if (criteria.getFilter().getAttribute() != null) {
            conditions.add(condition(criteria.getFilter().getAttribute()));
        }
        for (RelationClause clause : criteria.getFilter().getRelation()) {
            conditions.add(relation(clause));
        }
        String query = criteria.getFilter().getQuery();
        if (query != null && !query.isEmpty()) {
            conditions.add("EXISTS (SELECT 1 FROM jsonb_each_text(t.attributes) e WHERE e.value ILIKE ?)");
            params.add("%" + query + "%");
        }
        sql.append(" WHERE ").append(Joiner.on(" AND ").join(conditions));
        for (Order order : criteria.getOrders()) {
            orderBy.append(json(order.getName(), orderParams)).append(order.isAsc() ? " ASC" : " DESC").append(", ");
        }
        orderBy.append("t.attributes->'create_time', t.id");
    }

    long count() {
        return Store.query("SELECT count(*) FROM " + sql, params, rs -> rs.getLong(1)).get(0);
    }

    /**
     * Matching rows, translated, grouped and projected; limit < 0 means all.
     */
    List<Ci> list(int limit, int offset) {
        StringBuilder select = new StringBuilder("SELECT ");
        aliases.keySet().forEach(alias -> select.append("to_jsonb(").append(alias).append("), "));
        select.setLength(select.length() - 2);
        select.append(" FROM ").append(sql).append(" ORDER BY ").append(orderBy);
        List<Object> all = new ArrayList<>(params);
        all.addAll(orderParams);
        if (limit >= 0) {
            select.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        List<Map<String, Ci>> rows = Store.query(select.toString(), all, rs -> {
            Map<String, Ci> row = new HashMap<>();
            int column = 1;
            for (String alias : aliases.keySet()) {
                row.put(alias, Store.ci(rs.getString(column++)));
            }
            return row;
        });
        translate(rows);
        Collection<Map<String, Ci>> kept = rows;
        if (!criteria.getGroupBy().isEmpty()) {
            Map<List<Object>, Map<String, Ci>> groups = new LinkedHashMap<>();
            for (Map<String, Ci> row : rows) {
                List<Object> key = new ArrayList<>();
                criteria.getGroupBy().forEach(name -> key.add(value(row, name)));
                groups.putIfAbsent(key, row);
            }
            kept = groups.values();
        }
        List<Ci> result = new ArrayList<>(kept.size());
        kept.forEach(row -> result.add(project(row)));
        return result;
    }

    private String join(String previous, String segment) {
        Matcher m = SEGMENT.matcher(segment);
        if (!m.matches() || aliases.containsKey(m.group(3))) {
            throw new IllegalArgumentException("bad association: " + segment);
        }
        String alias = m.group(3);
        String[] spec = m.group(2).split("P".equals(m.group(1)) ? "=" : ":");
        if ("P".equals(m.group(1))) {
            aliases.put(alias, Store.CI);
            sql.append(" LEFT JOIN cmdb_ci ").append(alias).append(" ON ").append(alias).append(".status = 'A' AND ")
                    .append(alias).append(".id = ").append(text(previous + "." + spec[0], params));
            if (spec.length > 1) {
                sql.append(" AND ").append(alias).append(".type = ?");
                params.add(spec[1]);
            }
        } else {
            boolean relation = Store.isRelationType(spec[0]);
            aliases.put(alias, relation ? Store.RELATION : Store.CI);
            sql.append(" LEFT JOIN ").append(relation ? "cmdb_relation " : "cmdb_ci ").append(alias).append(" ON ")
                    .append(alias).append(".type = ?");
            params.add(spec[0]);
            sql.append(relation ? "" : " AND " + alias + ".status = 'A'").append(" AND ")
                    .append(text(alias + "." + spec[1], params)).append(" = ").append(previous).append(".id");
        }
        return alias;
    }

    private String condition(WhereClause clause) {
        if (clause instanceof SimpleWhereClause) {
            return simple(((SimpleWhereClause) clause).getSimple());
        }
        boolean and = clause instanceof AndWhereClause;
        List<WhereClause> children = and ? ((AndWhereClause) clause).getAnd() : ((OrWhereClause) clause).getOr();
        List<String> parts = new ArrayList<>();
        children.forEach(it -> parts.add(condition(it)));
        return parts.isEmpty() ? "TRUE" : "(" + Joiner.on(and ? " AND " : " OR ").join(parts) + ")";
    }

    private String simple(ClauseCondition c) {
        String op = c.getOp().toLowerCase().replace(" ", "").replace("_", "");
        Object value = c.getValue();
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        if (("in".equals(op) || "notin".equals(op)) && values.isEmpty()) {
            return "in".equals(op) ? "FALSE" : "TRUE";
        }
        String field = text(c.getName(), params);
        switch (op) {
            case "eq":
                return value == null ? field + " IS NULL" : add(field + " = ?", Store.text(value));
            case "in":
                return add(field + " = ANY(?)", values);
            case "notin":
                return add("NOT (" + field + " = ANY(?))", values);
            case "like":
                return add(field + " LIKE ?", Store.text(value));
            case "isnull":
                return field + " IS NULL";
            case "notnull":
                return field + " IS NOT NULL";
            case "insql":
                return field + " IN " + value;
            case "inherit":
                return add(field + " IN (WITH RECURSIVE d(id) AS (SELECT ?::text UNION SELECT c.id::text "
                        + "FROM cmdb_ci c JOIN d ON c.attributes->>'parent' = d.id WHERE c.status = 'A') "
                        + "SELECT id FROM d)", Store.text(value));
            default:
                throw new IllegalArgumentException("unknown operator: " + c.getOp());
        }
    }

    private String relation(RelationClause clause) {
        boolean notof = "notof".equalsIgnoreCase(clause.getOp());
        if (clause.getIds().isEmpty()) {
            return notof ? "TRUE" : "FALSE";
        }
        params.add(clause.getRelationType());
        params.add(clause.getIds());
        params.add(clause.getIds());
        return (notof ? "NOT " : "") + "EXISTS (SELECT 1 FROM cmdb_relation r WHERE r.type = ? AND "
                + "((r.source = t.id AND r.destination = ANY(?)) OR (r.destination = t.id AND r.source = ANY(?))))";
    }

    private String add(String condition, Object param) {
        params.add(param);
        return condition;
    }

    /**
     * The text of a field ("name" or "alias.name"): its column, or its attribute (name bound).
     */
    private String text(String field, List<Object> bound) {
        String[] ref = ref(field);
        if (aliases.get(ref[0]).contains(ref[1])) {
            return ref[0] + "." + ref[1];
        }
        bound.add(ref[1]);
        return ref[0] + ".attributes->>(?::text)";
    }

    /**
     * The jsonb value of a field, for ordering (numbers sort as numbers).
     */
    private String json(String field, List<Object> bound) {
        String[] ref = ref(field);
        if (aliases.get(ref[0]).contains(ref[1])) {
            return "to_jsonb(" + ref[0] + "." + ref[1] + ")";
        }
        bound.add(ref[1]);
        return ref[0] + ".attributes->(?::text)";
    }

    private String[] ref(String field) {
        int dot = field.indexOf('.');
        if (dot > 0 && aliases.containsKey(field.substring(0, dot))) {
            return new String[]{field.substring(0, dot), field.substring(dot + 1)};
        }
        return new String[]{"t", field};
    }

    private Object value(Map<String, Ci> row, String field) {
        String[] ref = ref(field);
        Ci ci = row.get(ref[0]);
        return ci == null ? null : ci.get(ref[1]);
    }

    private Ci project(Map<String, Ci> row) {
        Ci base = row.get("t");
        if (criteria.getAttributes().isEmpty()) {
            return base;
        }
        Ci result = new Ci();
        result.put("id", base.get("id"));
        for (String name : criteria.getAttributes()) {
            String[] ref = ref(name);
            if (!"t".equals(ref[0])) {
                ((Ci) result.computeIfAbsent(ref[0], it -> new Ci())).put(ref[1], value(row, name));
            } else if (base.containsKey(ref[1])) {
                result.put(ref[1], base.get(ref[1]));
            }
        }
        return result;
    }

    /**
     * REFERENCE / LOOKUP values of the rows (joined ones too) become {id, display_name} maps.
     */
    private void translate(List<Map<String, Ci>> rows) {
        List<String> names = criteria.getTransAttrs();
        if (names.isEmpty()) {
            return;
        }
        ICiAttributeService2 attributes = new CiAttributeService();
        Map<String, List<Ci>> defs = new HashMap<>();
        Map<String, List<String>> labels = new HashMap<>();
        for (Map<String, Ci> row : rows) {
            for (Map.Entry<String, Ci> entry : row.entrySet()) {
                Ci ci = entry.getValue();
                if (ci == null || ci.getType() == null) {
                    continue;
                }
                for (Ci def : defs.computeIfAbsent(ci.getType(), attributes::queryList)) {
                    String name = def.getName();
                    String dataType = def.getString("data_type");
                    Object value = ci.get(name);
                    boolean wanted = names.contains(CiComplexCriteria.TRANS_ALL) || names.contains(name)
                            || names.contains(entry.getKey() + "." + name);
                    if (!wanted || value == null || value instanceof Map
                            || !("REFERENCE".equals(dataType) || "LOOKUP".equals(dataType))) {
                        continue;
                    }
                    String refType = def.getString("reference_type");
                    List<String> label = labels.computeIfAbsent(dataType + "/" + refType + "/" + value, key ->
                            "LOOKUP".equals(dataType)
                                    ? Store.strings("SELECT attributes->>'display_name' FROM cmdb_lookup "
                                    + "WHERE lookup_type = ? AND name = ?", refType, value.toString())
                                    : Store.strings("SELECT COALESCE(attributes->>'display_name', "
                                    + "attributes->>'name') FROM cmdb_ci WHERE id = ?", value.toString()));
                    if (!label.isEmpty()) {
                        Ci translated = new Ci();
                        translated.put("id", value);
                        if ("LOOKUP".equals(dataType)) {
                            translated.put("name", value);
                        }
                        translated.put("display_name", label.get(0));
                        ci.put(name, translated);
                    }
                }
            }
        }
    }
}
