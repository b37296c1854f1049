/*
 * Stand-in for the platform's application holder (not part of this module): the settings of
 * security.properties, each overridable by a -D system property of the same name, and App.db,
 * a thread-safe auto-commit MyBatis session (tk.mybatis mappers, PageHelper) over PostgreSQL.
 * It makes the upload folder of the setting "uploadResource" when it loads; at first database use it
 * runs the schema files named by the setting "db.schema".
 */
package com.torvaren.itone;

import com.github.pagehelper.PageInterceptor;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.session.Configuration;

import javax.sql.DataSource;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

public final class App {
    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = App.class.getClassLoader().getResourceAsStream("security.properties")) {
            if (in != null) {
                SETTINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException("security.properties can't be read", e);
        }
        String upload = setting("uploadResource");
        if (upload != null) {
            new java.io.File(upload).mkdirs();
        }
    }

    public static final Db db = new Db();

    private App() {
    }

    public static String setting(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key));
    }

    public static String setting(String key, String defaultValue) {
        String value = setting(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static DataSource dataSource() {
        return db.session().getConfiguration().getEnvironment().getDataSource();
    }

    public static final class Db {
        private volatile SqlSessionManager session;

        public <T> T getMapper(Class<T> type) {
            SqlSessionManager current = session();
            synchronized (this) {
                if (!current.getConfiguration().hasMapper(type)) {
                    current.getConfiguration().addMapper(type);
                }
            }
            return current.getMapper(type);
        }

        SqlSessionManager session() {
            if (session == null) {
                synchronized (this) {
                    if (session == null) {
                        session = open();
                    }
                }
            }
            return session;
        }

        private static SqlSessionManager open() {
            PooledDataSource dataSource = new PooledDataSource("org.postgresql.Driver", setting("jdbc.url"),
                    setting("jdbc.user"), setting("jdbc.password", ""));
            runSchema(dataSource);

            Configuration configuration = new Configuration();
            configuration.setEnvironment(new Environment("security", new JdbcTransactionFactory(), dataSource));
            configuration.setMapUnderscoreToCamelCase(true);
            Config config = new Config();
            config.setIDENTITY("POSTGRESQL");
            MapperHelper helper = new MapperHelper();
            helper.setConfig(config);
            configuration.setMapperHelper(helper);
            PageInterceptor pageInterceptor = new PageInterceptor();
            Properties pageProperties = new Properties();
            pageProperties.setProperty("helperDialect", "postgresql");
            pageInterceptor.setProperties(pageProperties);
            configuration.addInterceptor(pageInterceptor);
            return SqlSessionManager.newInstance(new SqlSessionFactoryBuilder().build(configuration));
        }

        private static void runSchema(DataSource dataSource) {
            String files = setting("db.schema", "");
            try (Connection connection = dataSource.getConnection()) {
                ScriptRunner runner = new ScriptRunner(connection);
                runner.setLogWriter(null);
                runner.setStopOnError(true);
                runner.setSendFullScript(true);
                for (String file : files.split(",")) {
                    if (file.trim().isEmpty()) {
                        continue;
                    }
                    try (InputStream in = App.class.getClassLoader().getResourceAsStream(file.trim())) {
                        if (in == null) {
                            throw new IllegalStateException("schema file not found: " + file);
                        }
                        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                        runner.runScript(reader);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("database can't be prepared", e);
            }
        }
    }
}
