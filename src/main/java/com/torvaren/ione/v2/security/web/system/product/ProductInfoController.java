package com.torvaren.ione.v2.security.web.system.product;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.util.FileStreamUtil;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.torvaren.itone.core.service.ServicesFactory;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description ：产品信息
 */
@Audit(module = "获取系统配置")
public class ProductInfoController {
    /**
     * Together with the next two constants, these are the item_group, item_type and item_id values
     * that select the product info CI.
     */
    private static final String WEB_CONFIG = "web.config";
    private static final String PRODUCT = "product";
    private static final String INFO = "info";
    //属性组
    private static final String ITEM_GROUP = "item_group";
    // 属性分类
    private static final String ITEM_TYPE = "item_type";
    //属性id
    private static final String ITEM_ID = "item_id";
    //属性值
    private static final String ITEM_VALUE = "item_value";
    // logo名称
    private static final String LOGO = "logo.png";
    // login-logo名称
    private static final String LOGIN_LOGO = "login-logo.png";
    // favicon名称
    private static final String FAVICON = "favicon.ico";
    //theme路径
    private static final String IMAGE_PATH = "/assets/theme/light/darkblue/image/relax/";
    private static final String THEME_PATH = "/assets/theme";
    private static final String RELAX_PATH = "/image/relax/";
    // 系统配置实例的类型
    private static final String SYSTEM_CONFIG_TYPE = "7944e51a-8c20-11e9-806e-fb4ecb2d6197";
    // 系统配置实例的id图片
    private static final String SYSTEM_CONFIG_ID = "b51a9488-8c41-11e9-b2ad-c39fd197cb80";

    private static final Logger LOGGER = LoggerFactory.getLogger(ProductInfoController.class);

    /**
     * 获取页面的footer信息
     *
     * @return footer信息
     */
    @Audit(noLogin = BoolType.TRUE)
    public String getCopyright() {
        // Returns the item_value attribute of the matched CI.
        return getProductInfo().getString(ITEM_VALUE);
    }

    /**
     * 修改页面的footer信息
     *
     * @return 更新结果
     */
    public int update(String values) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(values), "{values} can't be empty !");
        // Fails with IllegalArgumentException when no product info CI matches.
        Ci ci = getProductInfo();
        ci.put(ITEM_VALUE, values);
        ICiService service = ServicesFactory.getService(ICiService.class);
        return service.update(ci);
    }

    /**
     * 替换页面的loige/favicon/login-logo
     *
     * @return boolean
     */
    public boolean upload(HttpServletRequest request, HttpServletResponse response) {
        // The type parameter is the name of the file to overwrite, and its suffix decides the
        // target folder.
        String fileName = request.getParameter("type");
        String theme = request.getParameter("theme");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fileName), "{type} can't be empty !");
        ServletContext context = request.getSession().getServletContext();
        String newPath = themeRealPath(context, theme);
        String icoPath = context.getRealPath("/");
        // Any name ending in .ico, e.g. favicon.ico, is written to the web root instead of the
        // theme folder.
        if (isIco(fileName)) {
            newPath = icoPath;
        }
        MultipartRequest mpr = FileStreamUtil.getMultipartRequest(request);
        File file = FileStreamUtil.getFile(mpr);
        // Both the uploaded file's name and the target name must end in png or ico, with case
        // ignored.
        if (allowSuffix(file.getName()) && allowSuffix(fileName)) {
            // only the bare file name, so the target stays inside the directory
            File newFile = new File(newPath, new File(fileName).getName());
            try {
                // Overwrites an existing file of the same name.
                Files.copy(file, newFile);
            } catch (IOException e) {
                LOGGER.error("修改logo{}失败!", fileName, e);
                throw new AppException("替换文件失败！");
            }
        } else {
            LOGGER.warn("非法的文件格式{}!", fileName);
            throw new AppException("非法的文件格式！");
        }
        return true;
    }

    /**
     * 获取系统的logo，login-logo，favicon路径
     */
    @Audit(type = AuditType.READ, name = "获取系统的配置图片", noLogin = BoolType.TRUE)
    public Ci getSystemLogo() {
        ICiService service = ServicesFactory.getService(ICiService.class);
        // Reads one fixed CI by its fixed type and id.
        return service.getById(SYSTEM_CONFIG_TYPE,SYSTEM_CONFIG_ID);
    }


    /**
     * 校验文件类型
     *
     * @param fileName 文件名称
     * @return boolean
     */
    private boolean allowSuffix(String fileName) {
        List<String> fileSuffixs = Lists.newArrayList();
        fileSuffixs.add("png");
        fileSuffixs.add("ico");
        // Takes the text after the last dot, lowercased, e.g. "Logo.PNG" gives "png"; a name with
        // no dot is compared whole.
        String suf = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return fileSuffixs.contains(suf);
    }

    public void batchRestore(HttpServletRequest request, HttpServletResponse response) {
        ServletContext context = request.getSession().getServletContext();
        String theme = request.getParameter("theme");
        String logoPath = themeRealPath(context, theme);
        String icoPath = context.getRealPath("/");
        // The logo and login logo are restored in the theme folder, while the favicon is restored
        // in the web root.
        restoreImage(LOGO, logoPath);
        restoreImage(LOGIN_LOGO, logoPath);
        restoreImage(FAVICON, icoPath);
    }

    private void restoreImage(String fileName, String newPath) {
        // Expects a default_ copy beside each image, e.g. default_logo.png for logo.png; a missing
        // copy raises AppException.
        File defFile = new File(newPath + "/default_" + fileName);
        try {
            Files.copy(defFile, new File(newPath + "/" + fileName));
        } catch (IOException e) {
            LOGGER.warn("修改logo{}失败!", fileName, e);
            throw new AppException("替换文件失败！");
        }
    }

    private String themeRealPath(ServletContext context, String theme) {
        // The theme is inserted as given, e.g. "/light/darkblue" gives
        // /assets/theme/light/darkblue/image/relax/.
        String path = context.getRealPath(THEME_PATH + theme + RELAX_PATH);
        String base = context.getRealPath(THEME_PATH);
        // The containment check runs only when both paths resolve; otherwise the unchecked path,
        // possibly null, is returned.
        if (path != null && base != null) {
            Path basePath = Paths.get(base).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // After normalizing, a theme such as "/../../x" points outside /assets/theme and is
            // rejected.
            if (!target.startsWith(basePath)) {
                LOGGER.warn("非法的主题{}!", theme);
                throw new AppException("非法的主题！");
            }
        }
        return path;
    }

    private boolean isIco(String fileName) {
        String suf = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return suf.equals("ico");
    }

    //查出产品信息实例
    private Ci getProductInfo() {

        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq(ITEM_GROUP, WEB_CONFIG);
        criteria.andEq(ITEM_TYPE, PRODUCT);
        criteria.andEq(ITEM_ID, INFO);
        ICiService service = ServicesFactory.getService(ICiService.class);
        List<Ci> cis = service.list("c9016f33-8456-4070-9f36-d1644e9efa51", criteria);
        Preconditions.checkArgument(cis != null && !cis.isEmpty(), "获取版权信息为空！");
        // Only the first match is used when several CIs satisfy the criteria.
        return cis.get(0);

    }


}
