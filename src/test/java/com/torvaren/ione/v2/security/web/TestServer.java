/*
 * Test harness that runs the web application in an embedded Jetty on a random local port over a
 * freshly recreated database, then drives it over HTTP. prepareDatabase drops and recreates the
 * database once per JVM, and start runs it first and boots the web application once. The helpers
 * that need the server call start themselves, so tests may call them in any order, while create
 * only prepares the database. login signs a subject in through the Spring-managed SecurityManager,
 * and its session id serves as the cookie for send, upload and call. Reply decodes the JSON-RPC
 * answer.
 */
package com.torvaren.ione.v2.security.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.permission.LoginToken;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.App;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The program as the README starts it (web.xml, Spring, Shiro, RpcServlet), in one Jetty per test JVM
 * (one JVM per test class), over a fresh database (the one the setting jdbc.url names).
 */
public final class TestServer {
    /**
     * Same user type id as Sessions.USER_TYPE; user() queries it by account.
     */
    public static final String USER_TYPE = "fa09796e-762d-4240-be51-a7e1ba3d23b7";
    private static Server server;
    private static WebAppContext webApp;
    private static int port;
    /**
     * Set after a successful drop and create, so the database is recreated at most once per JVM.
     */
    private static boolean prepared;

    private TestServer() {
    }

    /** Drops and creates the test database; a test may fill it before start(). */
    public static synchronized void prepareDatabase() {
        if (prepared) {
            return;
        }
        String url = App.setting("jdbc.url");
        // The database name is the text after the last '/', e.g. ".../ione_test" gives
        // "ione_test"; the statements run over a connection to the "postgres" database on the same
        // server, since a connection cannot drop its own database.
        String database = url.substring(url.lastIndexOf('/') + 1);
        try (Connection c = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + "postgres",
                App.setting("jdbc.user"), App.setting("jdbc.password", ""));
             Statement s = c.createStatement()) {
            // FORCE ends other connections that would otherwise block the drop.
            s.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + database);
        } catch (Exception e) {
            throw new IllegalStateException("test database can't be made", e);
        }
        prepared = true;
    }

    public static synchronized void start() {
        // A running server makes start a no-op, so every helper may call it.
        if (server != null) {
            return;
        }
        // The database is made before the web application starts, so its startup sees the new
        // database.
        prepareDatabase();
        try {
            // Port 0 asks for any free port; the real port is read back after start.
            server = new Server(0);
            webApp = new WebAppContext(System.getProperty("basedir", ".") + "/src/main/webapp", "/");
            // Parent-first loading means the web application and the test share the test
            // classpath's classes, including static state such as Mappers.
            webApp.setParentLoaderPriority(true);
            server.setHandler(webApp);
            server.start();
            // Jetty can finish start() while the web application failed to deploy; the stored
            // exception is rethrown so the test fails here.
            if (webApp.getUnavailableException() != null) {
                throw webApp.getUnavailableException();
            }
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        } catch (Throwable t) {
            throw new IllegalStateException("test server can't start", t);
        }
    }

    public static WebApplicationContext spring() {
        start();
        return WebApplicationContextUtils.getWebApplicationContext(webApp.getServletContext());
    }

    public static String url(String path) {
        start();
        return "http://127.0.0.1:" + port + path;
    }

    /** Logs the Shiro subject in directly with a LoginToken (behind the licence check) and returns its session id. */
    public static String login(String account) {
        // The Spring bean named "securityManager" is the one the web application's filters use.
        SecurityManager securityManager = spring().getBean("securityManager", SecurityManager.class);
        // The built subject is not bound to any thread; execute binds it for the login call.
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        Ci user = user(account);
        // The token takes the stored password value of the user CI and the current time; an
        // unknown account leaves user null and fails here.
        subject.execute(() -> subject.login(new LoginToken(account, user.getString("password"), new Date())));
        // This id is what send passes as the JSESSIONID cookie.
        return subject.getSession().getId().toString();
    }

    public static Ci user(String account) {
        start();
        // Returns the first match or null; only start is needed, not a login.
        List<Ci> users = Mappers.getService(ICiService.class).list(USER_TYPE, new CiComplexCriteria().andEq("account", account));
        return users.isEmpty() ? null : users.get(0);
    }

    /** A CI of the type with the name, value pairs, created in the CMDB; answers its id. */
    public static String create(String type, Object... pairs) {
        // Only the database is prepared, so tests can seed data before start.
        prepareDatabase();
        Ci ci = new Ci();
        ci.setType(type);
        // Arguments alternate name and value; an odd count ends in an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            ci.put((String) pairs[i], pairs[i + 1]);
        }
        return Mappers.getService(ICiService.class).create(ci);
    }

    /** A multipart POST of one file in the field name, with the field fileName naming that field. */
    public static Reply upload(String session, String path, String name, String fileName, byte[] content) {
        // nanoTime makes the boundary unlikely to occur in the content.
        String boundary = "----t" + System.nanoTime();
        // The first part is the fileName field whose value names the file field, which the upload
        // code reads to find the file part.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\n" + name + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        // The body is the two part headers, the raw content, and the closing boundary.
        return send(session, path, "multipart/form-data; boundary=" + boundary, Bytes.concat(head.getBytes(StandardCharsets.UTF_8),
                content, ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8)));
    }

    public static Reply call(String session, String endpoint, Object... args) {
        // The arguments are posted as one JSON array to /rpc/ plus the endpoint.
        return send(session, "/rpc/" + endpoint, "application/json", JSON.toJSONBytes(args));
    }

    public static Reply send(String session, String path, String contentType, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
            // A null body sends a GET with no content type.
            connection.setRequestMethod(body == null ? "GET" : "POST");
            if (session != null) {
                connection.setRequestProperty("Cookie", "JSESSIONID=" + session);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            Reply reply = new Reply();
            reply.status = connection.getResponseCode();
            reply.contentType = connection.getContentType();
            // Shiro's deleteMe cookie is ignored, and if several JSESSIONID cookies arrive the
            // last one wins.
            for (String cookie : connection.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList())) {
                if (cookie.startsWith("JSESSIONID=") && !cookie.startsWith("JSESSIONID=deleteMe")) {
                    reply.session = cookie.substring("JSESSIONID=".length()).split(";")[0];
                }
            }
            // Status 400 and above is read from the error stream, which may be null; that case
            // gives an empty body.
            InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            reply.bytes = in == null ? new byte[0] : ByteStreams.toByteArray(in);
            return reply;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Raw reply fields; session is null unless the server set a new JSESSIONID.
     */
    public static final class Reply {
        public int status;
        public String contentType;
        public String session;
        public byte[] bytes;

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            return JSON.parseObject(text());
        }

        /**
         * Converts the JSON-RPC "result" member to the given type.
         */
        public <T> T result(Class<T> type) {
            return json().getObject("result", type);
        }

        /**
         * Null when the reply has no error object.
         */
        public String error() {
            JSONObject error = json().getJSONObject("error");
            return error == null ? null : error.getString("message");
        }

        public Integer code() {
            // Use only on replies with an error object; otherwise getInteger is called on null.
            return json().getJSONObject("error").getInteger("code");
        }
    }
}
