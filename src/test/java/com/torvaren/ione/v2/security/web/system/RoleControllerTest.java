/*
 * Tests the role endpoints as admin: creating, listing and paging roles, replacing role-user and
 * role-function links, the key-based relation calls, the counts that pageNew builds from those
 * links, and the null-argument messages. Each step builds on the ones before it. The counts
 * asserted from pageNew depend on every relation call made earlier in the method.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.Rpc.ci;
import static com.torvaren.ione.v2.security.web.system.Rpc.error;
import static com.torvaren.ione.v2.security.web.system.Rpc.id;
import static com.torvaren.ione.v2.security.web.system.Rpc.list;
import static com.torvaren.ione.v2.security.web.system.Rpc.ok;
import static org.junit.Assert.assertEquals;

public class RoleControllerTest {
    /**
     * Relation id passed to createByKeys and deleteByKeys.
     */
    private static final String ROLE_USER = "62278b70-4b7d-4d30-88c1-ff818bea6919";

    @Test
    public void roleLifecycleAndRelations() {
        String s = TestServer.login("admin");
        String r1 = id(s, "role/create", ci("name", "ops"));
        String r2 = id(s, "role/create", ci("name", "dev"));
        List<String> ids = Arrays.asList(r1, r2);
        JSONArray roles = list(s, "role/list", new CiComplexCriteria().andIn("id", ids));
        assertEquals(2, roles.size());
        // create fills in Rpc.DOMAIN and status A when the request gives neither.
        assertEquals(Rpc.DOMAIN, roles.getJSONObject(0).getString("domain"));
        assertEquals("A", roles.getJSONObject(0).getString("status"));
        assertEquals(2, Rpc.page(s, "role/page", Rpc.page(1, "id", ids)).getIntValue("totalRecord"));
        assertEquals(2, list(s, "role/getByIds", ids).size());
        assertEquals(r1, id(s, "role/update", ci("id", r1, "name", "ops2")));
        assertEquals(2, ok(s, "role/batchUpdate", Arrays.asList(ci("id", r1, "memo", "m1"), ci("id", r2, "memo", "m2"))));

        String u1 = id(s, "user/create", ci("account", "role1", "password", "Abc@12345"));
        String u2 = id(s, "user/create", ci("account", "role2", "password", "Abc@12345"));
        // relationRoleUser replaces r1's users and returns the links written: 2 here, then 1 when
        // only u2 is left linked.
        assertEquals(2, ok(s, "role/relationRoleUser", r1, Arrays.asList(u1, u2)));
        assertEquals(1, ok(s, "role/relationRoleUser", r1, Collections.singletonList(u2)));

        // Functions are made through TestServer.create rather than the function endpoint.
        String f1 = TestServer.create(FunctionControllerTest.FN, "name", "f1");
        String f2 = TestServer.create(FunctionControllerTest.FN, "name", "f2");
        String m1 = TestServer.create(FunctionControllerTest.FN, "name", "m1", "category", "mobile");
        // The null entry isn't counted: three ids give 2 links.
        assertEquals(2, ok(s, "role/relationRoleFunction", r2, Arrays.asList(f1, null, f2), ""));
        // Mobile grants are replaced on their own, so f1 and f2 stay linked beside m1.
        assertEquals(1, ok(s, "role/relationRoleFunction", r2, Collections.singletonList(m1), "mobile"));
        String d1 = TestServer.create(FunctionControllerTest.FN, "name", "d1", "category", "desktop");
        // replaces only the desktop grants: m1 stays
        assertEquals(1, ok(s, "role/relationRoleFunction", r2, Collections.singletonList(d1), "desktop"));
        // replaces only the grants without a category
        assertEquals(1, ok(s, "role/relationRoleFunction", r2, Collections.singletonList(f1), null));
        // createByKeys links r2 to u1 through ROLE_USER and returns 1.
        assertEquals(1, ok(s, "role/createByKeys", ROLE_USER, Collections.singletonList(r2), Arrays.asList(u1)));

        JSONObject page = Rpc.page(s, "role/pageNew", Rpc.page(10, "id", ids));
        assertEquals(2, page.getIntValue("totalRecord"));
        // The test expects r1 in the first row and r2 in the second.
        JSONObject ops = page.getJSONArray("data").getJSONObject(0);
        JSONObject dev = page.getJSONArray("data").getJSONObject(1);
        assertEquals(r1, ops.getString("id"));
        assertEquals("m1", ops.getString("memo"));
        // ops counts only u2, the one user left by the second relationRoleUser call; dev counts u1
        // from createByKeys.
        assertEquals(1, ops.getIntValue("associatedUserAmount"));
        assertEquals(1, dev.getIntValue("associatedUserAmount"));
        // 3 is f1, m1 and d1: the null-category call put f1 in place of f1 and f2, and the mobile
        // and desktop grants were kept.
        assertEquals(3, dev.getIntValue("funPermissionAmount"));

        // deleteByKeys removes the one link, and deleting r2 leaves r1 alone of the two ids.
        assertEquals(1, ok(s, "role/deleteByKeys", ROLE_USER, Collections.singletonList(r2), Arrays.asList(u1)));
        assertEquals(1, ok(s, "role/deleteByIds", Collections.singletonList(r2)));
        assertEquals(1, list(s, "role/getByIds", ids).size());
    }

    @Test
    public void roleArgumentErrors() {
        String s = TestServer.login("admin");
        for (String endpoint : Arrays.asList("role/list", "role/page")) {
            assertEquals("criteria is null error", error(s, endpoint, (Object) null));
        }
        for (String endpoint : Arrays.asList("role/create", "role/update")) {
            assertEquals("attributes is null error", error(s, endpoint, (Object) null));
        }
        assertEquals("ids is null error", error(s, "role/getByIds", (Object) null));
        assertEquals("ids is null error", error(s, "role/deleteByIds", (Object) null));
        assertEquals("rows is null error", error(s, "role/batchUpdate", (Object) null));
        assertEquals("source is null error", error(s, "role/relationRoleUser", null, Collections.emptyList()));
        assertEquals("destinations is null error", error(s, "role/relationRoleUser", "r", null));
        assertEquals("source is null error", error(s, "role/relationRoleFunction", null, Collections.emptyList(), null));
        assertEquals("destinations is null error", error(s, "role/relationRoleFunction", "r", null, null));
        for (String endpoint : Arrays.asList("role/createByKeys", "role/deleteByKeys")) {
            // Each argument is null in turn while the others are given, so each message names that
            // argument.
            assertEquals("{relationType} can't be null !", error(s, endpoint, null, Collections.emptyList(), Collections.emptyList()));
            assertEquals("{sources} can't be null !", error(s, endpoint, ROLE_USER, null, Collections.emptyList()));
            assertEquals("{destinations} can't be null !", error(s, endpoint, ROLE_USER, Collections.emptyList(), null));
        }
        // a user in no domain must name the role's domain
        id(s, "user/create", ci("account", "nodomain", "password", "Abc@12345"));
        // A fresh login as the new user is needed, since admin's own create calls get a domain
        // filled in.
        assertEquals("domain is null error", error(TestServer.login("nodomain"), "role/create", ci("name", "x")));
    }
}
