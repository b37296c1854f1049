package com.torvaren.ione.v2.web.util;

import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;
import com.torvaren.ione.v2.security.web.util.FileStreamUtil;
import com.torvaren.itone.core.jsonrpc.engine.AppException;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传文件到上传目录 {@link com.torvaren.itone.web.util.UploadUtil#FILE_PATH}。
 */
public final class UploadUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadUtil.class);

    /**
     * Same limit as FileStreamUtil, about 1.86 GiB.
     */
    private static final int MAX_POST_SIZE = 2000000000;

    /**
     * 保存multipart请求中的文件：表单参数 fileName 指明文件所在的表单字段（同 FileStreamUtil）。
     * A file of the same name already in the folder is kept; the upload then gets a numbered name.
     *
     * @return 保存后的文件
     */
    public static File uploadFile(HttpServletRequest req) {
        MultipartRequest mpr;
        try {
            mpr = new MultipartRequest(req, com.torvaren.itone.web.util.UploadUtil.FILE_PATH, MAX_POST_SIZE,
                    "UTF-8", new DefaultFileRenamePolicy());
        } catch (IOException e) {
            LOGGER.error("转换MultipartRequest异常！", e);
            throw new AppException("系统内部错误！");
        }
        return FileStreamUtil.getFile(mpr);
    }

    private UploadUtil() {
    }
}
