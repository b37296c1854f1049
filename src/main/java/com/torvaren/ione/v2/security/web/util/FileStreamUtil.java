/*
 * Saves multipart uploads into the JVM temp directory and returns the uploaded file named by a
 * request parameter. getMultipartRequest must run first: it parses the request, writes the parts
 * to FILE_PATH and turns I/O failures into an AppException with a generic message. getFile then
 * reads the "fileName" parameter and looks up that file part, rejecting anything that is not an
 * existing regular file.
 */
package com.torvaren.ione.v2.security.web.util;

import com.google.common.base.Preconditions;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStreamUtil {

    public static final String FILE_PATH = StandardSystemProperty.JAVA_IO_TMPDIR.value();

    private static final Logger LOGGER = LoggerFactory.getLogger(FileStreamUtil.class);

    static {
        // Class initialization fails when the java.io.tmpdir property is unset.
        Preconditions.checkNotNull(FILE_PATH, "{java.io.tmpdir} can't be null !");
    }

    public static MultipartRequest getMultipartRequest(HttpServletRequest req) {
        try {
            // The third argument is the maximum request size in bytes, about 2 GB.
            return new MultipartRequest(req, FILE_PATH, 2000000000);
        }
        catch(IOException e) {
            LOGGER.error("转换MultipartRequest异常！", e);
            throw new AppException("系统内部错误！");
        }
    }

    public static File getFile(MultipartRequest mpr) {
        // The value of this parameter is used as the name of the file part to look up, not as a
        // path.
        String fileName = mpr.getParameter("fileName");
        if(Strings.isNullOrEmpty(fileName)) {
            throw new AppException("文件名获取失败！");
        }
        File file = mpr.getFile(fileName);
        // A missing part, a file that no longer exists or a directory all give the same error.
        if(file == null || !file.exists() || !file.isFile()) {
            throw new AppException("文件获取失败！");
        }
        return file;
    }
}
