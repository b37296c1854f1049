/*
 * Tests the function endpoints against a small tree built once in setUp: group a with children b
 * and c, group d, a mobile-category entry m, and kind-1 entries add and del under b. The ids are
 * static and shared by every test method. Tests only read these rows and create their own when
 * they need to change or delete something. fn builds and creates one record, and ids turns either
 * a list reply or a page reply into a set of ids.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FunctionControllerTest {
    /**
     * FN is the type given to every function record, ROLE_FN the relation used to filter by role,
     * SUPER the record those filters name, and DOMAIN the domain put on each function.
     */
    public static final String FN = "bd72067f-2cd0-4fb6-a9b9-e9a2656fb932";
    public static final String ROLE_FN = "7fb3cf41-81a7-4efe-9205-6afde0044198";
    public static final String SUPER = "582d7d17-88de-4ab6-9c0e-69fab31bce33";
    public static final String DOMAIN = "d0ef761d-1391-4b9c-9b96-a1634deda104";
    /**
     * Set by setUp before any test runs; no test updates or deletes these rows.
     */
    private static String s, a, b, c, d, m, add, del;

    /** Creates a function over function/create; extra = key, value pairs. */
    public static String fn(String session, boolean group, int kind, String code, String parent, Object... extra) {
        // Each function gets its code as its name and the fixed DOMAIN; parent may be null for a
        // top-level entry.
        JSONObject ci = new JSONObject();
        ci.put("type", FN);
        ci.put("is_group", group);
        ci.put("function_type", kind);
        ci.put("code", code);
        ci.put("name", code);
        ci.put("domain", DOMAIN);
        ci.put("parent", parent);
        // extra is read in pairs, key at i and value at i+1, so ("category", "mobile") adds
        // category=mobile; an odd length throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extra.length; i += 2) {
            ci.put((String) extra[i], extra[i + 1]);
        }
        return TestServer.call(session, "function/create", ci).result(String.class);
    }

    public static Set<String> ids(TestServer.Reply reply) {
        Set<String> ids = new HashSet<>();
        Object result = reply.json().get("result");
        // List endpoints reply with an array and page endpoints with an object holding the rows
        // under data; both reduce to a set, so row order and duplicates don't matter.
        JSONArray rows = result instanceof JSONArray ? (JSONArray) result : ((JSONObject) result).getJSONArray("data");
        rows.forEach(it -> ids.add(((JSONObject) it).getString("id")));
        return ids;
    }

    @BeforeClass
    public static void setUp() {
        s = TestServer.login("admin");
        // Parents are created before their children because each child needs its parent's returned
        // id.
        a = fn(s, true, 0, "portal_a", null);
        b = fn(s, false, 0, "portal_b", a);
        c = fn(s, false, 0, "portal_c", a);
        d = fn(s, true, 0, "portal_d", null);
        m = fn(s, false, 0, "portal_m", null, "category", "mobile");
        // add and del also carry parent_code, the code of b, which is what operate is queried with
        // below.
        add = fn(s, false, 1, "add", b, "parent_code", "portal_b");
        del = fn(s, true, 1, "del", b, "parent_code", "portal_b");
        // the function c is limited for admin's user type 0
        TestServer.create("5068939c-d40e-11e7-8edb-bf205a8dd2de", "user_type", "0", "function", c);
    }

    @Test
    public void listGivesThePermittedMenuTree() {
        // With no conditions the result is only a and b: c is left out by the limit made in setUp,
        // and d and m are absent.
        assertEquals(Sets.newHashSet(a, b), ids(TestServer.call(s, "function/list", new CiComplexCriteria())));
        // the ancestors of the roles' operations join the tree whatever the caller's conditions
        assertEquals(Sets.newHashSet(a, b, m), ids(TestServer.call(s, "function/list", new CiComplexCriteria().andEq("category", "mobile"))));
    }

    @Test
    public void listByRoleCustomRoleAndAll() {
        // Selects functions linked to SUPER through ROLE_FN.
        CiComplexCriteria bySuper = new CiComplexCriteria().relationOneof(ROLE_FN, Lists.newArrayList(SUPER));
        // listByRole gives b, c and add with neither the ancestor a nor the limit on c applied.
        assertEquals(Sets.newHashSet(b, c, add), ids(TestServer.call(s, "function/listByRole", bySuper)));
        // listByCustomRole gives the same a and b as the plain list; with the mobile condition it
        // narrows to m alone, without ancestors.
        assertEquals(Sets.newHashSet(a, b), ids(TestServer.call(s, "function/listByCustomRole", bySuper)));
        assertEquals(Sets.newHashSet(m), ids(TestServer.call(s, "function/listByCustomRole", new CiComplexCriteria()
                .relationOneof(ROLE_FN, Lists.newArrayList(SUPER)).andEq("category", "mobile"))));
        // listAll includes both groups, both kinds and the limited c, but not m.
        assertEquals(Sets.newHashSet(a, b, c, d, add, del), ids(TestServer.call(s, "function/listAll", new CiComplexCriteria())));
    }

    @Test
    public void operateFlagsTheRolesOperations() {
        // operate maps each kind-1 entry under the given code to a flag: add true, del false.
        assertEquals(ImmutableMap.of("add", true, "del", false), TestServer.call(s, "function/operate", "portal_b").result(java.util.Map.class));
        // An unknown code gives an empty map, not an error.
        assertEquals(0, TestServer.call(s, "function/operate", "portal_none").result(java.util.Map.class).size());
    }

    @Test
    public void pageGetUpdateAndDelete() {
        // x and y are made here so this test can update and delete them without touching the
        // shared tree.
        String x = fn(s, false, 0, "portal_x", null);
        String y = fn(s, false, 0, "portal_y", null);
        ICiService ci = Mappers.getService(ICiService.class);
        // Creating a function also links it to SUPER: counting records of the given type with id
        // SUPER and a ROLE_FN link to x gives 1.
        assertEquals(1, ci.count("af31b929-529f-4d60-a473-9b70e3e54c09", new CiComplexCriteria().andEq("id", SUPER)
                .relationOneof(ROLE_FN, Lists.newArrayList(x))).intValue());
        PageCiComplexCriteria page = new PageCiComplexCriteria();
        // Page size 2 over four matching ids: totalRecord is 4 while data holds 2 rows.
        page.setPageSize(2);
        page.andIn("id", Lists.newArrayList(a, b, x, y));
        JSONObject result = TestServer.call(s, "function/page", page).json().getJSONObject("result");
        assertEquals(4, result.getIntValue("totalRecord"));
        assertEquals(2, result.getJSONArray("data").size());
        assertEquals(Sets.newHashSet(x, y), ids(TestServer.call(s, "function/getByIds", Lists.newArrayList(x, y))));

        assertEquals(x, TestServer.call(s, "function/update", ImmutableMap.of("id", x, "name", "X2")).result(String.class));
        assertEquals(2, TestServer.call(s, "function/batchUpdate", Lists.newArrayList(ImmutableMap.of("id", x, "index", 1),
                ImmutableMap.of("id", y, "index", 2))).result(Integer.class).intValue());
        // Reads back through ICiService instead of an endpoint, to check that the stored record
        // has the new name, the index from batchUpdate and an unchanged type.
        Ci changed = ci.getById(FN, x);
        assertEquals("X2", changed.getString("name"));
        assertEquals(1, changed.getInteger("index").intValue());
        assertEquals(FN, changed.getType());
        assertEquals(2, TestServer.call(s, "function/deleteByIds", Lists.newArrayList(x, y)).result(Integer.class).intValue());
        // After deletion getByIds returns an empty array rather than an error.
        assertEquals(0, TestServer.call(s, "function/getByIds", Lists.newArrayList(x, y)).json().getJSONArray("result").size());
    }

    @Test
    public void harmlessMistakesAreRefused() {
        // A create with only a type is refused, and the server's message text is compared exactly.
        assertEquals("分组字段不能为空", TestServer.call(s, "function/create", ImmutableMap.of("type", FN)).error());
        assertEquals("criteria is null error", TestServer.call(s, "function/page", (Object) null).error());
        assertEquals("ids is null error", TestServer.call(s, "function/getByIds", (Object) null).error());
        assertEquals("attributes is null error", TestServer.call(s, "function/update", (Object) null).error());
        assertEquals("rows is null error", TestServer.call(s, "function/batchUpdate", (Object) null).error());
        assertEquals("ids is null error", TestServer.call(s, "function/deleteByIds", (Object) null).error());
    }
}
