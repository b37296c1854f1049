/*
 * Checks that the program refuses to start when plugin shiro_ext.json files declare a realm class
 * or a named filter more than once. Plugin d1 lists the same realm twice and a filter named gate,
 * and plugin d2 declares gate again.
 */
package com.torvaren.ione.v2.web;

import com.google.common.base.Throwables;
import com.torvaren.ione.v2.security.web.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PluginConfigErrorTest {

    @Test
    public void aRealmOrFilterDeclaredTwiceStopsTheStart() throws Exception {
        String p = TestPlugin.class.getName() + "$";
        String shiro = "{'webSecurityManager':{'realms':[{'clazz':'" + p + "Realm'},{'clazz':'" + p + "Realm'}]},"
                + "'shiroFilterFactory':{'filters':[{'clazz':'" + p + "Filter','name':'gate'}]}}";
        TestPlugin.resetFolder();
        TestPlugin.write("d1", "", "shiro_ext.json", shiro);
        TestPlugin.write("d2", "", "shiro_ext.json", "{'shiroFilterFactory':{'filters':[{'clazz':'" + p + "Filter','name':'gate'}]}}");
        try {
            TestServer.start();
            fail("started with a duplicate realm and filter");
        } catch (IllegalStateException e) {
            String message = Throwables.getRootCause(e).getMessage();
            assertTrue(message, message.startsWith("Shiro扩展配置有误:"));
            // Both realm entries come from d1, so the plugin list names d1 twice.
            assertTrue(message, message.contains("存在重复的realm: " + p + "Realm 在插件[d1, d1]中。"));
            assertTrue(message, message.contains("存在重复的filter: gate 在插件["));
        } finally {
            // Leaves the folder empty for later starts whether or not the start failed.
            TestPlugin.resetFolder();
        }
    }
}
