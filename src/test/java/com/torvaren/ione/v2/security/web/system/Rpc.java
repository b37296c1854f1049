/*
 * Shared helpers for the system controller tests: ok and its typed wrappers call an endpoint and
 * fail the test on any error reply, error returns the message of a call expected to fail, and ci
 * and page build request bodies.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;

import java.util.List;

import static org.junit.Assert.assertNull;

/** Small shared helpers of the system controller tests: calls that must succeed, and error messages. */
final class Rpc {
    /**
     * Same value as FunctionControllerTest.DOMAIN; tests compare a record's domain with it.
     */
    static final String DOMAIN = "d0ef761d-1391-4b9c-9b96-a1634deda104";

    private Rpc() {
    }

    /** The call's result; fails the test with the error message when the call failed. */
    static Object ok(String session, String endpoint, Object... args) {
        TestServer.Reply reply = TestServer.call(session, endpoint, args);
        // Passes only when error() is null; on failure the message shows the endpoint and the raw
        // reply text.
        assertNull(endpoint + ": " + reply.text(), reply.error());
        return reply.json().get("result");
    }

    /**
     * The casts in id, list and page throw ClassCastException when the result has another JSON
     * type.
     */
    static String id(String session, String endpoint, Object arg) {
        return (String) ok(session, endpoint, arg);
    }

    static JSONArray list(String session, String endpoint, Object... args) {
        return (JSONArray) ok(session, endpoint, args);
    }

    static JSONObject page(String session, String endpoint, Object... args) {
        return (JSONObject) ok(session, endpoint, args);
    }

    static String error(String session, String endpoint, Object... args) {
        return TestServer.call(session, endpoint, args).error();
    }

    /**
     * Reads pairs, key at i and value at i+1, e.g. ci("id", d1, "name", "east2") sets two fields.
     */
    static Ci ci(Object... pairs) {
        Ci ci = new Ci();
        for (int i = 0; i < pairs.length; i += 2) {
            ci.put((String) pairs[i], pairs[i + 1]);
        }
        return ci;
    }

    static PageCiComplexCriteria page(int size, String name, List<?> in) {
        PageCiComplexCriteria criteria = new PageCiComplexCriteria();
        criteria.setPageSize(size);
        // Always the first page, so size bounds the returned rows while totalRecord still counts
        // every match.
        criteria.setPageIndex(1);
        criteria.andIn(name, in);
        return criteria;
    }
}
