/*
 * Exercises the domain endpoints through TestServer as admin: a full cycle of create, list, page,
 * update, relink and delete, then the message each endpoint returns for a null argument. Calls go
 * through the Rpc helpers, which fail the test on any error reply. Later steps depend on the ids
 * and links made by earlier ones, so the order of statements matters.
 */
package com.torvaren.ione.v2.security.web.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static com.torvaren.ione.v2.security.web.system.Rpc.ci;
import static com.torvaren.ione.v2.security.web.system.Rpc.error;
import static com.torvaren.ione.v2.security.web.system.Rpc.id;
import static com.torvaren.ione.v2.security.web.system.Rpc.list;
import static com.torvaren.ione.v2.security.web.system.Rpc.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DomainControllerTest {

    @Test
    public void domainLifecycleScopedToTheUsersDomains() {
        String s = TestServer.login("admin");
        String d1 = id(s, "domain/create", ci("name", "east"));
        String d2 = id(s, "domain/create", ci("name", "west"));
        // Rpc.DOMAIN is the domain that exists before the test, so the id filter can match three
        // rows.
        List<String> ids = Arrays.asList(d1, d2, Rpc.DOMAIN);
        // admin is linked to each new domain, so all three are visible
        assertEquals(3, list(s, "domain/list", new CiComplexCriteria().andIn("id", ids)).size());
        // Page size 2 with three matching ids: totalRecord still counts all 3, not only the rows
        // on the first page.
        assertEquals(3, Rpc.page(s, "domain/page", Rpc.page(2, "id", ids)).getIntValue("totalRecord"));
        assertEquals(2, list(s, "domain/getByIds", Arrays.asList(d1, d2)).size());

        assertEquals(d1, id(s, "domain/update", ci("id", d1, "name", "east2")));
        // batchUpdate returns how many rows it changed, 2 for the two maps given.
        assertEquals(2, ok(s, "domain/batchUpdate", Arrays.asList(ci("id", d1, "memo", "m1"), ci("id", d2, "memo", "m2"))));
        JSONArray both = list(s, "domain/list", new CiComplexCriteria().andIn("id", Arrays.asList(d1, d2)));
        // Searching the serialized text lets one assertion cover both the name set by update and
        // the memo set by batchUpdate.
        assertTrue(both.toString().contains("east2") && both.toString().contains("m2"));

        String u1 = id(s, "user/create", ci("account", "dom1", "password", "Abc@12345", "domain", d2));
        String u2 = id(s, "user/create", ci("account", "dom2", "password", "Abc@12345", "domain", d2));
        // Arguments are the user ids first and the domain second; the result counts the links
        // written, 2 here.
        assertEquals(2, ok(s, "domain/relationUserDomain", Arrays.asList(u1, u2), d1));
        // replaces every user link of d1, admin's too: d1 leaves admin's view
        assertEquals(1, ok(s, "domain/relationUserDomain", Collections.singletonList(u1), d1));
        // The rows are mapped to ids so the assertion also proves that no extra domain comes back.
        assertEquals(Collections.singletonList(d2), list(s, "domain/list", new CiComplexCriteria().andIn("id", Arrays.asList(d1, d2)))
                .stream().map(it -> ((JSONObject) it).getString("id")).collect(Collectors.toList()));

        assertEquals(1, ok(s, "domain/deleteByIds", Collections.singletonList(d2)));
        // d1 is already out of admin's view and d2 is deleted, so the filtered list is empty.
        assertEquals(0, list(s, "domain/list", new CiComplexCriteria().andIn("id", Arrays.asList(d1, d2))).size());
    }

    @Test
    public void domainArgumentErrors() {
        String s = TestServer.login("admin");
        // The cast sends one null argument; without it a bare null would be taken as a null
        // varargs array.
        assertEquals("criteria is null error", error(s, "domain/list", (Object) null));
        assertEquals("criteria is null error", error(s, "domain/page", (Object) null));
        assertEquals("ids is null error", error(s, "domain/getByIds", (Object) null));
        assertEquals("attributes is null error", error(s, "domain/create", (Object) null));
        assertEquals("attributes is null error", error(s, "domain/update", (Object) null));
        assertEquals("rows is null error", error(s, "domain/batchUpdate", (Object) null));
        assertEquals("ids is null error", error(s, "domain/deleteByIds", (Object) null));
        assertEquals("source is null error", error(s, "domain/relationUserDomain", null, Rpc.DOMAIN));
        // An empty list passes the user check, so the reply names the null domain instead.
        assertEquals("destinations is null error", error(s, "domain/relationUserDomain", Collections.emptyList(), null));
    }
}
