/*
 * Drives third-party login over HTTP against a local SSO server started with ThirdAppServer.
 * Before the tests, an app CI named sso points at that server's port, and a check CI tells the
 * program to GET /check with the token filled in. Each test posts user fields to the server's
 * /token to get a token and hands it to thirdAuthen/exchange. The program checks the token with
 * the server and logs in the user the openid maps to, creating the user for some sources. USER_MAP
 * CIs link a user id to an app, parameter name and value, and thirdAuthen/modify binds and unbinds
 * them.
 */
package com.torvaren.ione.v2.security.web.third;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.TestServer.Reply;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.sso.ThirdAppServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ThirdAuthenTest {
    private static final String USER_MAP = "38f8d713-b628-42f4-a509-e7806f805ab3";
    private static ThirdAppServer sso;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the system pick a free port; sso.port() gives the chosen one, used both in
        // the app CI and by token.
        sso = new ThirdAppServer(0);
        TestServer.start();
        // the protocol is read as the lookup's display name and put right before the ip
        String appId = TestServer.create("883392f9-7e34-40b0-ae94-4a46851f24c4", "app", "sso", "protocol_type", "http://",
                "ip", "127.0.0.1", "port", String.valueOf(sso.port()));
        // The ${token} placeholder in the check URL is replaced by the token being exchanged.
        TestServer.create("3c939cb9-d607-4f47-be69-32fa13cb1bca", "app_id", appId, "method", "GET", "rest", "/check?token=${token}");
        TestServer.create("a93aae82-a21d-494c-91fe-e7e25de20122", "name", "dept1");
    }

    @AfterClass
    public static void tearDown() {
        sso.stop();
    }

    @Test
    public void exchangeLogsTheMappedUserIn() {
        // The reply carries the logged-in session, as the next call shows.
        Reply reply = TestServer.call(null, "thirdAuthen/exchange", "sso", token(ImmutableMap.of("openid", "admin")));
        assertEquals("admin", account(reply));
        assertEquals("admin", account(TestServer.call(reply.session, "login/isAuthenticated")));
        // the openid mapping was stored, and a second exchange goes through it
        assertEquals(1, mappings("admin").size());
        assertEquals("admin", account(TestServer.call(null, "thirdAuthen/exchange", "sso",
                token(ImmutableMap.of("openid", "admin")))));

        // The codes differ by cause: -1 for an empty token, 404 for an unknown app name, 401 for a
        // token the server did not issue or an openid with no mapping.
        assertError(-1, "This app or token is empty.", TestServer.call(null, "thirdAuthen/exchange", "sso", ""));
        assertError(404, "This app is not support.", TestServer.call(null, "thirdAuthen/exchange", "nosuch", "t"));
        assertError(401, "This token is illegal.", TestServer.call(null, "thirdAuthen/exchange", "sso", "forged"));
        assertError(401, "Can't get user mapping by your params.",
                TestServer.call(null, "thirdAuthen/exchange", "sso", token(ImmutableMap.of("openid", "stranger"))));
    }

    @Test
    public void exchangeCreatesAWeishaoUserWithLabelRoles() {
        Map<String, Object> user = ImmutableMap.of("openid", "w1", "source", "weishao", "name", "W One", "sex", "1",
                "labels", JSON.parseArray("[{\"label_name\":\"math\"}]"));
        // With source weishao, an unmapped openid creates a user from the posted fields, its
        // display name taken from name.
        Reply reply = TestServer.call(null, "thirdAuthen/exchange", "sso", token(user));
        assertEquals("w1", account(reply));
        Ci w1 = reply.result(Ci.class);
        assertEquals("W One", w1.getDisplayName());
        // Each label becomes a role named after it with -W appended, e.g. label math gives role
        // math-W.
        Ci role = Mappers.getService(ICiService.class).getOne("af31b929-529f-4d60-a473-9b70e3e54c09",
                new CiComplexCriteria().andEq("display_name", "math-W"));
        // Relations of this type run from the role as source to the user as destination.
        Relation link = new Relation();
        link.setType("62278b70-4b7d-4d30-88c1-ff818bea6919");
        link.setDestination(w1.getId());
        assertEquals(role.getId(), Mappers.getService(IRelationService.class).queryList(link).get(0).getSource());

        // an identity that names no role gives no role relation
        Map<String, Object> w2 = ImmutableMap.of("openid", "w2", "source", "weishao", "identity", "parent", "labels", "[]");
        assertEquals("w2", account(TestServer.call(null, "thirdAuthen/exchange", "sso", token(w2))));
        link.setDestination(TestServer.user("w2").getId());
        assertTrue(Mappers.getService(IRelationService.class).queryList(link).isEmpty());

        // loginWithThirdUser: a logged-in session becomes the mapped user
        String session = TestServer.login("admin");
        // Switches the admin session to the user mapped from openid w1 of app sso.
        reply = TestServer.call(session, "thirdAuthen/loginWithThirdUser", ImmutableMap.of("app", "sso", "openid", "w1"));
        assertEquals("w1", account(reply));
        // the old session ended with the logout; the new one is the mapped user's
        assertEquals("w1", account(TestServer.call(reply.session, "login/isAuthenticated")));
    }

    @Test
    public void modifyBindsAndUnbinds() {
        String session = TestServer.login("admin");
        // create answers the new mapping CI's id, which admin's first mapping must carry.
        String id = TestServer.call(session, "thirdAuthen/modify", vo("create", "sso", "openid", "a-1")).result(String.class);
        assertEquals(id, mappings("admin").get(0).getId());
        // the bound third-party id logs in as admin, also when the check answers more fields than the openid
        assertEquals("admin", account(TestServer.call(null, "thirdAuthen/exchange", "sso",
                token(ImmutableMap.of("openid", "a-1")))));
        assertEquals("admin", account(TestServer.call(null, "thirdAuthen/exchange", "sso",
                token(ImmutableMap.of("openid", "a-1", "name", "A One", "sex", "1")))));
        // delete answers 1, after which the openid no longer maps to anyone.
        assertEquals("1", TestServer.call(session, "thirdAuthen/modify", vo("delete", "sso", "openid", "a-1")).result(String.class));
        assertTrue(mappings("admin").isEmpty());
        assertError(401, "Can't get user mapping by your params.",
                TestServer.call(null, "thirdAuthen/exchange", "sso", token(ImmutableMap.of("openid", "a-1"))));

        // data must name exactly one parameter; a second key makes the request illegal.
        JSONObject twoKeys = vo("create", "sso", "openid", "a-2");
        twoKeys.getJSONObject("data").put("unionid", "u");
        assertError(-1, "param illegal.", TestServer.call(session, "thirdAuthen/modify", twoKeys));
        // In modify an unknown app gives 401, not the 404 that exchange gives.
        assertError(401, "This app is not support.", TestServer.call(session, "thirdAuthen/modify", vo("create", "nosuch", "openid", "a-2")));
        // a third-party id bound to another user can't be bound to admin too
        TestServer.create(USER_MAP, "app", appId(), "user_id", "someone", "param_name", "openid", "param_value", "a-3");
        assertError(-1, "mapping relax user repetition.", TestServer.call(session, "thirdAuthen/modify", vo("create", "sso", "openid", "a-3")));
        assertTrue(mappings("admin").isEmpty());
        TestServer.call(session, "thirdAuthen/modify", vo("create", "sso", "openid", "a-4"));
        // The refusal still holds once admin has a different binding, a-4.
        assertError(-1, "mapping relax user repetition.", TestServer.call(session, "thirdAuthen/modify", vo("create", "sso", "openid", "a-3")));
    }

    /**
     * Id of the app CI named sso, needed for a mapping made directly.
     */
    private static String appId() {
        return Mappers.getService(ICiService.class).getOne("883392f9-7e34-40b0-ae94-4a46851f24c4",
                new CiComplexCriteria().andEq("app", "sso")).getId();
    }

    /**
     * Mapping CIs whose user_id is the id of the user with this account.
     */
    private static List<Ci> mappings(String account) {
        return Mappers.getService(ICiService.class).list(USER_MAP,
                new CiComplexCriteria().andEq("user_id", TestServer.user(account).getId()));
    }

    /**
     * Builds a modify request from an operator, an app name and a data object with one parameter,
     * e.g. {operator:create, app:sso, data:{openid:a-1}}.
     */
    private static JSONObject vo(String operator, String app, String name, String value) {
        JSONObject data = new JSONObject();
        data.put(name, value);
        return new JSONObject(ImmutableMap.of("operator", operator, "app", app, "data", data));
    }

    private static String account(Reply reply) {
        // Fails with the whole reply text if the call answered an error.
        assertNull(reply.text(), reply.error());
        return reply.result(Ci.class).getString("account");
    }

    private static void assertError(int code, String message, Reply reply) {
        assertEquals(message, reply.error());
        assertEquals(Integer.valueOf(code), reply.code());
    }

    /** A token the stand-in SSO server issues for this user. */
    private static String token(Map<String, ?> user) {
        // Posts the user fields as JSON to /token and returns the response body as the token; any
        // failure becomes an IllegalStateException, so callers need no throws clause.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + sso.port() + "/token").openConnection();
            // Enabling output makes HttpURLConnection send a POST carrying the written body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONBytes(user));
            }
            return new String(ByteStreams.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
