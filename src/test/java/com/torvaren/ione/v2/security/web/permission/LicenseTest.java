package com.torvaren.ione.v2.security.web.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.security.web.TestServer.Reply;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The licence stand-in always refuses (DESIGN §7); the screens must say so and let nothing pass. */
public class LicenseTest {

    @Test
    public void validationRefuses() {
        JSONObject result = TestServer.call(null, "license/getLicValidateResult").result(JSONObject.class);
        assertEquals("Invalid", result.getString("resultType"));
        assertEquals("未安装有效的License", result.getString("msg"));
    }

    @Test
    public void activateRefusesTheUploadAndKeepsNoFile() {
        // Uploads 10 bytes as the file try.lic in the form field "lic", without a session.
        Reply reply = TestServer.upload(null, "/rpc/license/activate", "lic", "try.lic", "0123456789".getBytes(StandardCharsets.UTF_8));
        JSONObject result = reply.result(JSONObject.class);
        assertEquals("Invalid", result.getString("resultType"));
        // The upload directory, taken from the system property uploadResource, must not hold the
        // uploaded file.
        assertFalse(new File(System.getProperty("uploadResource"), "try.lic").exists());
    }

    @Test
    public void builtLicenceIsDownloadedAsCsv() {
        JSONObject license = new JSONObject(ImmutableMap.of("customer", "客户", "product", "ione", "version", "2"));
        JSONObject restriction = new JSONObject(ImmutableMap.of("module", "系统管理", "name", "system.user.num", "max", 3, "enable", true));
        // buildLicense answers the file name, and that name is then passed to the download.
        assertEquals("ione.lic", TestServer.call(null, "license/buildLicense", license, Lists.newArrayList(restriction)).result(String.class));
        Reply file = TestServer.send(null, "/rpc/license/download?fileName=ione.lic", null, null);
        String text = new String(file.bytes, StandardCharsets.UTF_8);
        // The first line starts with customer, product and version, in that order.
        assertTrue(text, text.startsWith("客户,ione,2,"));
        // The restriction row has an empty column between the name and the max of 3.
        assertTrue(text, text.contains("系统管理,system.user.num,,3,true"));
    }

    @Test
    public void readingJobsAnswer() {
        Reply anonymous = TestServer.call(null, "license/getRestrictions");
        assertEquals(401, anonymous.status);
        assertEquals("Login error", anonymous.error());
        assertEquals(new JSONArray(), TestServer.call(TestServer.login("admin"), "license/getRestrictions").result(JSONArray.class));
        assertNull(TestServer.call(null, "license/getLicense").result(JSONObject.class));
        assertEquals(Boolean.TRUE, TestServer.call(null, "license/getExpiryInfo").result(JSONObject.class).getBoolean("expired"));
        // The signature is 64 lowercase hexadecimal characters.
        assertTrue(TestServer.call(null, "license/getSignature").result(String.class).matches("[0-9a-f]{64}"));
        // The restriction config lists six entries.
        assertEquals(6, TestServer.call(null, "license/getRestrictionConfig").result(JSONArray.class).size());
    }

    /** The engineer quota comes from the licence, so it is 0 here. */
    @Test
    public void noEngineerCanBeCreated() {
        String admin = TestServer.login("admin");
        // user_type "1" is refused on the engineer quota, while user_type "0" below is created.
        Ci engineer = new Ci(ImmutableMap.of("account", "eng", "password", "Pass@1", "user_type", "1"));
        assertEquals("操作失败，工程师总数已达到许可上限。", TestServer.call(admin, "user/create", engineer).error());
        Ci user = new Ci(ImmutableMap.of("account", "plain", "password", "Pass@1", "user_type", "0"));
        // A created user answers its 36-character id.
        assertEquals(36, TestServer.call(admin, "user/create", user).result(String.class).length());
        assertNull(TestServer.user("eng"));
    }
}
