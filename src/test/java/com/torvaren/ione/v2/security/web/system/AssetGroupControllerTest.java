/*
 * Drives the assetGroup and domainAsset endpoints as admin and checks group membership by reading
 * relations straight from IRelationService. setUp creates four hosts: h1 to h3 in DOMAIN, and h4
 * in another domain with the same os as h1 and h2. These let the tests tell apart dynamic filters,
 * static assignment and domain-limited queries. Groups come from the group helper and each test
 * makes its own. The hosts are shared static state, however, so cpu values set in genericCiCalls
 * remain for tests that run after it.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.DOMAIN;
import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.SUPER;
import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.ids;
import static org.junit.Assert.assertEquals;

public class AssetGroupControllerTest {
    /**
     * TYPE goes in the type field of groups built by group. ASSET is the relation type read by
     * assets and passed to listByRelation.
     */
    private static final String TYPE = "59acb7cf-49c8-4ecd-9f29-75599df179fc";
    private static final String ASSET = "4798cc2e-3a1e-4f8a-910d-c31901e2e288";
    private static final String HOST = "host";
    private static final String DOMAIN_TYPE = "ad2e4441-afce-4b69-abda-5c9c0e69c6a5";
    /**
     * Set once in setUp: s is the admin session, admin is that user's id, and h1 to h4 are the
     * host ids.
     */
    private static String s, admin, h1, h2, h3, h4;

    /**
     * Sends args as the endpoint's arguments and returns only the result member of the JSON reply.
     * Error text is read elsewhere through TestServer.call(...).error().
     */
    private static Object result(String endpoint, Object... args) {
        return TestServer.call(s, endpoint, args).json().get("result");
    }

    /**
     * Collects the destination of each relation matched by Relations.build(ASSET, group, null), so
     * membership is checked through IRelationService rather than through the controller under
     * test.
     */
    private static Set<String> assets(String group) {
        return Mappers.getService(IRelationService.class).queryList(Relations.build(ASSET, group, null)).stream()
                .map(Relation::getDestination).collect(Collectors.toSet());
    }

    /**
     * Builds a host group named name, static by default (group_type S), and returns the new id.
     * attributes are key/value pairs applied after the defaults, so group("dynamic", "group_type",
     * "D") overrides the type. The defaults are copied into a HashMap because ImmutableMap refuses
     * the puts. An odd number of attributes fails at attributes[i + 1].
     */
    private static String group(String name, Object... attributes) {
        JSONObject group = new JSONObject(new java.util.HashMap<>(ImmutableMap.of("type", TYPE, "display_name", name, "group_type", "S", "ci_type", HOST)));
        for (int i = 0; i < attributes.length; i += 2) {
            group.put((String) attributes[i], attributes[i + 1]);
        }
        return (String) result("assetGroup/create", group);
    }

    @BeforeClass
    public static void setUp() {
        s = TestServer.login("admin");
        admin = TestServer.user("admin").getId();
        h1 = TestServer.create(HOST, "name", "h1", "os", "linux", "domain", DOMAIN);
        h2 = TestServer.create(HOST, "name", "h2", "os", "linux", "domain", DOMAIN);
        h3 = TestServer.create(HOST, "name", "h3", "os", "windows", "domain", DOMAIN);
        // h4 matches the linux filter like h1 and h2 but lies outside DOMAIN.
        h4 = TestServer.create(HOST, "name", "h4", "os", "linux", "domain", "elsewhere");
    }

    @Test
    public void dynamicGroupFollowsItsFilter() {
        String g = group("dynamic", "group_type", "D");
        String linux = JSON.toJSONString(new CiComplexCriteria().andEq("os", "linux"));
        // The filter is first set through update and later replaced through updateFilter.
        // Membership is expected to follow each change, including h4 despite its domain.
        assertEquals(g, result("assetGroup/update", ImmutableMap.of("id", g, "type", TYPE, "ci_type", HOST, "filter", linux)));
        assertEquals(Sets.newHashSet(h1, h2, h4), assets(g));
        assertEquals(g, result("assetGroup/updateFilter", g, JSON.toJSONString(new CiComplexCriteria().andEq("os", "windows"))));
        // After the windows filter, the linux hosts h1, h2 and h4 are gone and only h3 remains.
        assertEquals(Sets.newHashSet(h3), assets(g));
    }

    @Test
    public void staticMembershipAndDomainAssets() {
        String g = group("static");
        assertEquals(2, result("assetGroup/addAssets", g, Lists.newArrayList(h1, h2)));
        // Re-adding the same two hosts returns 0, so the count covers new members only.
        assertEquals(0, result("assetGroup/addAssets", g, Lists.newArrayList(h1, h2)));
        // An empty criteria adds just h3: h1 and h2 are already members and h4 is outside DOMAIN.
        assertEquals(1, result("assetGroup/addAssetsByQuery", g, HOST, new CiComplexCriteria()));
        assertEquals(Sets.newHashSet(h1, h2, h3), assets(g));
        assertEquals(2, result("assetGroup/delAssets", g, Lists.newArrayList(h1, h2)));
        assertEquals(Sets.newHashSet(h3), assets(g));

        // The domain listing with an empty criteria is expected to return only the three DOMAIN
        // hosts.
        assertEquals(Sets.newHashSet(h1, h2, h3), ids(TestServer.call(s, "domainAsset/list", HOST, new CiComplexCriteria())));
        PageCiComplexCriteria page = new PageCiComplexCriteria();
        page.setPageSize(2);
        JSONObject onePage = (JSONObject) result("domainAsset/page", HOST, page);
        assertEquals(3, onePage.getIntValue("totalRecord"));
        // With a page size of 2, totalRecord still counts three while data holds two.
        assertEquals(2, onePage.getJSONArray("data").size());
    }

    @Test
    public void grantsReadsAndDeletes() {
        String g = group("granted");
        String other = group("other");
        String u2 = TestServer.create(TestServer.USER_TYPE, "account", "u2");
        // setUsers returns the number of grants written: W for admin and R for u2.
        assertEquals(2, result("assetGroup/setUsers", g, Lists.newArrayList(ImmutableMap.of("user", admin, "permission", "W"),
                ImmutableMap.of("user", u2, "permission", "R"))));
        JSONArray users = (JSONArray) result("assetGroup/userList", g);
        assertEquals(2, users.size());
        for (Object it : users) {
            JSONObject user = (JSONObject) it;
            assertEquals(admin.equals(user.getString("id")) ? "W" : "R", user.getString("permission"));
            // Only the caller's own row, admin, is expected to carry IsMyself true.
            assertEquals(admin.equals(user.getString("id")), user.getBoolean("IsMyself"));
        }
        JSONObject mine = (JSONObject) result("assetGroup/getById", g);
        // getById reports the caller's permission on the group, here W from setUsers.
        assertEquals("W", mine.getString("permission"));
        assertEquals(Sets.newHashSet(g, other), ids(TestServer.call(s, "assetGroup/getByIds", Lists.newArrayList(g, other))));
        assertEquals(Sets.newHashSet(g, other), ids(TestServer.call(s, "assetGroup/list", new CiComplexCriteria().andIn("id", Lists.newArrayList(g, other)))));
        PageCiComplexCriteria page = new PageCiComplexCriteria();
        page.setPageSize(1);
        page.andIn("id", Lists.newArrayList(g, other));
        // With a page size of 1, totalRecord still counts both matching groups.
        assertEquals(2, ((JSONObject) result("assetGroup/page", page)).getIntValue("totalRecord"));

        result("assetGroup/addAssets", other, Lists.newArrayList(h1));
        AndWhereClause bySource = new AndWhereClause().addSimple("source", "in", Lists.newArrayList(other));
        // Only other was given an ASSET relation (to h1), so the true flag returns just other.
        assertEquals(Sets.newHashSet(other), ids(TestServer.call(s, "assetGroup/listByRelation", ASSET, bySource, true)));
        Set<String> notRelated = ids(TestServer.call(s, "assetGroup/listByRelation", ASSET, bySource, false));
        // The false flag lists groups without such a relation: g is expected and other is not.
        assertEquals(true, notRelated.contains(g) && !notRelated.contains(other));

        // The grant links g and SUPER with permission R. Its returned id is used to change the
        // permission to W, and deleting by g and SUPER then leaves roleList empty.
        Relation grant = new Relation("7a9a1457-6604-4e31-9766-1492b3e0d6f3", g, SUPER);
        grant.put("permission", "R");
        grant.put("grant_type", "af31b929-529f-4d60-a473-9b70e3e54c09");
        String grantId = (String) result("assetGroup/createUserGroupRelation", grant);
        assertEquals("R", ((JSONArray) result("assetGroup/roleList", g)).getJSONObject(0).getString("permission"));
        assertEquals(1, result("assetGroup/updateUserGroupRelation", ImmutableMap.of("id", grantId, "source", g, "permission", "W")));
        assertEquals("W", ((JSONArray) result("assetGroup/roleList", g)).getJSONObject(0).getString("permission"));
        assertEquals(1, result("assetGroup/deleteRelationAssetUserGroup", g, SUPER));
        assertEquals(0, ((JSONArray) result("assetGroup/roleList", g)).size());

        // Each delete returns the number of groups removed; getByIds then finds neither group.
        assertEquals(1, result("assetGroup/deleteById", other));
        assertEquals(1, result("assetGroup/deleteByIds", Lists.newArrayList(g)));
        assertEquals(0, ((JSONArray) result("assetGroup/getByIds", Lists.newArrayList(g, other))).size());
    }

    @Test
    public void batchCreateMakesOneDynamicGroupPerReference() {
        // d2 is a second record of DOMAIN_TYPE, and no host refers to it.
        String d2 = TestServer.create(DOMAIN_TYPE, "name", "d2", "display_name", "d2");
        Ci attribute = new Ci();
        attribute.setName("domain");
        attribute.setDisplayName("unit");
        attribute.put("data_type", "REFERENCE");
        attribute.put("reference_type", DOMAIN_TYPE);
        // Two groups are expected, named host-unit(<display name>); the repeat call creates 0, so
        // existing groups are not duplicated.
        assertEquals(2, result("assetGroup/batchCreate", HOST, "host", attribute));
        assertEquals(0, result("assetGroup/batchCreate", HOST, "host", attribute));
        JSONArray groups = (JSONArray) result("assetGroup/list", new CiComplexCriteria().andLike("display_name", "host-unit(%"));
        assertEquals(2, groups.size());
        for (Object it : groups) {
            JSONObject group = (JSONObject) it;
            assertEquals("W", group.getString("permission"));
            boolean other = group.getString("display_name").equals("host-unit(d2)");
            // The d2 group has no hosts; the other holds h1, h2 and h3, the hosts whose domain is
            // DOMAIN.
            assertEquals(other ? Sets.newHashSet() : Sets.newHashSet(h1, h2, h3), assets(group.getString("id")));
        }
    }

    @Test
    public void genericCiCalls() {
        JSONArray created = new JSONArray();
        created.add(ImmutableMap.of("type", HOST, "name", "g1"));
        created.add(ImmutableMap.of("type", HOST, "name", "g2"));
        assertEquals(2, result("assetGroup/batchCreate", created));
        assertEquals(2, result("assetGroup/batchUpdate", Lists.newArrayList(ImmutableMap.of("id", h1, "cpu", 4),
                ImmutableMap.of("id", h2, "cpu", 8))));
        assertEquals(4, ((JSONObject) result("assetGroup/getById", HOST, h1)).getIntValue("cpu"));
        assertEquals(Sets.newHashSet(h1, h2), ids(TestServer.call(s, "assetGroup/getByIds", HOST, Lists.newArrayList(h1, h2))));
        assertEquals(Sets.newHashSet(h2), ids(TestServer.call(s, "assetGroup/list", HOST, new CiComplexCriteria().andEq("cpu", 8))));
        PageCiComplexCriteria page = new PageCiComplexCriteria();
        page.setPageSize(2);
        // 6 counts h1 to h4 plus g1 and g2 created above, while the page itself holds 2.
        assertEquals(6, ((JSONObject) result("assetGroup/page", HOST, page)).getIntValue("totalRecord"));
    }

    @Test
    public void harmlessMistakesAreRefused() {
        String g = group("checked");
        assertEquals("{group} can't be null !", TestServer.call(s, "assetGroup/create", (Object) null).error());
        assertEquals("{group.type can't be empty}", TestServer.call(s, "assetGroup/create", ImmutableMap.of("name", "x")).error());
        assertEquals("{ciType} can't be empty !", TestServer.call(s, "assetGroup/update", ImmutableMap.of("id", g, "type", TYPE, "filter", "{}")).error());
        assertEquals("{filter} 格式不正确！", TestServer.call(s, "assetGroup/update",
                ImmutableMap.of("id", g, "type", TYPE, "ci_type", HOST, "filter", "not json")).error());
        assertEquals("{ci.type} can't be null !", TestServer.call(s, "assetGroup/update", ImmutableMap.of("id", g)).error());
        assertEquals("{filter} can't be null !", TestServer.call(s, "assetGroup/updateFilter", g, null).error());
        assertEquals("{assets} can't be null !", TestServer.call(s, "assetGroup/addAssets", g, null).error());
        assertEquals("{id} can't be null !", TestServer.call(s, "assetGroup/deleteById", (Object) null).error());
        assertEquals("{attribute} can't be null !", TestServer.call(s, "assetGroup/batchCreate", HOST, "host", null).error());
        assertEquals("{displayName} can't be empty !", TestServer.call(s, "assetGroup/batchCreate", HOST, "", new Ci()).error());
        assertEquals("{userPermissions} can't be null !", TestServer.call(s, "assetGroup/setUsers", g, null).error());
        assertEquals("{ciType} can't be null !", TestServer.call(s, "domainAsset/list", null, new CiComplexCriteria()).error());
    }
}
