package com.torvaren.ione.v2.security.web.permission;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.util.AclUtils;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.slf4j.MDC;

import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.SUPER;
import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.fn;
import static org.junit.Assert.assertEquals;

public class AclControllerTest {
    /**
     * The acl_type error message shows that only this value and USER are accepted as rule types.
     */
    private static final String ROLE = "af31b929-529f-4d60-a473-9b70e3e54c09";
    private static final String USER = TestServer.USER_TYPE;

    /**
     * The key argument chooses which field carries the value, normally acl_role or acl_user, so
     * the validation test can pass a wrong key such as "x" to trigger the missing-field errors.
     */
    private static JSONObject rule(String segment, String type, String key, String value) {
        JSONObject acl = new JSONObject();
        acl.put("segment", segment);
        acl.put("acl_type", type);
        acl.put(key, value);
        return acl;
    }

    /**
     * This returns the raw "result" field of the JSON reply, so counts come back as Integer and
     * switches as Boolean; that is what lets assertEquals compare them with the literals 1 and
     * true.
     */
    private static Object result(String session, String endpoint, Object... args) {
        return TestServer.call(session, endpoint, args).json().get("result");
    }

    @Test
    public void rulesAreKeptSwitchedAndApplied() {
        String s = TestServer.login("admin");
        String admin = TestServer.user("admin").getId();
        // acl/create answers the new rule's id, which later calls use to filter, update and
        // delete.
        String r1 = (String) result(s, "acl/create", rule("10.2.0.0/16", ROLE, "acl_role", SUPER));
        String u1 = (String) result(s, "acl/create", rule("10.3.0.0/16", USER, "acl_user", admin));
        List<String> ids = Lists.newArrayList(r1, u1);
        // Filtering on the two new ids keeps out rules that other tests have left behind.
        assertEquals(2, TestServer.call(s, "acl/list", new CiComplexCriteria().andIn("id", ids)).json().getJSONArray("result").size());
        PageCiComplexCriteria page = new PageCiComplexCriteria();
        // With page size 1 and two matching rules, totalRecord counts 2 but data holds only 1.
        page.setPageSize(1);
        page.andIn("id", ids);
        JSONObject onePage = (JSONObject) result(s, "acl/page", page);
        assertEquals(2, onePage.getIntValue("totalRecord"));
        assertEquals(1, onePage.getJSONArray("data").size());

        // the first config creates its item, the next updates it
        assertEquals(1, result(s, "acl/config", ImmutableMap.of("enable", true)));
        assertEquals(true, result(s, "acl/isEnable"));
        // The second config call updates the item the first one created, and both answer 1.
        assertEquals(1, result(s, "acl/config", ImmutableMap.of("enable", false)));
        assertEquals(false, result(s, "acl/isEnable"));
        // Only id and segment are sent; the call answers 1 and the reread segment shows the
        // change.
        assertEquals(1, result(s, "acl/update", ImmutableMap.of("id", r1, "segment", "10.1.0.0/16")));
        assertEquals("10.1.0.0/16", TestServer.call(s, "acl/list", new CiComplexCriteria().andEq("id", r1))
                .json().getJSONArray("result").getJSONObject(0).getString("segment"));
        // deleteById and deleteByIds each answer 1, and the list by both ids is then empty.
        assertEquals(1, result(s, "acl/deleteById", u1));
        assertEquals(1, result(s, "acl/deleteByIds", Lists.newArrayList(r1)));
        assertEquals(0, TestServer.call(s, "acl/list", new CiComplexCriteria().andIn("id", ids)).json().getJSONArray("result").size());
    }

    @Test
    public void rulesTakeEffectOnMenusAndAtLogin() {
        String s = TestServer.login("admin");
        String admin = TestServer.user("admin").getId();
        String f = fn(s, false, 0, "portal_f", null);
        String r1 = (String) result(s, "acl/create", rule("10.0.0.0/8", ROLE, "acl_role", SUPER));
        // This user rule covers the loopback address, so the AclUtils.check call at the end finds
        // admin allowed.
        result(s, "acl/create", rule("127.0.0.0/8", USER, "acl_user", admin));
        // off: the role rule does not apply
        assertEquals(true, result(s, "permissionFunction/checkMenu", f));
        result(s, "acl/config", ImmutableMap.of("enable", true));
        // on: SuperUser may be used from 10.0.0.0/8 only, the call comes from 127.0.0.1
        result(s, "permissionFunction/clearAllCachedAuthorizationInfo");
        assertEquals(false, result(s, "permissionFunction/checkMenu", f));
        result(s, "acl/update", ImmutableMap.of("id", r1, "segment", "127.0.0.1/32"));
        result(s, "permissionFunction/clearAllCachedAuthorizationInfo");
        assertEquals(true, result(s, "permissionFunction/checkMenu", f));

        // the user rule at login takes the IPv6 loopback as 127.0.0.1 (its refusal is in LoginTest)
        MDC.put("req.requestIP", "0:0:0:0:0:0:0:1");
        try {
            AclUtils.check(admin);
        } finally {
            // This runs even if the check throws, so the MDC address is removed and the switch is
            // turned back off for the tests that follow.
            MDC.remove("req.requestIP");
            result(s, "acl/config", ImmutableMap.of("enable", false));
        }
    }

    @Test
    public void harmlessMistakesAreRefused() {
        String s = TestServer.login("admin");
        String admin = TestServer.user("admin").getId();
        TestServer.call(s, "acl/create", rule("10.0.0.0/8", USER, "acl_user", admin));
        // An identical second rule, with the same segment, type and user, is refused as a
        // duplicate.
        assertEquals("规则已存在", TestServer.call(s, "acl/create", rule("10.0.0.0/8", USER, "acl_user", admin)).error());
        assertEquals("{acl} can't be null !", TestServer.call(s, "acl/create", (Object) null).error());
        // A /40 prefix is longer than an IPv4 address has bits, so the segment is refused as badly
        // formed.
        assertEquals("{acl.segment} 格式不正确！ val: 10.0.0.0/40",
                TestServer.call(s, "acl/create", rule("10.0.0.0/40", USER, "acl_user", admin)).error());
        // An empty acl_type is reported before the role or user field is checked.
        assertEquals("{acl.acl_type} can't be empty !", TestServer.call(s, "acl/create", rule("10.0.0.0/8", "", "x", "y")).error());
        assertEquals("{acl.acl_role} can't be null !", TestServer.call(s, "acl/create", rule("10.0.0.0/8", ROLE, "x", "y")).error());
        assertEquals("{acl.acl_user} can't be null !", TestServer.call(s, "acl/create", rule("10.0.0.0/8", USER, "x", "y")).error());
        // Any type other than ROLE or USER is refused, and the message names both allowed values.
        assertEquals("{acl.acl_type} must be '" + ROLE + "' or '" + USER + "' !",
                TestServer.call(s, "acl/create", rule("10.0.0.0/8", "z", "x", "y")).error());
        // acl/update needs an id; a segment on its own is refused.
        assertEquals("{acl.id} can't be null !", TestServer.call(s, "acl/update", ImmutableMap.of("segment", "10.0.0.0/8")).error());
        assertEquals("{ids} can't be empty !", TestServer.call(s, "acl/deleteByIds", Collections.emptyList()).error());
        assertEquals("{criteria} can't be null !", TestServer.call(s, "acl/list", (Object) null).error());
        assertEquals("{config} can't be empty !", TestServer.call(s, "acl/config", Collections.emptyMap()).error());
    }
}
