package com.torvaren.ione.v2.security.web.system;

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
    /**
     * basedir comes from the system property when set, else the current directory, so the path
     * still resolves when the tests run from another folder.
     */
    private static final Path ROOT = Paths.get(System.getProperty("basedir", "."), "src/main/webapp");
    private static final Path THEME = ROOT.resolve("assets/theme/light/darkblue/image/relax");

    private static TestServer.Reply upload(String query, String fileName, byte[] content) {
        // Each upload logs in again and posts the bytes as the multipart field file; query carries
        // type and theme.
        return TestServer.upload(TestServer.login("admin"), "/rpc/productInfo/upload?" + query, "file", fileName, content);
    }

    @Test
    public void copyrightAndSystemLogo() {
        String s = TestServer.login("admin");
        assertEquals("Copyright © Security", TestServer.call(null, "productInfo/getCopyright").result(String.class));
        // the reads serve the login page; a write needs a login
        assertEquals("Login error", TestServer.call(null, "productInfo/update", "(c) A").error());
        // update returns 1 on success, and the new text can then be read without a session.
        assertEquals(1, TestServer.call(s, "productInfo/update", "(c) B").result(Integer.class).intValue());
        assertEquals("(c) B", TestServer.call(null, "productInfo/getCopyright").result(String.class));
        // An empty text is refused.
        assertEquals("{values} can't be empty !", TestServer.call(s, "productInfo/update", "").error());
        assertEquals("/favicon.ico", TestServer.call(null, "productInfo/getSystemLogo").json().getJSONObject("result").getString("favicon"));
    }

    @Test
    public void uploadAndRestoreImagesInTheWebRoot() throws IOException {
        // the web root ships only the default_* files: the test removes the live ones it writes
        assertFalse(Files.exists(THEME.resolve("logo.png")) || Files.exists(THEME.resolve("login-logo.png")) || Files.exists(ROOT.resolve("favicon.ico")));
        try {
            byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
            // type names the target file and theme the folder, so theme /light/darkblue puts
            // logo.png under THEME; the bytes are compared back exactly.
            assertEquals(true, upload("type=logo.png&theme=/light/darkblue", "mine.png", png).result(Boolean.class));
            assertArrayEquals(png, Files.readAllBytes(THEME.resolve("logo.png")));
            byte[] ico = {0, 0, 1, 0};
            // favicon.ico goes to the web root itself, not the theme folder, even though a theme
            // is passed.
            assertEquals(true, upload("type=favicon.ico&theme=/light/darkblue", "mine.ico", ico).result(Boolean.class));
            assertArrayEquals(ico, Files.readAllBytes(ROOT.resolve("favicon.ico")));

            // Each refused upload names its cause: missing type, a theme climbing out of the theme
            // folders, a wrong extension on the upload name or on the type, and an empty file.
            assertEquals("{type} can't be empty !", upload("theme=/light/darkblue", "mine.png", png).error());
            assertEquals("非法的主题！", upload("type=logo.png&theme=/../../x", "mine.png", png).error());
            assertEquals("非法的文件格式！", upload("type=logo.png&theme=/light/darkblue", "mine.txt", png).error());
            assertEquals("非法的文件格式！", upload("type=logo.txt&theme=/light/darkblue", "mine.png", png).error());
            assertEquals("文件获取失败！", upload("type=logo.png&theme=/light/darkblue", "", new byte[0]).error());

            // batchRestore copies each default_* file over its live file; the body is empty plain
            // text and only the HTTP status is checked.
            assertEquals(200, TestServer.send(TestServer.login("admin"), "/rpc/productInfo/batchRestore?theme=/light/darkblue", "text/plain", new byte[0]).status);
            assertArrayEquals(Files.readAllBytes(THEME.resolve("default_logo.png")), Files.readAllBytes(THEME.resolve("logo.png")));
            assertArrayEquals(Files.readAllBytes(THEME.resolve("default_login-logo.png")), Files.readAllBytes(THEME.resolve("login-logo.png")));
            assertArrayEquals(Files.readAllBytes(ROOT.resolve("default_favicon.ico")), Files.readAllBytes(ROOT.resolve("favicon.ico")));
        } finally {
            Files.deleteIfExists(THEME.resolve("logo.png"));
            Files.deleteIfExists(THEME.resolve("login-logo.png"));
            Files.deleteIfExists(ROOT.resolve("favicon.ico"));
            // logo.txt is removed too in case a refused txt upload left one behind.
            Files.deleteIfExists(THEME.resolve("logo.txt"));
        }
    }
}
