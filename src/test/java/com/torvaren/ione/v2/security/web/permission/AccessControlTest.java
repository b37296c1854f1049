/*
 * Tests the operator-to-endpoint guard. An endpoint listed in the operator→rest table needs the
 * caller's role to hold a function whose code equals that operator. Endpoints outside the table,
 * and ids ending in /page, need only a logged-in session. guardEndpoints runs first and does three
 * things: it fills the table, starts the server, and grants op_acl to SuperUser. It also creates a
 * guest holding only the default role, and both tests rely on that setup.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.security.db.mapper.OperatorRestRelMapper;
import com.torvaren.ione.v2.security.db.pojo.OperatorRestRel;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.TestServer.Reply;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.App;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AccessControlTest {
    private static final String SUPER_USER = "582d7d17-88de-4ab6-9c0e-69fab31bce33";
    private static final String DEFAULT_ROLE = "6d5068c7-2a86-4276-9e1c-67b5a3d7ea48";

    /** The operator→rest table is read when RpcServlet starts, so it is filled first. */
    @BeforeClass
    public static void guardEndpoints() {
        // The database must be ready before the mapper below can insert rows into it.
        TestServer.prepareDatabase();
        OperatorRestRelMapper mapper = App.db.getMapper(OperatorRestRelMapper.class);
        // op_acl guards acl/isEnable and acl/page, while op_other guards acl/config; no role is
        // ever granted op_other.
        for (String[] row : new String[][]{{"op_acl", "acl/isEnable"}, {"op_acl", "acl/page"}, {"op_other", "acl/config"}}) {
            OperatorRestRel rel = new OperatorRestRel();
            rel.setOperatorId(row[0]);
            rel.setRestId(row[1]);
            mapper.insert(rel);
        }
        TestServer.start();
        // a function whose code is op_acl, granted to SuperUser (admin's role)
        String functionId = TestServer.create("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", "code", "op_acl", "function_type", "1");
        IRelationService relations = Mappers.getService(IRelationService.class);
        relations.create(new Relation("7fb3cf41-81a7-4efe-9205-6afde0044198", SUPER_USER, functionId));
        // guest: default role only
        relations.create(new Relation("62278b70-4b7d-4d30-88c1-ff818bea6919", DEFAULT_ROLE, TestServer.create(TestServer.USER_TYPE,
                "account", "guest", "password", new PasswordHelper().encryptPassword("Pass@1"))));
    }

    @Test
    public void loginOnlyEndpointWithoutSessionIsRefused() {
        // With no session, a login-only endpoint answers HTTP 401, and the reply's own code is
        // also 401.
        Reply reply = TestServer.call(null, "acl/list", new CiComplexCriteria());
        assertEquals(401, reply.status);
        assertEquals("Login error", reply.error());
        assertEquals(Integer.valueOf(401), reply.code());
    }

    @Test
    public void guardedEndpointNeedsTheRolesGrant() {
        String guest = TestServer.login("guest");
        // The guest's default role holds no function coded op_acl, so this call is refused with
        // 403.
        Reply refused = TestServer.call(guest, "acl/isEnable");
        assertEquals(403, refused.status);
        assertEquals("Permission error", refused.error());
        // not in the table, and /page ids are left out of it: open to any logged-in user
        assertNull(TestServer.call(guest, "acl/list", new CiComplexCriteria()).error());
        assertNull(TestServer.call(guest, "acl/page", new PageCiComplexCriteria()).error());

        String admin = TestServer.login("admin");
        // The admin passes the guard, so FALSE here is the value isEnable returns, not a refusal.
        assertEquals(Boolean.FALSE, TestServer.call(admin, "acl/isEnable").result(Boolean.class));
        // No role holds op_other, so even the admin is refused acl/config.
        assertEquals("Permission error", TestServer.call(admin, "acl/config", new Ci()).error());
    }
}
