/*
 * Starts the program once with plugin p1 and checks each way it extends the program. web_ext.json
 * adds a servlet and filters. shiro_ext.json sets the login and unauthorized URLs and adds
 * filters, chains and a realm. realm.json lists further realms, and extension classes add login
 * handlers and user plugins. TestPlugin's static CALLS and EVENTS collections record what the
 * program invoked, so tests clear them before acting. The last test switches p1 off and on through
 * plugin/updateplugin and checks the state a freshly loaded plugin service reports.
 */
package com.torvaren.ione.v2.web;

import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.permission.notify.AsyncLoginEvent;
import com.torvaren.ione.v2.security.web.permission.notify.SyncLoginHandler;
import com.torvaren.ione.v2.web.listener.MyShiroFilterFactory;
import com.torvaren.itone.core.plugin.IPluginService;
import com.torvaren.itone.core.plugin.pojo.PluginWatchEvent;
import com.torvaren.itone.utils.GlobalEventBus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A started program with a test plugin in its plugins folder (web_ext.json, shiro_ext.json, realm.json, extensions). */
public class PluginExtensionTest {
    private static final String P = TestPlugin.class.getName() + "$";
    private static final String PLUGIN_TYPE = "40f184dc-f49b-11e9-97fc-5737d35afd4e";

    @BeforeClass
    public static void startWithPlugin() throws Exception {
        TestPlugin.resetFolder();
        // Besides the files, the second argument lists the plugin's extension classes, one per
        // line.
        TestPlugin.write("p1", P + "SyncHandler\n" + P + "AsyncHandler\n" + P + "UserPlugin\n",
                "web_ext.json", "{'filters':[{'clazz':'" + P + "Filter','name':'pluginFilter','param':{'tag':'web'},'urls':['/plugin/*']}],"
                        + "'servlets':[{'clazz':'" + P + "Servlet','name':'pluginServlet','urls':['/plugin/hello']}]}",
                "shiro_ext.json", "{'webSecurityManager':{'realms':[{'clazz':'" + P + "Realm'}]},'shiroFilterFactory':{"
                        + "'loginUrl':'/plugin/login','unauthorizedUrl':'/plugin/denied','filters':[{'clazz':'" + P + "Filter','name':'pluginGate'}],"
                        + "'filterChainDefinitions':[{'url':'/**','filter':'pluginGate'},{'url':'/plugin/**','filter':'anon, pluginGate'}]}}",
                "realm.json", "[{'data':{'class':'" + P + "ListedRealm'}},{'data':{'class':'" + P + "ListedRealm'}}]");
        TestServer.start();
    }

    /** Later test classes (other JVMs) start with an empty plugins folder. */
    @AfterClass
    public static void removePlugin() throws Exception {
        TestPlugin.resetFolder();
    }

    @Test
    public void pluginServletAndFiltersAnswerOnTheirUrls() {
        // the web_ext.json filter (with its param) runs before the program's Shiro filter, which runs pluginGate
        assertEquals("plugin servlet web,shiro", TestServer.send(null, "/plugin/hello", null, null).text());

        // The & prefix asks Spring for the factory bean itself rather than the filter it makes.
        MyShiroFilterFactory factory = TestServer.spring().getBean("&shiroFilter", MyShiroFilterFactory.class);
        assertEquals("/plugin/login", factory.getLoginUrl());
        assertEquals("/plugin/denied", factory.getUnauthorizedUrl());
        // new chain at the head; the program's "/**" keeps its place and takes the plugin's value
        assertEquals("{/plugin/**=anon, pluginGate, /**=pluginGate}", factory.getFilterChainDefinitionMap().toString());
    }

    @Test
    public void pluginRealmsAuthenticateAndLoginHandlersRun() throws Exception {
        DefaultWebSecurityManager securityManager = TestServer.spring().getBean("securityManager", DefaultWebSecurityManager.class);
        Object matcher = TestServer.spring().getBean("credentialsMatcher");
        int pluginRealms = 0;
        // Counts the plugin realms and checks each was given the program's credentialsMatcher
        // bean.
        for (Realm realm : securityManager.getRealms()) {
            if (realm instanceof TestPlugin.Realm) {
                pluginRealms++;
                assertSame(matcher, ((AuthenticatingRealm) realm).getCredentialsMatcher());
            }
        }
        assertEquals("shiro_ext.json realm and realm.json realm (listed twice, added once)", 2, pluginRealms);

        // These collections are static and also fill up during other tests' logins, so they are
        // emptied first.
        TestPlugin.SyncHandler.CALLS.clear();
        TestPlugin.AsyncHandler.EVENTS.clear();
        assertEquals("ext-user", TestPlugin.login("ext-user", TestPlugin.PASSWORD).getPrincipal());
        // The async handler runs off the calling thread, so the event is awaited for up to 10
        // seconds.
        AsyncLoginEvent event = TestPlugin.AsyncHandler.EVENTS.poll(10, TimeUnit.SECONDS);
        assertEquals(Boolean.TRUE, event.getSuccess());
        assertEquals("ext-user", event.getAccount());
        // The realm name is the class name with a suffix after an underscore, inside brackets.
        assertTrue(event.getRealm(), event.getRealm().startsWith("[" + P + "Realm_"));
        assertEquals("cGx1Z2lu", event.getByteSource());
        assertEquals("listed-user", TestPlugin.login("listed-user", TestPlugin.PASSWORD).getPrincipal());
        assertEquals("listed-user", TestPlugin.AsyncHandler.EVENTS.poll(10, TimeUnit.SECONDS).getAccount());

        // the sync handler ran inside each login, with the user CI when the account is stored
        TestServer.login("admin");
        // Each call holds the handler instance, the account and the user CI, which is null for
        // ext-user because no such user is stored.
        List<Object[]> calls = TestPlugin.SyncHandler.CALLS;
        // Three logins since the clear: ext-user, listed-user and admin.
        assertEquals(3, calls.size());
        assertEquals("ext-user", calls.get(0)[1]);
        assertEquals(null, calls.get(0)[2]);
        assertEquals("admin", ((Ci) calls.get(2)[2]).getString("account"));

        // a plugin change reloads the handlers: new instances, each run once
        GlobalEventBus.INSTANCE.post(new PluginWatchEvent("p1", "reload"));
        TestServer.login("admin");
        // Only the new handler instance ran: one more call, not two, from a different object.
        assertEquals(4, calls.size());
        assertNotSame(calls.get(2)[0], calls.get(3)[0]);
    }

    @Test
    public void userPluginsRunAfterUserCreate() {
        String session = TestServer.login("admin");
        TestPlugin.UserPlugin.CALLS.clear();
        JSONObject user = new JSONObject();
        user.put("account", "plugin-made");
        user.put("name", "plugin-made");
        user.put("password", "Plugin@123");
        // A null error means the user was created.
        assertEquals(null, TestServer.call(session, "user/create", user).error());
        assertEquals(1, TestPlugin.UserPlugin.CALLS.size());
        assertEquals("userAdd", TestPlugin.UserPlugin.CALLS.get(0)[0]);
        // The second element is the list of created user CIs passed to the plugin.
        assertEquals("plugin-made", ((List<Ci>) TestPlugin.UserPlugin.CALLS.get(0)[1]).get(0).getString("account"));
    }

    @Test
    public void aPluginSwitchedOffStartsNoMoreUntilSwitchedOn() throws Exception {
        // configs.json lists p1 enabled and the CI starts enabled, so only the CI flag changes
        // between the two steps.
        Files.write(Paths.get(System.getProperty("user.dir"), "plugins", "configs.json"), "[{\"id\":\"p1\",\"name\":\"One\",\"state\":\"enabled\"}]".getBytes());
        String id = TestServer.create(PLUGIN_TYPE, "plugin_id", "p1", "is_enable", true);
        String session = TestServer.login("admin");
        // Off, the reloaded plugin is DISABLED and adds no login handler; on again, it is STARTED
        // with its one handler.
        assertEquals("DISABLED, 0 login handlers", switchAndRestart(session, id, false));
        assertEquals("STARTED, 1 login handlers", switchAndRestart(session, id, true));
    }

    /** Switches plugin p1 with plugin/updateplugin, then makes the plugin service anew as the program's start does. */
    private static String switchAndRestart(String session, String id, boolean enable) {
        JSONObject ci = new JSONObject();
        ci.put("id", id);
        ci.put("type", PLUGIN_TYPE);
        ci.put("is_enable", enable);
        assertEquals(Integer.valueOf(1), TestServer.call(session, "plugin/updateplugin", ci).result(Integer.class));
        // A new service from ServiceLoader reads the plugin state anew, as at start.
        IPluginService service = ServiceLoader.load(IPluginService.class).iterator().next();
        return service.getPlugins().get(0).getPluginState() + ", " + service.getExtensions(SyncLoginHandler.class).size() + " login handlers";
    }
}
