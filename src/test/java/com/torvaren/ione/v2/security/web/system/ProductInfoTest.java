package com.torvaren.ione.v2.security.web.system;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.torvaren.ione.v2.security.web.TestServer;

import java.io.IOException;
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
        return TestServer.upload(null, "/rpc/productInfo/upload?" + query, "file", fileName, content);
    }

    @Test
    public void copyrightAndSystemLogo() {
        assertEquals("获取版权信息为空！", TestServer.call(null, "productInfo/getCopyright").error());
        TestServer.create("c9016f33-8456-4070-9f36-d1644e9efa51", "item_group", "web.config", "item_type", "product",
                "item_id", "info", "item_value", "(c) A");
        assertEquals("(c) A", TestServer.call(null, "productInfo/getCopyright").result(String.class));
        assertEquals(1, TestServer.call(null, "productInfo/update", "(c) B").result(Integer.class).intValue());
        assertEquals("(c) B", TestServer.call(null, "productInfo/getCopyright").result(String.class));
        assertEquals("{values} can't be empty !", TestServer.call(null, "productInfo/update", "").error());

        TestServer.create("7944e51a-8c20-11e9-806e-fb4ecb2d6197", "id", "b51a9488-8c41-11e9-b2ad-c39fd197cb80", "logo", "logo.png");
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
