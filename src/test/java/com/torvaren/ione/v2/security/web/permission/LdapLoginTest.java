/*
 * Runs an in-memory UnboundID directory holding two inetOrgPerson entries, lee and kim. The tests
 * log in through the program's security manager, reset a password through user/restPassword, and
 * page with LdapUtils. setUp has to start the directory before the config item is written, because
 * the item holds the directory's listening port. The item in turn must exist before
 * TestServer.start. tearDown shuts the directory down after all tests.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.security.web.permission.services.ldap.LdapUtils;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LdapLoginTest {
    /**
     * Base DN under which every test user entry is added and bound.
     */
    private static final String PEOPLE = "ou=people,dc=example,dc=com";
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void setUp() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The manager credentials match managerDN and managerPwd in the LDAP config item below.
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // LdapUtils writes passwords as {SSHA}base64: SHA-1 of password and 8 salt bytes, then the salt
        config.setPasswordEncoders(null, new SaltedMessageDigestInMemoryPasswordEncoder("{SSHA}",
                Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1"), 8, true, true));
        // as many servers do, take a bind with a DN and an empty password as unauthenticated (anonymous)
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                // An empty password is turned into an anonymous bind, so the directory accepts it.
                // The {"lee", ""} login below therefore shows that the refusal comes from the
                // program itself.
                if (request.getRequest().getPassword().getValueLength() == 0) {
                    request.setRequest(new SimpleBindRequest());
                }
            }
        });
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        for (String cn : new String[]{"lee", "kim"}) {
            // Each entry's password is its cn followed by "-Pass1", and its displayName is the cn
            // in upper case.
            directory.add("dn: cn=" + cn + "," + PEOPLE, "objectClass: inetOrgPerson", "cn: " + cn, "sn: " + cn,
                    "displayName: " + cn.toUpperCase(), "mail: " + cn + "@example.com", "userPassword: " + cn + "-Pass1");
        }
        // The port is only known once the directory is listening; the config URL below reads it.
        directory.startListening();

        // LdapUtils reads its config item once, when the class is first loaded: it must exist before the program starts
        JSONObject ldap = JSON.parseObject("{'java.naming.factory.initial':'com.sun.jndi.ldap.LdapCtxFactory','java.naming.provider.url':"
                + "'ldap://127.0.0.1:" + directory.getListenPort() + "','java.naming.security.authentication':'simple',"
                + "'rootDN':'dc=example,dc=com','userBaseDN':'ou=people','managerDN':'cn=Directory Manager','managerPwd':'secret',"
                + "'displayName':'displayName','email':'mail','account':'cn','userObjectClass':'top,person,organizationalPerson,inetOrgPerson'}");
        // The LDAP settings sit inside item_value with enable true, as a web.config item of type
        // security with item_id ldap.
        TestServer.create("c9016f33-8456-4070-9f36-d1644e9efa51", "item_group", "web.config", "item_type", "security",
                "item_id", "ldap", "item_value", new JSONObject(ImmutableMap.of("enable", true, "config", ldap)).toJSONString());
        TestServer.start();
    }

    @AfterClass
    public static void tearDown() {
        directory.shutDown(true);
    }

    @Test
    public void ldapLoginCopiesTheUserAndLogsIn() {
        // The subject is built straight on the program's security manager, so the login runs
        // through the realms without going through HTTP.
        Subject subject = new Subject.Builder(TestServer.spring().getBean("securityManager", SecurityManager.class)).buildSubject();
        login(subject, "lee", "lee-Pass1");
        Ci lee = TestServer.user("lee");
        // After the first login, the user exists with source "ldap", an email taken from mail and
        // a display name taken from displayName.
        assertEquals("ldap", lee.getString("source"));
        assertEquals("lee@example.com", lee.getString("email"));
        assertEquals("LEE", lee.getDisplayName());
        // This subject's session id is used as an RPC session, showing that the login carries over
        // to HTTP calls.
        String session = subject.getSession().getId().toString();
        assertEquals("lee", TestServer.call(session, "login/isAuthenticated").result(Ci.class).getString("account"));

        // a known user is bound again; a wrong password or an account the directory lacks fails
        Subject other = new Subject.Builder(TestServer.spring().getBean("securityManager", SecurityManager.class)).buildSubject();
        login(other, "lee", "lee-Pass1");
        assertTrue(other.isAuthenticated());
        // Three bad logins: a wrong password, an account missing from the directory, and an empty
        // password. Each must throw AuthenticationException.
        for (String[] bad : new String[][]{{"lee", "wrong-Pass1"}, {"nobody", "lee-Pass1"}, {"lee", ""}}) {
            try {
                login(other, bad[0], bad[1]);
                fail(bad[0]);
            } catch (AuthenticationException expected) {
                // refused by both realms
            }
        }
        // The failed login for an unknown account must not copy any user into the program.
        assertNull(TestServer.user("nobody"));
    }

    @Test
    public void restPasswordWritesTheDirectory() throws Exception {
        // kim is created with a password unlike the directory's kim-Pass1, and the reset then sets
        // kim-Pass3.
        String id = TestServer.create(TestServer.USER_TYPE, "account", "kim", "password", "kim-Pass2");
        Ci kim = new Ci(ImmutableMap.of("id", id, "type", TestServer.USER_TYPE, "account", "kim", "password", "kim-Pass3"));
        String session = TestServer.login("admin");
        assertEquals(null, TestServer.call(session, "user/restPassword", kim).error());
        // A successful bind with kim-Pass3 shows that the reset reached the directory.
        bind("cn=kim," + PEOPLE, "kim-Pass3");
        try {
            bind("cn=kim," + PEOPLE, "kim-Pass1");
            fail();
        } catch (LDAPException expected) {
            // the old password no longer binds
        }
    }

    /** page reads the one page asked for and logs none of its entries; selectOne after it, or over several matches, answers one entry. */
    @Test
    public void pageThenSelectOne() {
        List<String> logged = new ArrayList<>();
        // The filter doubles as a capture. logged.add returns true, so records are still logged
        // while their messages are collected.
        java.util.logging.Logger log = java.util.logging.Logger.getLogger(LdapUtils.class.getName());
        log.setFilter(record -> logged.add(record.getMessage()));
        // Both entries match the filter; the page holds one of them while totalRecord counts both.
        Page<Map> page = LdapUtils.page("(objectClass=inetOrgPerson)", null, 2, 1);
        // The filter is removed before the asserts, so only messages from the page call are
        // captured.
        log.setFilter(null);
        assertEquals(2, page.getTotalRecord());
        assertEquals(1, page.getData().size());
        assertTrue(logged.toString(), logged.isEmpty());
        assertEquals("lee", LdapUtils.selectOne("(cn=lee)", null).get("cn"));
        assertNotNull(LdapUtils.selectOne("(objectClass=inetOrgPerson)", null));
    }

    private static void bind(String dn, String password) throws LDAPException {
        // The constructor binds as dn and throws LDAPException if the bind fails; a successful
        // connection is closed at once.
        new LDAPConnection("127.0.0.1", directory.getListenPort(), dn, password).close();
    }

    /** Password login's way into the realms: the plain password in the session for LdapRealm, its hash in the token. */
    private static void login(Subject subject, String account, String password) {
        // execute binds the subject to the thread, so calls made during login that look up the
        // current subject find this one.
        subject.execute(() -> {
            subject.getSession(true).setAttribute("password", password);
            subject.login(new LoginToken(account, new PasswordHelper().encryptPassword(password), new Date()));
        });
    }
}
