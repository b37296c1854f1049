package com.torvaren.ione.v2.security.web.system;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.web.TestServer;
import com.torvaren.ione.v2.utils.Mappers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProductInfoTest {
    private static final Path ROOT = Paths.get(System.getProperty("basedir", "."), "src/main/webapp");
    private static final Path THEME = ROOT.resolve("assets/theme/t1/image/relax");

    private static TestServer.Reply upload(String query, String fileName, byte[] content) {
        String boundary = "----c" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\nfile\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8), 0, head.length());
        body.write(content, 0, content.length);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(tail, 0, tail.length);
        return TestServer.send(null, "/rpc/productInfo/upload?" + query, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    @Test
    public void copyrightAndSystemLogo() {
        TestServer.start();
        assertEquals("获取版权信息为空！", TestServer.call(null, "productInfo/getCopyright").error());
        Ci info = new Ci();
        info.setType("c9016f33-8456-4070-9f36-d1644e9efa51");
        info.put("item_group", "web.config");
        info.put("item_type", "product");
        info.put("item_id", "info");
        info.put("item_value", "(c) A");
        ICiService service = Mappers.getService(ICiService.class);
        service.create(info);
        assertEquals("(c) A", TestServer.call(null, "productInfo/getCopyright").result(String.class));
        assertEquals(1, TestServer.call(null, "productInfo/update", "(c) B").result(Integer.class).intValue());
        assertEquals("(c) B", TestServer.call(null, "productInfo/getCopyright").result(String.class));
        assertEquals("{values} can't be empty !", TestServer.call(null, "productInfo/update", "").error());

        Ci logo = new Ci();
        logo.setType("7944e51a-8c20-11e9-806e-fb4ecb2d6197");
        logo.setId("b51a9488-8c41-11e9-b2ad-c39fd197cb80");
        logo.put("logo", "logo.png");
        service.create(logo);
        assertEquals("logo.png", TestServer.call(null, "productInfo/getSystemLogo").json().getJSONObject("result").getString("logo"));
    }

    @Test
    public void uploadAndRestoreImagesInTheWebRoot() throws IOException {
        // the web root of the source tree holds none of these: the test removes all it writes
        assertFalse(Files.exists(ROOT.resolve("assets")) || Files.exists(ROOT.resolve("favicon.ico")) || Files.exists(ROOT.resolve("default_favicon.ico")));
        try {
            Files.createDirectories(THEME);
            byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
            assertEquals(true, upload("type=logo.png&theme=/t1", "mine.png", png).result(Boolean.class));
            assertArrayEquals(png, Files.readAllBytes(THEME.resolve("logo.png")));
            byte[] ico = {0, 0, 1, 0};
            assertEquals(true, upload("type=favicon.ico&theme=/t1", "mine.ico", ico).result(Boolean.class));
            assertArrayEquals(ico, Files.readAllBytes(ROOT.resolve("favicon.ico")));

            assertEquals("{type} can't be empty !", upload("theme=/t1", "mine.png", png).error());
            assertEquals("非法的主题！", upload("type=logo.png&theme=/../../x", "mine.png", png).error());
            assertEquals("非法的文件格式！", upload("type=logo.png&theme=/t1", "mine.txt", png).error());

            Files.write(THEME.resolve("default_logo.png"), new byte[]{1});
            Files.write(THEME.resolve("default_login-logo.png"), new byte[]{2});
            Files.write(ROOT.resolve("default_favicon.ico"), new byte[]{3});
            assertEquals(200, TestServer.send(null, "/rpc/productInfo/batchRestore?theme=/t1", "text/plain", new byte[0]).status);
            assertArrayEquals(new byte[]{1}, Files.readAllBytes(THEME.resolve("logo.png")));
            assertArrayEquals(new byte[]{2}, Files.readAllBytes(THEME.resolve("login-logo.png")));
            assertArrayEquals(new byte[]{3}, Files.readAllBytes(ROOT.resolve("favicon.ico")));
        } finally {
            if (Files.exists(ROOT.resolve("assets"))) {
                MoreFiles.deleteRecursively(ROOT.resolve("assets"), RecursiveDeleteOption.ALLOW_INSECURE);
            }
            Files.deleteIfExists(ROOT.resolve("favicon.ico"));
            Files.deleteIfExists(ROOT.resolve("default_favicon.ico"));
        }
    }
}
