/*
 * Stand-in for the platform's licence service (not part of this module). The licence server is not
 * rebuilt here, so this service installs no licence and always refuses: validate() and active()
 * answer Invalid, there is no licence, no restriction and no licence item. Only the machine
 * signature is real, computed from this host.
 */
package com.torvaren.itone.license;

import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.torvaren.itone.enums.LicValidateResultType;
import com.torvaren.itone.license.pojo.ExpiryInfo;
import com.torvaren.itone.license.pojo.LicValidateResult;
import com.torvaren.itone.license.pojo.License;
import com.torvaren.itone.license.pojo.Restriction;
import com.torvaren.itone.licensenew.pojo.LicenseItemPojo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService implements ILicenseService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseService.class);
    private static final String NO_LICENSE = "未安装有效的License";

    @Override
    public LicValidateResult validate() {
        return new LicValidateResult(LicValidateResultType.Invalid, NO_LICENSE);
    }

    @Override
    public License getLicense() {
        return null;
    }

    @Override
    public ExpiryInfo getExpiryInfo() {
        ExpiryInfo info = new ExpiryInfo();
        info.setExpired(true);
        info.setMsg(NO_LICENSE);
        return info;
    }

    @Override
    public List<Restriction> getRestrictions() {
        return new ArrayList<>();
    }

    @Override
    public LicValidateResult active(String licenseFilePath) {
        return new LicValidateResult(LicValidateResultType.Invalid, "License文件无效，未能激活");
    }

    @Override
    public String getSignature() {
        List<String> parts = new ArrayList<>();
        try {
            parts.add(InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            LOGGER.warn("本机名获取失败", e);
        }
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    macs.add(BaseEncoding.base16().encode(mac));
                }
            }
        } catch (IOException e) {
            LOGGER.warn("网卡地址获取失败", e);
        }
        parts.addAll(Ordering.natural().sortedCopy(macs));
        parts.add(System.getProperty("os.name"));
        parts.add(System.getProperty("os.arch"));
        return Hashing.sha256().hashString(Joiner.on('|').useForNull("").join(parts), StandardCharsets.UTF_8).toString();
    }

    @Override
    public List<Map<String, List<LicenseItemPojo>>> getLicenseInfo() {
        return new ArrayList<>();
    }
}
