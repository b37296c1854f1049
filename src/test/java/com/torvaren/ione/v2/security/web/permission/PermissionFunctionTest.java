/*
 * Exercises the permissionFunction and functionRest endpoints through TestServer, using one admin
 * session shared by the tests. setUp logs in once and calls fn three times, keeping the first two
 * results in b and d; the tests send those values, or URLs, to the check endpoints and compare the
 * Boolean results. The fields are static and filled once in @BeforeClass, so later tests see
 * whatever earlier tests added, such as the entry made in the cache test.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.security.web.TestServer;

import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.FunctionControllerTest.fn;
import static org.junit.Assert.assertEquals;

public class PermissionFunctionTest {
    /**
     * Set once in setUp: s holds the admin session, while b and d hold what fn returned; they
     * serve as menu arguments and as map key prefixes below.
     */
    private static String s, b, d;

    @BeforeClass
    public static void setUp() {
        s = TestServer.login("admin");
        b = fn(s, false, 0, "portal_b", null, "url", "v2_b_list");
        d = fn(s, true, 0, "portal_d", null, "url", "v2_d_list");
        fn(s, false, 1, "add", b, "parent_code", "portal_b");
    }

    /**
     * Reads one endpoint's result as a Boolean; the session may be null, as checkMenuAsksShiro
     * passes to test an anonymous caller.
     */
    private static Boolean call(String session, String endpoint, Object arg) {
        return TestServer.call(session, endpoint, arg).result(Boolean.class);
    }

    @Test
    public void checkMenuAsksShiro() {
        assertEquals(true, call(s, "permissionFunction/checkMenu", b));
        assertEquals(false, call(s, "permissionFunction/checkMenu", d));
        // Without a session, the same menu that admin passes with s is expected to be refused.
        assertEquals(false, call(null, "permissionFunction/checkMenu", b));
    }

    @Test
    public void checkEndPointMapsTheEndpointToItsMenu() {
        assertEquals(true, call(s, "permissionFunction/checkEndPoint", "v2/b.list"));
        assertEquals(false, call(s, "permissionFunction/checkEndPoint", "v2/d.list"));
        // An endpoint not named in setUp is expected to be allowed, not refused.
        assertEquals(true, call(s, "permissionFunction/checkEndPoint", "v2/none.list"));
    }

    @Test
    public void clearAllCachedAuthorizationInfoShowsNewGrants() {
        // This check makes authorization info be read before x exists.
        assertEquals(true, call(s, "permissionFunction/checkMenu", b));
        String x = fn(s, false, 0, "portal_x", null);
        // x was added after that read, so it is expected to be missing until the cache is cleared
        // on the next line.
        assertEquals(false, call(s, "permissionFunction/checkMenu", x));
        assertEquals(true, TestServer.call(s, "permissionFunction/clearAllCachedAuthorizationInfo").result(Boolean.class));
        assertEquals(true, call(s, "permissionFunction/checkMenu", x));
    }

    @Test
    public void checkFunctionRestChecksEachKey() {
        HashMap<String, List<String>> rests = new HashMap<>();
        rests.put(b + "_add", Lists.newArrayList("user/create"));
        rests.put(d + "_add", Lists.newArrayList("user/update"));
        // Each key is judged separately: the b-based key is expected true and the d-based key
        // false, matching checkMenu for b and d.
        assertEquals(ImmutableMap.of(b + "_add", true, d + "_add", false),
                TestServer.call(s, "functionRest/checkFunctionRest", rests).result(java.util.Map.class));
    }
}
