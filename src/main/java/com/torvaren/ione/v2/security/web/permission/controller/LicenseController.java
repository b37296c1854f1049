/*
 * Serves the license endpoints: reading license data, expiry hints and restrictions, activating an
 * uploaded license, building and downloading a license file, checking validity and returning the
 * server signature. Most methods fetch an ILicenseService from ServicesFactory on each call and
 * return its result unchanged. Activation and the validity check both return a Success result
 * straight away when the developMode system property is true. buildLicense writes a fixed file
 * name under UploadUtil.FILE_PATH and returns that name, which download accepts later as its
 * fileName parameter.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.enums.LicValidateResultType;
import com.torvaren.itone.license.ILicenseService;
import com.torvaren.itone.license.pojo.ExpiryInfo;
import com.torvaren.itone.license.pojo.LicValidateResult;
import com.torvaren.itone.license.pojo.License;
import com.torvaren.itone.license.pojo.Restriction;
import com.torvaren.itone.utils.CsvUtils;
import com.torvaren.itone.utils.FileUtils;
import com.torvaren.itone.web.util.UploadUtil;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供Licence相关操作
 *
 */
@Audit(module = "security", noLogin = BoolType.TRUE)
public class LicenseController {
    /**
     * Name of the multipart parameter whose value is the name of the file field to read in
     * activate, not a file name on disk.
     */
    public static final String FILE_NAME = "fileName";
    public static final String SYS_ERR = "系统内部错误！";
    /**
     * Read once at class load from the uploadResource system property and used as the directory
     * that MultipartRequest saves uploads into.
     */
    public static final String LICNESE_PATH = System.getProperty("uploadResource");
    /**
     * Appended directly to UploadUtil.FILE_PATH with no separator, both when building the file and
     * when a client downloads it by this name.
     */
    private static final String IONE_LIC = "ione.lic";
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseController.class);
    /**
     * 开发模式， 不做授权处理
     */
    private static Boolean isDevelop = Boolean.parseBoolean(System.getProperty("developMode"));

    /**
     * 读取license
     */
    @Audit(name = "读取License", type = AuditType.READ)
    public License getLicense() {
        // The service is looked up again on every call, and nothing is held in this controller.
        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        License license = licenseService.getLicense();
        return license;
    }


    /**
     * 获取过期提示
     */
    @Audit(name = "获取过期提示", type = AuditType.READ)
    public ExpiryInfo getExpiryInfo() {
        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        ExpiryInfo expiryInfo = licenseService.getExpiryInfo();
        return expiryInfo;
    }

    /**
     * 查看限制列表
     */
    @Audit(name = "读取限制性参数列表", type = AuditType.READ, noLogin = BoolType.FALSE)
    public List<Restriction> getRestrictions() {
        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        List<Restriction> restrictions = licenseService.getRestrictions();
        return restrictions;
    }

    /**
     * 激活license文件
     */
    @Audit(name = "激活License文件", type = AuditType.OTHER)
    public LicValidateResult activate(HttpServletRequest req, HttpServletResponse resp) {

        // In developer mode the request body is never parsed, so no upload is saved and no license
        // service is called.
        if (isDevelop) {
            LicValidateResult licValidateResult = new LicValidateResult();
            licValidateResult.setResultType(LicValidateResultType.Success);
            licValidateResult.setMsg("开发者模式， 不做授权处理");
            return licValidateResult;
        }

        MultipartRequest mpr;
        try {
            // Uploaded parts are saved under LICNESE_PATH before any check runs. An IOException is
            // logged in full, but the client gets only the generic SYS_ERR message.
            mpr = new MultipartRequest(req, LICNESE_PATH);
        } catch (IOException e) {
            LOGGER.error("转换MultipartRequest异常！", e);
            throw new AppException(SYS_ERR);
        }
        // A missing or empty value stops activation before any file lookup.
        String fileName = mpr.getParameter(FILE_NAME);
        if (Strings.isNullOrEmpty(fileName)) {
            throw new AppException("文件名获取失败！");
        }
        // The value read above selects which uploaded field's saved file to use. Absent paths and
        // directories are rejected.
        File file = mpr.getFile(fileName);
        if (!file.exists() || !file.isFile()) {
            throw new AppException("文件获取失败！");
        }
        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        // The service reads the license from the saved upload's absolute path.
        LicValidateResult licValidateResult = licenseService.active(file.getAbsolutePath());
        // Deletion runs only after active returns normally.
        FileUtils.rmFile(file);
        return licValidateResult;
    }

    /**
     * 根据填写的内容，生成一个license文件，用于授权
     */
    @Audit(name = "生成License", type = AuditType.CREATE)
    public String buildLicense(License license, List<Restriction> restrictions) {
        // Any earlier ione.lic is removed first, so the export writes a fresh file.
        FileUtils.rmFile(new File(UploadUtil.FILE_PATH + IONE_LIC));
        // The license and its restrictions become CSV lines, and these lines are what the file
        // holds.
        List<String> dataList = CsvUtils.licenseToCsv(license, restrictions);
        CsvUtils.exportCsv(new File(UploadUtil.FILE_PATH + IONE_LIC), dataList);
        // Only the bare name is returned; a client passes it to download as fileName.
        return IONE_LIC;
    }

    /**
     * 下载license文件
     */
    @Audit(name = "下载License文件", type = AuditType.OTHER)
    public void download(HttpServletRequest req, HttpServletResponse resp) {
        String fileName = req.getParameter("fileName");
        // A missing fileName throws NullPointerException with this message.
        Preconditions.checkNotNull(fileName, "{fileName} can't be null !");
        File file = new File(UploadUtil.FILE_PATH + fileName);
        // Both paths are made absolute and normalized, so ".." segments are resolved before
        // comparing. For example, fileName "../conf/x" resolves to a path outside basePath and is
        // refused.
        Path basePath = Paths.get(UploadUtil.FILE_PATH).toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        // An empty fileName resolves to the base directory itself, and that is also refused.
        // Either refusal returns with nothing written to the response.
        if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
            return;
        }
        if (!file.exists() || !file.isFile()) {
            return;
        }
        // The original fileName is passed on, not the checked path.
        UploadUtil.returnFile(fileName, resp);
    }

    /**
     * 判断license是否有效，即是否被授权
     */
    @Audit(name = "判断License是否有效", type = AuditType.OTHER)
    public LicValidateResult getLicValidateResult() {
        // Same developer-mode shortcut as activate, with the same Success message.
        if (isDevelop) {
            LicValidateResult licValidateResult = new LicValidateResult();
            licValidateResult.setResultType(LicValidateResultType.Success);
            licValidateResult.setMsg("开发者模式， 不做授权处理");
            return licValidateResult;
        }

        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        LicValidateResult licValidateResult = licenseService.validate();
        return licValidateResult;
    }

    /**
     * 获取服务器签名串
     */
    @Audit(name = "获取本机签名", type = AuditType.OTHER)
    public String getSignature() {
        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        String strSignature = licenseService.getSignature();
        return strSignature;
    }

    /**
     * Builds a new list on every call, in insertion order, with fixed default restrictions. All of
     * them are enabled, with max values such as 10 users, 1 domain and 1000 automation devices.
     */
    @Audit(name="获取限制性参数默认配置列表", type=AuditType.OTHER)
    public List<Restriction> getRestrictionConfig() {
        List<Restriction> restrictions = Lists.newArrayList();
        Restriction restriction = new Restriction();
        restriction.setModule("系统管理");
        restriction.setName("system.user.num");
        restriction.setDescription("可并发访问用户数");
        restriction.setMax(10);
        restriction.setEnable(true);

        restrictions.add(restriction);

        restriction = new Restriction();
        restriction.setModule("系统管理");
        restriction.setName("system.domain.num");
        restriction.setDescription("可管理域数量");
        restriction.setMax(1);
        restriction.setEnable(true);

        restrictions.add(restriction);

        restriction = new Restriction();
        restriction.setModule("系统管理");
        restriction.setName("asset.device.num");
        restriction.setDescription("可管理设备节点数");
        restriction.setMax(10);
        restriction.setEnable(true);

        restrictions.add(restriction);

        restriction = new Restriction();
        restriction.setModule("系统管理");
        restriction.setName("system.user.num");
        restriction.setDescription("可并发访问用户数");
        restriction.setMax(10);
        restriction.setEnable(true);
        restrictions.add(restriction);

        restriction = new Restriction();
        restriction.setModule("系统管理");
        restriction.setName("auto.action.num");
        restriction.setDescription("可操作动作数");
        restriction.setMax(10);
        restriction.setEnable(true);
        restrictions.add(restriction);

        restriction = new Restriction();
        restriction.setModule("自动化");
        restriction.setName("auto.device.num");
        restriction.setDescription("自动化设备数量");
        restriction.setMax(1000);
        restriction.setEnable(true);
        restrictions.add(restriction);

        return restrictions;
    }


}
