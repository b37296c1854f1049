/*
 * Stand-in for the platform's plain SQL query helper over the application's DataSource.
 */
package com.torvaren.ione.v2.sql;

import com.torvaren.itone.App;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SqlParam {
    private final String sql;

    private SqlParam(String sql) {
        this.sql = sql;
    }

    public static SqlParam selectParam(String sql) {
        return new SqlParam(sql);
    }

    /** The rows, each a map keyed by column label. */
    public List<Map<String, Object>> select() {
        try (Connection connection = App.dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("query failed: " + sql, e);
        }
    }
}
