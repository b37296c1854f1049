/*
 * Tests the department endpoints and the built-in role cache through the Rpc helpers, each test
 * logging in as admin itself. The lifecycle test builds a chain A, B, C, where each department
 * names the previous one as parent. It then lists, pages, renames, asks for ancestors and deletes,
 * checking counts after each step. The error test pins the exact message for each bad argument.
 * The last test checks that BuiltinRoleCache returns just the role created with is_built_in true.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.permission.cache.BuiltinRoleCache;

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
import static org.junit.Assert.assertTrue;

public class DepartmentControllerTest {

    @Test
    public void departmentLifecycleAndAncestors() {
        String s = TestServer.login("admin");
        // The request carries an id of its own; the test keeps and uses the id that create
        // returns.
        String a = id(s, "department/create", ci("name", "A", "id", "ignored"));
        String b = id(s, "department/create", ci("name", "B", "parent", a));
        String c = id(s, "department/create", ci("name", "C", "parent", b));
        List<String> all = Arrays.asList(a, b, c);
        JSONArray listed = list(s, "department/list", new CiComplexCriteria().andIn("id", all));
        assertEquals(3, listed.size());
        // The domain is not sent, yet each department is expected to come back in Rpc.DOMAIN.
        assertEquals(Rpc.DOMAIN, listed.getJSONObject(0).getString("domain"));
        JSONObject page = Rpc.page(s, "department/page", Rpc.page(2, "id", all));
        assertEquals(3, page.getIntValue("totalRecord"));
        assertEquals(2, page.getJSONArray("data").size());
        assertEquals(2, list(s, "department/getByIds", Arrays.asList(a, b)).size());

        assertEquals(b, id(s, "department/update", ci("id", b, "name", "B2")));
        // The entry without an id is skipped, so the count is 1; a batch of only id-less entries
        // returns 0 instead of failing.
        assertEquals(1, ok(s, "department/batchUpdate", Arrays.asList(ci("id", a, "name", "A2"), ci("name", "x"))));
        assertEquals(0, ok(s, "department/batchUpdate", Collections.singletonList(ci("name", "x"))));
        JSONArray renamed = list(s, "department/getByIds", Arrays.asList(a, b));
        assertTrue(renamed.toString().contains("\"A2\"") && renamed.toString().contains("\"B2\""));

        // C's ancestors are expected to be exactly A and B; A, at the top, has none.
        JSONArray parents = list(s, "department/parents", c);
        assertEquals(2, parents.size());
        assertTrue(parents.toString().contains(a) && parents.toString().contains(b));
        assertEquals(0, list(s, "department/parents", a).size());

        String role = id(s, "role/create", ci("name", "not a department"));
        // The role id in the list is not removed: only C counts, and the role can still be fetched
        // afterwards.
        assertEquals(1, ok(s, "department/deleteByIds", Arrays.asList(c, role)));
        assertEquals(1, list(s, "role/getByIds", Collections.singletonList(role)).size());
        assertEquals(2, list(s, "department/list", new CiComplexCriteria().andIn("id", all)).size());
    }

    @Test
    public void departmentArgumentErrors() {
        String s = TestServer.login("admin");
        assertEquals("复杂查询条件不能为空", error(s, "department/list", (Object) null));
        assertEquals("分页复杂查询条件不能为空", error(s, "department/page", (Object) null));
        assertEquals("id列表不能为空 !", error(s, "department/getByIds", Collections.emptyList()));
        assertEquals("不能创建空部门！", error(s, "department/create", (Object) null));
        assertEquals("不能更新空部门 !", error(s, "department/update", (Object) null));
        assertEquals("部门id不能为空", error(s, "department/update", ci("name", "x")));
        assertEquals("部门列表不能为空 !", error(s, "department/batchUpdate", Collections.emptyList()));
        assertEquals("id列表不能为空 !", error(s, "department/deleteByIds", Collections.emptyList()));
        // parents checks its argument is a UUID before any lookup.
        assertEquals("请传入正确的uuid: not-a-uuid", error(s, "department/parents", "not-a-uuid"));
    }

    @Test
    public void builtinRolesComeFromTheRoleView() {
        String s = TestServer.login("admin");
        String builtIn = id(s, "role/create", ci("name", "builtin", "is_built_in", true));
        id(s, "role/create", ci("name", "plain"));
        // Emptying the cache first makes the lookup read the roles created above rather than an
        // earlier cached result.
        BuiltinRoleCache.cache().invalidateAll();
        assertEquals(Collections.singleton(builtIn), BuiltinRoleCache.getBuiltinRole(BuiltinRoleCache.BUILTIN_ROLE).keySet());
    }
}
