/*
 * Stand-in for the platform's upload folder helper: FILE_PATH is the absolute folder of the
 * setting uploadResource, ending with a separator.
 */
package com.torvaren.itone.web.util;

import com.google.common.io.Files;
import com.torvaren.itone.App;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public final class UploadUtil {
    /** App makes the folder when it loads its settings. */
    public static final String FILE_PATH = new File(App.setting("uploadResource", "upload")).getAbsolutePath() + File.separator;

    private UploadUtil() {
    }

    /**
     * Sends the file of the upload folder as an attachment download.
     */
    public static void returnFile(String fileName, HttpServletResponse resp) {
        File file = new File(FILE_PATH + fileName);
        try {
            resp.setContentType("application/octet-stream");
            resp.setHeader("Content-Disposition", "attachment;filename="
                    + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.name()).replace("+", "%20"));
            resp.setContentLengthLong(file.length());
            OutputStream out = resp.getOutputStream();
            Files.copy(file, out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException("file can't be sent: " + fileName, e);
        }
    }
}
