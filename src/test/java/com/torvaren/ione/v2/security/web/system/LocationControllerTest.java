/*
 * Runs the location endpoints through one cycle of create, read, page, update and delete as admin,
 * using the Rpc helpers so any error reply fails the test at once.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.Rpc.ci;
import static com.torvaren.ione.v2.security.web.system.Rpc.id;
import static com.torvaren.ione.v2.security.web.system.Rpc.list;
import static com.torvaren.ione.v2.security.web.system.Rpc.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LocationControllerTest {

    @Test
    public void locationLifecycle() {
        String s = TestServer.login("admin");
        // Minutes since the epoch, read before create so the server-set no field can be compared
        // with it.
        long minutes = System.currentTimeMillis() / 60000L;
        // An id field is sent along with the name; the test then works only with the id the server
        // returns.
        String a = id(s, "location/create", ci("name", "room A", "id", "ignored"));
        String b = id(s, "location/create", ci("name", "room B"));
        List<String> ids = Arrays.asList(a, b);
        JSONObject first = (JSONObject) ok(s, "location/getById", a);
        assertEquals("room A", first.getString("name"));
        // The delta of 1 lets the minute roll over between the read above and the create, e.g.
        // 28000000 accepts 27999999 to 28000001.
        assertEquals(minutes, first.getLongValue("no"), 1);
        assertEquals(2, list(s, "location/getByIds", ids).size());
        assertEquals(2, list(s, "location/list", new CiComplexCriteria().andIn("id", ids)).size());
        // Page size 1 still reports both matches in totalRecord.
        assertEquals(2, Rpc.page(s, "location/page", Rpc.page(1, "id", ids)).getIntValue("totalRecord"));

        assertEquals(a, id(s, "location/update", ci("id", a, "name", "room A2")));
        assertEquals(2, ok(s, "location/batchUpdate", Arrays.asList(ci("id", a, "floor", "1"), ci("id", b, "floor", "2"))));
        JSONObject updated = (JSONObject) ok(s, "location/getById", a);
        assertEquals("room A2", updated.getString("name"));
        assertEquals("1", updated.getString("floor"));

        assertEquals(1, ok(s, "location/deleteById", a));
        // getById on a deleted id returns a null result rather than an error.
        assertNull(ok(s, "location/getById", a));
        assertEquals(1, ok(s, "location/deleteByIds", Collections.singletonList(b)));
        assertEquals(0, list(s, "location/getByIds", ids).size());
    }
}
