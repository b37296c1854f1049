/*
 * Exercises the plugin endpoints against a plugins folder reset by TestPlugin and plugin CIs of
 * one type. The test writes configs.json and creates CIs whose enable flags disagree with it. It
 * then checks how plugin/getPluginList, plugin/getPluginMap and plugin/updateplugin read
 * configs.json, read and write configs_ext.json, and change those CIs. A malformed
 * configs_ext.json must come back as an error naming the file, and the folder is reset again at
 * the end.
 */
package com.torvaren.ione.v2.security.web.system.plugin;

import com.alibaba.fastjson.JSON;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.TestPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PluginControllerTest {
    private static final String TYPE = "40f184dc-f49b-11e9-97fc-5737d35afd4e";

    @Test
    public void pluginEndpointsAnswerFromTheFilesAndCis() throws Exception {
        Path root = TestPlugin.resetFolder();
        write(root.resolve("configs.json"), "[{'id':'p1','name':'One','state':'enabled','group':'g1','type':'t'},"
                + "{'id':'p2','name':'Two','state':'disabled','group':'g2'}]");
        // Each CI starts with the opposite of its configs.json state, so the sync checked below is
        // visible.
        TestServer.create(TYPE, "plugin_id", "p1", "is_enable", false);
        TestServer.create(TYPE, "plugin_id", "p2", "is_enable", true);
        ICiService cis = cis();
        String session = TestServer.login("admin");

        // without configs_ext.json the CIs take their enable flags from configs.json
        assertEquals("p1=true, p2=false", enableFlags(session));
        assertEquals("{\"result\":{\"g1\":[{\"group\":\"g1\",\"id\":\"p1\",\"name\":\"One\",\"state\":\"enabled\",\"type\":\"t\"}],"
                + "\"g2\":[{\"group\":\"g2\",\"id\":\"p2\",\"name\":\"Two\",\"state\":\"disabled\"}]}}",
                TestServer.call(session, "plugin/getPluginMap").text());

        // switching p1 off updates its CI and writes the whole list with p1 disabled to configs_ext.json
        Ci p1 = cis.list(TYPE, new CiComplexCriteria().andEq("plugin_id", "p1")).get(0);
        p1.put("is_enable", false);
        // updateplugin answers 1 for the one CI it updated.
        assertEquals(Integer.valueOf(1), TestServer.call(session, "plugin/updateplugin", p1).result(Integer.class));
        assertEquals(Boolean.FALSE, cis.getById(TYPE, p1.getId()).getBoolean("is_enable"));
        List<PluginInfo> ext = JSON.parseArray(new String(Files.readAllBytes(root.resolve("configs_ext.json")), StandardCharsets.UTF_8), PluginInfo.class);
        // p2 comes out disabled because the written list keeps the configs.json state for every
        // entry except the changed p1.
        assertEquals("p1:disabled, p2:disabled", ext.stream().map(i -> i.getId() + ":" + i.getState()).collect(Collectors.joining(", ")));

        // configs_ext.json entries override by name, blank fields come from configs.json, base-only entries follow
        write(root.resolve("configs_ext.json"), "[{'name':'Two','state':'enabled'}]");
        assertEquals("{\"result\":{\"g2\":[{\"group\":\"g2\",\"id\":\"p2\",\"name\":\"Two\",\"state\":\"enabled\"}],"
                + "\"g1\":[{\"group\":\"g1\",\"id\":\"p1\",\"name\":\"One\",\"state\":\"enabled\",\"type\":\"t\"}]}}",
                TestServer.call(session, "plugin/getPluginMap").text());
        // with configs_ext.json present the CIs are left as they are
        assertEquals("p1=false, p2=false", enableFlags(session));

        // A truncated array makes configs_ext.json unreadable.
        write(root.resolve("configs_ext.json"), "[{");
        assertEquals("配置文件" + root.resolve("configs_ext.json") + "不正确！", TestServer.call(session, "plugin/getPluginMap").error());
        TestPlugin.resetFolder();
    }

    /**
     * Lists plugin CIs through plugin/getPluginList, then reads each flag back from the CI
     * service, so the result shows what the call stored. The TreeMap sorts by plugin id and the
     * braces are stripped, e.g. {p1=true, p2=false} becomes p1=true, p2=false.
     */
    private static String enableFlags(String session) {
        List<Ci> list = TestServer.call(session, "plugin/getPluginList").json().getJSONArray("result").toJavaList(Ci.class);
        Map<String, Boolean> flags = new TreeMap<>();
        list.forEach(ci -> flags.put(ci.getString("plugin_id"), cis().getById(TYPE, ci.getId()).getBoolean("is_enable")));
        return flags.toString().replaceAll("[{}]", "");
    }

    private static ICiService cis() {
        return Mappers.getService(ICiService.class);
    }

    private static void write(Path path, String json) throws Exception {
        // Lets the tests write JSON with single quotes by turning each into a double quote before
        // writing UTF-8 bytes.
        Files.write(path, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
}
