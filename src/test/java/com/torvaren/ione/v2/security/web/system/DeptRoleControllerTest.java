/*
 * Tests the deptRole endpoints that tie users to a department and role pair, observing the effect
 * through the associatedUserAmount that role/pageNew reports. The main test creates one
 * department, one role and three users. It links them through a single user, a list of ids and a
 * criteria, then removes links by relation id, by account and without a filter, checking the count
 * after each step. The error test pins the message for each missing or empty argument.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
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

public class DeptRoleControllerTest {
    /**
     * Type id sent with each deptRole record created or updated here.
     */
    private static final String DEPT_ROLE = "330d802e-9618-11e8-851e-afe553ce3265";

    /**
     * Pages role/pageNew with size 1, filtered to this role's id, and returns associatedUserAmount
     * from the first row; it fails if the role is not found.
     */
    private static int roleUsers(String s, String role) {
        return Rpc.page(s, "role/pageNew", Rpc.page(1, "id", Collections.singletonList(role)))
                .getJSONArray("data").getJSONObject(0).getIntValue("associatedUserAmount");
    }

    @Test
    public void departmentRolesLinkUsers() {
        String s = TestServer.login("admin");
        String d = id(s, "department/create", ci("name", "dept"));
        String r = id(s, "role/create", ci("name", "role"));
        String u1 = id(s, "user/create", ci("account", "dr1", "password", "Abc@12345"));
        String u2 = id(s, "user/create", ci("account", "dr2", "password", "Abc@12345"));
        String u3 = id(s, "user/create", ci("account", "dr3", "password", "Abc@12345"));
        List<String> users = Arrays.asList(u1, u2, u3);

        // batchCreate returns the new ids. The department values here are plain strings, not
        // created departments, and these records are not used for the links below.
        JSONArray made = list(s, "deptRole/batchCreate", Arrays.asList(ci("type", DEPT_ROLE, "department", "other", "role", r),
                ci("type", DEPT_ROLE, "department", "other2", "role", r)));
        assertEquals(2, made.size());
        assertEquals(2, ok(s, "deptRole/batchUpdate", Arrays.asList(ci("id", made.get(0), "type", DEPT_ROLE, "memo", "x"),
                ci("id", made.get(1), "type", DEPT_ROLE, "memo", "y"))));

        assertEquals(1, ok(s, "deptRole/createDepRoleUserRelation", u1, Collections.singletonList(ci("department", d, "role", r))));
        assertEquals(1, roleUsers(s, r));
        // With u1 linked, the unrelated users among the three are expected to be u2 and u3.
        assertEquals(2, Rpc.page(s, "deptRole/listUnrelatedUsers", d, r, Rpc.page(10, "id", users)).getIntValue("totalRecord"));
        // u1 is already linked, so only u2 counts; relateAll then adds just u3, and a repeat adds
        // none.
        assertEquals(1, ok(s, "deptRole/relateByUserIds", d, r, Arrays.asList(u1, u2)));
        assertEquals(1, ok(s, "deptRole/relateAll", d, r, new CiComplexCriteria().andIn("id", users)));
        assertEquals(0, ok(s, "deptRole/relateAll", d, r, new CiComplexCriteria().andIn("id", users)));
        assertEquals(3, roleUsers(s, r));

        PageCiComplexCriteria relations = Rpc.page(10, "id", users);
        // Without an association this endpoint is refused, as the error test shows; with it, each
        // row carries a nested a object whose id is used below to delete u1's link.
        relations.setAssociation("O:70eeb06a-9619-11e8-9c12-630109b78531:destination(a)");
        relations.addAttributes("id", "a.id");
        JSONArray rows = Rpc.page(s, "deptRole/listUserRelations", relations).getJSONArray("data");
        assertEquals(3, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals(u1, first.getString("id"));
        assertEquals(1, ok(s, "deptRole/deleteUserRelationByIds", r, Collections.singleton(u1),
                Collections.singletonList(first.getJSONObject("a").getString("id"))));
        assertEquals(2, roleUsers(s, r));
        // Deleting by account dr3 removes u3's link; a null second argument then removes the
        // remaining link, u2's.
        assertEquals(1, ok(s, "deptRole/deleteUserRelations", r, "dr3"));
        assertEquals(1, roleUsers(s, r));
        assertEquals(1, ok(s, "deptRole/deleteUserRelations", r, null));
        assertEquals(0, roleUsers(s, r));

        ok(s, "deptRole/createDepRoleUserRelation", u1, Collections.singletonList(ci("department", d, "role", r)));
        // An empty list returns 0 yet leaves u1 unlinked, so this call replaces a user's links
        // instead of adding to them.
        assertEquals(0, ok(s, "deptRole/createDepRoleUserRelation", u1, Collections.emptyList()));
        assertEquals(0, roleUsers(s, r));
    }

    @Test
    public void deptRoleArgumentErrors() {
        String s = TestServer.login("admin");
        PageCiComplexCriteria c = new PageCiComplexCriteria();
        // Messages are compared exactly, so the argument checks must keep this wording.
        assertEquals("{userId} can't be null !", error(s, "deptRole/createDepRoleUserRelation", null, Collections.emptyList()));
        assertEquals("{cis} can't be null !", error(s, "deptRole/createDepRoleUserRelation", "u", null));
        assertEquals("{cis} can't be empty !", error(s, "deptRole/batchCreate", Collections.emptyList()));
        assertEquals("{cis} can't be empty !", error(s, "deptRole/batchUpdate", Collections.emptyList()));
        assertEquals("{departmentId} can't be empty !", error(s, "deptRole/listUnrelatedUsers", "", "r", c));
        assertEquals("{roleId} can't be empty !", error(s, "deptRole/relateAll", "d", "", c));
        assertEquals("{criteria} can't be null !", error(s, "deptRole/listUnrelatedUsers", "d", "r", null));
        assertEquals("{userIds} can't be empty !", error(s, "deptRole/relateByUserIds", "d", "r", Collections.emptyList()));
        // A criteria with no association is refused with this message.
        assertEquals("请反向关联部门角色与用户的关系表，以返回关系数据！", error(s, "deptRole/listUserRelations", c));
        assertEquals("{roleId} can't be empty !", error(s, "deptRole/deleteUserRelationByIds", "", Collections.singleton("u"), Collections.singletonList("x")));
        assertEquals("{userIds} can't be empty !", error(s, "deptRole/deleteUserRelationByIds", "r", Collections.emptySet(), Collections.singletonList("x")));
        assertEquals("{relationIds} can't be empty !", error(s, "deptRole/deleteUserRelationByIds", "r", Collections.singleton("u"), Collections.emptyList()));
        assertEquals("{roleId} can't be empty !", error(s, "deptRole/deleteUserRelations", "", null));
    }
}
