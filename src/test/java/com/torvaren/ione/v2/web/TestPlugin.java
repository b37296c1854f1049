/*
 * Test support for loading plugins: static helpers lay out a plugin under the working directory's
 * plugins folder and log a subject in through the application's security manager. The manifest
 * that write produces names this class as Plugin-Class. The nested classes are extension types
 * that tests can list in extensions.idx: two Shiro realms, a servlet filter, a servlet, and login
 * and user handlers. The handlers record each call in static thread-safe collections for the tests
 * to read. Nothing here clears those collections, so they keep their entries across tests in the
 * same JVM.
 */
package com.torvaren.ione.v2.web;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.api.IUserPluginService;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.permission.LoginToken;
import com.torvaren.ione.v2.security.web.permission.notify.AsyncLoginEvent;
import com.torvaren.ione.v2.security.web.permission.notify.AsyncLoginHandler;
import com.torvaren.ione.v2.security.web.permission.notify.SyncLoginHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ByteSource;

import ro.fortsoft.pf4j.Plugin;
import ro.fortsoft.pf4j.PluginWrapper;

/**
 * A test plugin: its classes live on the test classpath (the plugin class loader falls back to it);
 * the tests write only the plugin folder (MANIFEST, extensions.idx, JSON files) before the server starts.
 */
public class TestPlugin extends Plugin {
    /**
     * The only password that Realm's authentication info carries, under the key "password".
     */
    public static final String PASSWORD = "plugin-secret";

    public TestPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    /** The plugins folder the program reads (working directory/plugins), emptied. */
    public static Path resetFolder() throws IOException {
        // The path is resolved against user.dir, so it moves with the JVM's working directory.
        Path root = Paths.get(System.getProperty("user.dir"), "plugins");
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when it is deleted. File.delete reports failure only by returning false,
                // so anything left undeleted is ignored here.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return Files.createDirectories(root);
    }

    /** Writes plugin folder dir with id: MANIFEST, the extensions and resources (name, content pairs). */
    public static void write(String id, String extensions, String... resources) throws IOException {
        // createDirectories returns the META-INF path, and getParent turns it back into the
        // classes folder that every file is resolved against.
        Path classes = Files.createDirectories(Paths.get(System.getProperty("user.dir"), "plugins", id, "classes", "META-INF")).getParent();
        Files.write(classes.resolve("META-INF/MANIFEST.MF"), ("Manifest-Version: 1.0\nPlugin-Id: " + id + "\nPlugin-Class: "
                + TestPlugin.class.getName() + "\nPlugin-Version: 1.0.0\n").getBytes(StandardCharsets.UTF_8));
        Files.write(classes.resolve("META-INF/extensions.idx"), extensions.getBytes(StandardCharsets.UTF_8));
        // Resources come as name, content pairs; an odd count makes resources[i + 1] run past the
        // end and throw. Single quotes become double quotes, so "{'a':1}" is written as {"a":1}.
        for (int i = 0; i < resources.length; i += 2) {
            Files.write(classes.resolve(resources[i]), resources[i + 1].replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Logs a subject of the program's security manager in with a LoginToken. */
    public static Subject login(String account, String password) {
        // The subject is built on the bean named "securityManager" rather than on any thread-bound
        // default.
        Subject subject = new Subject.Builder(TestServer.spring().getBean("securityManager", SecurityManager.class)).buildSubject();
        // Running the login inside execute binds the subject to the thread for the call. A failed
        // authentication throws out of this method, so only logged-in subjects are returned.
        subject.execute(() -> subject.login(new LoginToken(account, password, new Date())));
        return subject;
    }

    /**
     * Authenticates exactly one account, the one account() gives, and grants no roles or
     * permissions.
     */
    public static class Realm extends org.apache.shiro.realm.AuthorizingRealm {
        protected String account() {
            return "ext-user";
        }

        @Override
        protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
            return new SimpleAuthorizationInfo();
        }

        @Override
        protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
            // Any other principal, null included, fails with UnknownAccountException; subclasses
            // change the accepted account only by overriding account().
            if (!account().equals(token.getPrincipal())) {
                throw new UnknownAccountException();
            }
            // The stored credentials are a map rather than a plain string, and they carry the salt
            // bytes of "plugin" and this realm's name.
            Map<String, Object> credentials = new HashMap<>();
            credentials.put("password", PASSWORD);
            return new SimpleAuthenticationInfo(account(), credentials, ByteSource.Util.bytes("plugin"), getName());
        }
    }

    /**
     * The same realm, but it accepts only "listed-user".
     */
    public static class ListedRealm extends Realm {
        @Override
        protected String account() {
            return "listed-user";
        }
    }

    /** Appends its init-param "tag" ("shiro" when Shiro runs it uninitialised) to the request's trail. */
    public static class Filter implements javax.servlet.Filter {
        private String tag = "shiro";

        @Override
        public void init(FilterConfig config) {
            // getInitParameter gives null for a missing parameter, so a filter initialised without
            // "tag" appends "null" rather than "shiro".
            tag = config.getInitParameter("tag");
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
            Object trail = request.getAttribute("trail");
            // Filters running in order with tags a then b leave the trail "a,b".
            request.setAttribute("trail", trail == null ? tag : trail + "," + tag);
            chain.doFilter(request, response);
        }

        @Override
        public void destroy() {
        }
    }

    public static class Servlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
            // The output ends in "null" when no Filter ran before this servlet.
            response.getWriter().print("plugin servlet " + request.getAttribute("trail"));
        }
    }

    public static class SyncHandler implements SyncLoginHandler {
        /** this, principal, user CI of each call. */
        public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

        @Override
        public void execute(AuthenticationToken token, AuthenticationInfo info, Ci user) {
            // Recording this lets a test compare the handler instances across calls.
            CALLS.add(new Object[] {this, token.getPrincipal(), user});
        }
    }

    public static class AsyncHandler implements AsyncLoginHandler {
        public static final BlockingQueue<AsyncLoginEvent> EVENTS = new LinkedBlockingQueue<>();

        @Override
        public void execute(AsyncLoginEvent loginEvent) {
            // Being a blocking queue, EVENTS lets a test wait, with a timeout, for an event that
            // arrives on another thread.
            EVENTS.add(loginEvent);
        }
    }

    public static class UserPlugin implements IUserPluginService {
        public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

        @Override
        public void execute(String event, List<Ci> users) {
            // The event name and the user list are stored as passed, so later changes to that list
            // show up here.
            CALLS.add(new Object[] {event, users});
        }
    }
}
