/*
 * Tests the user endpoints as admin: the lifecycle with password hashing, department preference
 * pages, role setting, the reset, change and first-login password flows, and the argument
 * messages. Stored values are read back through TestServer.user and compared with PasswordHelper
 * hashes of the plain text, so the checks don't rest on the endpoints' own replies. Id lists are
 * sorted before comparison, so row order doesn't matter. firstLoginRefused gives an anonymous
 * session that holds the state the first-login update needs.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.security.api.constant.UserConstant;
import com.torvaren.ione.v2.security.exception.FirstLoginException;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.security.web.util.FirstLoginUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.Rpc.ci;
import static com.torvaren.ione.v2.security.web.system.Rpc.error;
import static com.torvaren.ione.v2.security.web.system.Rpc.id;
import static com.torvaren.ione.v2.security.web.system.Rpc.list;
import static com.torvaren.ione.v2.security.web.system.Rpc.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class UserControllerTest {
    /**
     * Password given to each created user; restPassword and updatePassword below accept values of
     * the same shape.
     */
    private static final String PWD = "Abc@12345";

    private static String hash(String plain) {
        // Hashes the way the stored passwords are hashed, so a stored value can be compared with
        // hash(plain).
        return new PasswordHelper().encryptPassword(plain);
    }

    private static List<String> ids(JSONArray rows) {
        // Sorted so the result can be compared with sorted(...) whatever row order the server
        // uses.
        return rows.toJavaList(JSONObject.class).stream().map(it -> it.getString("id")).sorted().collect(Collectors.toList());
    }

    private static List<String> sorted(String... ids) {
        return Arrays.stream(ids).sorted().collect(Collectors.toList());
    }

    @Test
    public void userLifecycle() {
        String s = TestServer.login("admin");
        String u1 = id(s, "user/create", ci("account", "alice", "password", PWD, "finger", "fp-alice"));
        String u2 = id(s, "user/create", ci("account", "bob", "password", PWD));
        Ci alice = TestServer.user("alice");
        // The stored password is the hash, not the plain text; the new user gets Rpc.DOMAIN and
        // account_status 0 without asking for them.
        assertEquals(hash(PWD), alice.getString("password"));
        assertEquals(Rpc.DOMAIN, alice.getDomain());
        assertEquals(0, alice.get("account_status"));
        List<String> both = Arrays.asList(u1, u2);
        assertEquals(sorted(u1, u2), ids(list(s, "user/list", new CiComplexCriteria().andIn("id", both))));
        assertEquals(2, Rpc.page(s, "user/page", Rpc.page(1, "id", both)).getIntValue("totalRecord"));
        assertEquals("bob", ((JSONObject) ok(s, "user/getById", u2)).getString("account"));
        // getByIds takes a first argument before the ids; its value doesn't change the result
        // here.
        assertEquals(2, list(s, "user/getByIds", "ignored", both).size());
        // listNotPermisssion returns both users for the same criteria.
        assertEquals(2, list(s, "user/listNotPermisssion", new CiComplexCriteria().andIn("id", both)).size());
        assertEquals(true, ok(s, "user/isexist", new CiComplexCriteria().andEq("account", "bob")));
        assertEquals(false, ok(s, "user/isexist", new CiComplexCriteria().andEq("account", "nobody")));

        // update applies the name but not the password field, as the next two reads show.
        assertEquals(u1, id(s, "user/update", ci("id", u1, "name", "Alice", "password", "dropped")));
        assertEquals("Alice", TestServer.user("alice").getString("name"));
        assertEquals(hash(PWD), TestServer.user("alice").getString("password"));
        assertEquals(2, ok(s, "user/batchUpdate", Arrays.asList(ci("id", u1, "mobile", "1"), ci("id", u2, "mobile", "2"))));
        assertEquals("2", TestServer.user("bob").getString("mobile"));

        String dept = id(s, "department/create", ci("name", "d"));
        // only users are deleted
        assertEquals(1, ok(s, "user/deleteByIds", Arrays.asList(u1, dept)));
        assertFalse((Boolean) ok(s, "user/isexist", new CiComplexCriteria().andEq("account", "alice")));
        // a deleted user with the same finger is revived under its old id
        assertEquals(u1, id(s, "user/create", ci("account", "alice2", "password", PWD, "finger", "fp-alice")));
        // The new account reads back under u1's id.
        assertEquals(u1, TestServer.user("alice2").getId());
    }

    @Test
    public void userRolesAndPreferencePage() {
        String s = TestServer.login("admin");
        // sub is a child of top, and each user sits directly in one of them.
        String top = id(s, "department/create", ci("name", "top"));
        String sub = id(s, "department/create", ci("name", "sub", "parent", top));
        String u1 = id(s, "user/create", ci("account", "p1", "password", PWD, "department", top));
        String u2 = id(s, "user/create", ci("account", "p2", "password", PWD, "department", sub));
        PageCiComplexCriteria all = Rpc.page(10, "id", Arrays.asList(u1, u2));
        // By default the preference page for top shows only users directly in top.
        assertEquals(sorted(u1), ids(Rpc.page(s, "user/preferencePage", all, top).getJSONArray("data")));
        // display_user_range 1 widens the page to sub's users and 0 narrows it back; each set call
        // returns 1.
        assertEquals(1, ok(s, "preference/setByPreferenceType", "department", "{\"department_id\":\"" + top + "\",\"display_user_range\":\"1\"}"));
        assertEquals(sorted(u1, u2), ids(Rpc.page(s, "user/preferencePage", Rpc.page(10, "id", Arrays.asList(u1, u2)), top).getJSONArray("data")));
        assertEquals(1, ok(s, "preference/setByPreferenceType", "department", "{\"department_id\":\"" + top + "\",\"display_user_range\":\"0\"}"));
        assertEquals(sorted(u1), ids(Rpc.page(s, "user/preferencePage", Rpc.page(10, "id", Arrays.asList(u1, u2)), top).getJSONArray("data")));
        // An empty type is refused with the message "type", and empty content is refused as well.
        assertEquals("type", error(s, "preference/setByPreferenceType", "", "{}"));
        assertEquals("个性化设置内容不能为空", error(s, "preference/setByPreferenceType", "department", ""));

        String r1 = id(s, "role/create", ci("name", "r1"));
        String r2 = id(s, "role/create", ci("name", "r2"));
        // setRoles returns the number of roles linked, 2 here.
        assertEquals(2, ok(s, "user/setRoles", u1, Arrays.asList(r1, r2)));
        assertEquals(1, Rpc.page(s, "role/pageNew", Rpc.page(1, "id", Collections.singletonList(r1))).getJSONArray("data").getJSONObject(0).getIntValue("associatedUserAmount"));
        // A list with one empty id leaves u1 with no roles: the call returns 2, the count of the
        // earlier links, and 0 when repeated.
        assertEquals(2, ok(s, "user/setRoles", u1, Collections.singletonList("")));
        assertEquals(0, ok(s, "user/setRoles", u1, Collections.singletonList("")));
        assertEquals("{userId} can't be null !", error(s, "user/setRoles", null, Collections.singletonList(r1)));
        assertEquals("{roleIds} can't be empty !", error(s, "user/setRoles", u1, Collections.emptyList()));
    }

    @Test
    public void passwords() {
        String s = TestServer.login("admin");
        String id = id(s, "user/create", ci("account", "carol", "password", PWD));
        // getPasswordRule needs no session.
        JSONObject rule = (JSONObject) ok(null, "user/getPasswordRule");
        assertEquals(UserConstant.PASSWORD_PATTERN, rule.getString("pattern"));

        // restPassword checks the new password against the rule and stores its hash.
        assertEquals(UserConstant.PASSWORD_MESSAGE, error(s, "user/restPassword", ci("id", id, "account", "carol", "password", "short")));
        assertEquals(id, id(s, "user/restPassword", ci("id", id, "account", "carol", "password", "Reset1234")));
        assertEquals(hash("Reset1234"), TestServer.user("carol").getString("password"));

        // updatePassword takes the id, the old password and the new password.
        assertEquals("旧密码错误", error(s, "user/updatePassword", id, "wrong", "Next12345"));
        assertEquals(UserConstant.PASSWORD_MESSAGE, error(s, "user/updatePassword", id, "Reset1234", "nodigits"));
        assertEquals(id, ok(s, "user/updatePassword", id, "Reset1234", "Next12345"));
        assertEquals(hash("Next12345"), TestServer.user("carol").getString("password"));

        // updateLoginStatus takes the id, the flag, the old password and the new password, and
        // sets is_first_time_login from the flag.
        assertEquals("旧密码错误", error(s, "user/updateLoginStatus", id, true, "wrong", "First1234"));
        assertEquals(id, ok(s, "user/updateLoginStatus", id, true, "Next12345", "First1234"));
        Ci carol = TestServer.user("carol");
        assertEquals(Boolean.TRUE, carol.getBoolean("is_first_time_login"));

        // a refused first login leaves the encrypted password in the session under the user name
        String anonymous = firstLoginRefused(carol, "carol", hash("First1234"));
        assertEquals("旧密码错误", error(anonymous, "user/firstLoginUpdate", "carol", "wrong", "Final1234"));
        // A new refused login is made before the next attempt.
        anonymous = firstLoginRefused(carol, "carol", hash("First1234"));
        assertEquals(id, ok(anonymous, "user/firstLoginUpdate", "carol", "First1234", "Final1234"));
        assertEquals(hash("Final1234"), TestServer.user("carol").getString("password"));
        assertEquals(Boolean.FALSE, TestServer.user("carol").getBoolean("is_first_time_login"));
        // Once the first login is done, the same session can't repeat it.
        assertEquals("无效的操作请求！", error(anonymous, "user/firstLoginUpdate", "carol", "First1234", "Final1234"));
        // With no session, an empty user name is refused first.
        assertEquals("{username} can not be empty !", error(null, "user/firstLoginUpdate", "", "a", "b"));
    }

    private static String firstLoginRefused(Ci user, String username, String encPwd) {
        // Builds an anonymous Shiro subject on the application's securityManager and runs the
        // check inside it, so the check writes into that subject's session.
        SecurityManager securityManager = TestServer.spring().getBean("securityManager", SecurityManager.class);
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        try {
            subject.execute(() -> FirstLoginUtils.check(user, username, encPwd));
            // Reached only when check returns without throwing.
            throw new AssertionError("first login not refused");
        } catch (FirstLoginException expected) {
            // The session id is used as the session string for later calls.
            return subject.getSession().getId().toString();
        }
    }

    @Test
    public void userArgumentErrors() {
        String s = TestServer.login("admin");
        id(s, "user/create", ci("account", "dave", "password", PWD));
        // A second create with the same account is refused.
        assertEquals("用户账号已存在，请修改！", error(s, "user/create", ci("account", "dave", "password", PWD)));
        // Logged in as dave, the same kind of create is refused with the domain message.
        assertEquals("domain is null error", error(TestServer.login("dave"), "user/create", ci("account", "x", "password", PWD)));
        for (String endpoint : Arrays.asList("user/list", "user/page", "user/preferencePage", "user/listNotPermisssion")) {
            // endsWith is case-sensitive: user/preferencePage gets two nulls, while user/page gets
            // one.
            assertEquals("{criteria} can't be null !", error(s, endpoint, endpoint.endsWith("Page") ? new Object[]{null, null} : new Object[]{null}));
        }
        for (String endpoint : Arrays.asList("user/create", "user/update", "user/restPassword")) {
            assertEquals("{user} can't be null !", error(s, endpoint, (Object) null));
        }
        assertEquals("{ids} can't be null !", error(s, "user/getById", (Object) null));
        // getByIds is given a first argument, so the null ids are what the reply names.
        assertEquals("{ids} can't be null !", error(s, "user/getByIds", "t", null));
        assertEquals("{ids} can't be null !", error(s, "user/isexist", (Object) null));
        assertEquals("{ids} can't be null !", error(s, "user/deleteByIds", (Object) null));
        assertEquals("{users} can't be null !", error(s, "user/batchUpdate", (Object) null));
        assertEquals("{oldPwd} can't be null !", error(s, "user/updatePassword", "id", null, "x"));
        assertEquals("{id} can not be null", error(s, "user/updateLoginStatus", null, true, "a", "b"));
    }
}
