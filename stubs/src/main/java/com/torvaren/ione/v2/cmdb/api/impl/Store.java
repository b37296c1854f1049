/*
 * Stand-in for the CMDB's storage layer: plain JDBC over App.dataSource() (tables of
 * cmdb-schema.sql). At its first use it loads the seed data named by the setting "cmdb.data":
 * a JSON object {"attributes":[], "lookups":[], "cis":[], "relations":[]} of flat
 * records, each inserted when its id is missing.
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.io.Resources;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.itone.App;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Store {
    private static final Logger LOGGER = LoggerFactory.getLogger(Store.class);

    static final List<String> CI = Arrays.asList("id", "type", "status", "finger");
    static final List<String> RELATION = Arrays.asList("id", "type", "source", "destination");
    private static final Map<String, List<String>> SEED_TABLES = new LinkedHashMap<>();
    private static final Set<String> RELATION_TYPES = ConcurrentHashMap.newKeySet();
    private static volatile boolean seeded;
    private static boolean seeding;

    static {
        SEED_TABLES.put("attributes", Arrays.asList("cmdb_attribute", "id", "ci_type", "name"));
        SEED_TABLES.put("lookups", Arrays.asList("cmdb_lookup", "id", "lookup_type", "name"));
        SEED_TABLES.put("cis", Arrays.asList("cmdb_ci", "id", "type", "status", "finger"));
        SEED_TABLES.put("relations", Arrays.asList("cmdb_relation", "id", "type", "source", "destination"));
    }

    interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private Store() {
    }

    static <T> List<T> query(String sql, List<?> params, RowMapper<T> mapper) {
        try (Connection connection = connection(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(mapper.map(rs));
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("CMDB query failed: " + e.getMessage(), e);
        }
    }

    static List<String> strings(String sql, Object... params) {
        return query(sql, Arrays.asList(params), rs -> rs.getString(1));
    }

    static List<Ci> cis(String sql, Object... params) {
        return query(sql, Arrays.asList(params), rs -> ci(rs.getString(1)));
    }

    static int update(String sql, Object... params) {
        try (Connection connection = connection();
             PreparedStatement statement = prepare(connection, sql, Arrays.asList(params))) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("CMDB update failed: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts record into table (key columns, the rest as attributes) and returns the id stored.
     */
    static String insert(String table, List<String> columns, Map<String, ?> record, String onConflict) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        List<Object> params = new ArrayList<>();
        for (String column : columns) {
            sql.append(column).append(", ");
            params.add(text(record.get(column)));
        }
        sql.append("attributes) VALUES (");
        columns.forEach(it -> sql.append("?, "));
        sql.append("jsonb_strip_nulls(?::jsonb)) ").append(onConflict).append(" RETURNING id");
        params.add(attributes(record, columns));
        List<String> ids = query(sql.toString(), params, rs -> rs.getString(1));
        return ids.isEmpty() ? null : ids.get(0);
    }

    static String newId(Map<String, Object> record) {
        Object id = record.get("id");
        if (id == null || id.toString().isEmpty()) {
            id = UUID.randomUUID().toString();
            record.put("id", id);
        }
        record.putIfAbsent("create_time", new Date());
        return id.toString();
    }

    /**
     * A row as to_jsonb(table row) -> flat Ci: the attributes plus the non-null key columns.
     */
    static Ci ci(String json) {
        if (json == null) {
            return null;
        }
        JSONObject row = JSON.parseObject(json);
        Ci ci = new Ci();
        JSONObject attributes = (JSONObject) row.remove("attributes");
        if (attributes != null) {
            ci.putAll(attributes);
        }
        row.forEach((key, value) -> {
            if (value != null) {
                ci.put(key, value);
            }
        });
        return ci;
    }

    /**
     * The non-column keys of record as JSON (nulls kept, so that an update can remove them); a
     * translated value {id, display_name} is stored as its id.
     */
    static String attributes(Map<String, ?> record, List<String> columns) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        record.forEach((key, value) -> {
            if (!columns.contains(key)) {
                boolean translated = value instanceof Map && ((Map<?, ?>) value).containsKey("id")
                        && ((Map<?, ?>) value).containsKey("display_name");
                attributes.put(key, translated ? ((Map<?, ?>) value).get("id") : value);
            }
        });
        return JSON.toJSONString(attributes, SerializerFeature.WriteMapNullValue);
    }

    /**
     * A value as the text jsonb ->> gives for it (translated map -> its id, date -> epoch ms).
     */
    static String text(Object value) {
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        return value == null ? null : value.toString();
    }

    /**
     * Whether type is a relation type (it has relations); a type without rows is empty either way.
     */
    static boolean isRelationType(String type) {
        if (type == null || RELATION_TYPES.contains(type)) {
            return type != null;
        }
        boolean relation = !strings("SELECT id FROM cmdb_relation WHERE type = ? LIMIT 1", type).isEmpty();
        if (relation) {
            RELATION_TYPES.add(type);
        }
        return relation;
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<?> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            if (param instanceof Collection) {
                String[] values = ((Collection<?>) param).stream().map(Store::text).toArray(String[]::new);
                Array array = connection.createArrayOf("text", values);
                statement.setArray(i + 1, array);
            } else {
                statement.setObject(i + 1, param);
            }
        }
        return statement;
    }

    private static Connection connection() throws SQLException {
        if (!seeded) {
            synchronized (Store.class) {
                if (!seeded && !seeding) {
                    seeding = true;
                    try {
                        seed(App.setting("cmdb.data"));
                        seeded = true;
                    } finally {
                        seeding = false;
                    }
                }
            }
        }
        Connection connection = App.dataSource().getConnection();
        connection.setAutoCommit(true);
        return connection;
    }

    private static void seed(String resource) {
        if (resource == null || resource.isEmpty()) {
            return;
        }
        try {
            URL url = Resources.getResource(resource);
            JSONObject data = JSON.parseObject(Resources.toString(url, StandardCharsets.UTF_8));
            int count = 0;
            for (Map.Entry<String, List<String>> table : SEED_TABLES.entrySet()) {
                JSONArray records = data.getJSONArray(table.getKey());
                List<String> columns = table.getValue().subList(1, table.getValue().size());
                for (int i = 0; records != null && i < records.size(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if ("cis".equals(table.getKey())) {
                        record.putIfAbsent("status", "A");
                    }
                    if (insert(table.getValue().get(0), columns, record, "ON CONFLICT DO NOTHING") != null) {
                        count++;
                    }
                }
            }
            LOGGER.info("CMDB seed data {}: {} records inserted", resource, count);
        } catch (Exception e) {
            throw new IllegalStateException("CMDB seed data " + resource + " can't be loaded", e);
        }
    }
}
