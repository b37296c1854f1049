/*
 * Stand-in for the platform's licence service interface (not part of this module), obtained through
 * ServicesFactory. Its only implementation here, LicenseService, always refuses.
 */
package com.torvaren.itone.license;

import com.torvaren.itone.license.pojo.ExpiryInfo;
import com.torvaren.itone.license.pojo.LicValidateResult;
import com.torvaren.itone.license.pojo.License;
import com.torvaren.itone.license.pojo.Restriction;
import com.torvaren.itone.licensenew.pojo.LicenseItemPojo;

import java.util.List;
import java.util.Map;

public interface ILicenseService {
    /**
     * Checks the installed licence; never null.
     */
    LicValidateResult validate();

    /**
     * The installed licence, or null when there is none.
     */
    License getLicense();

    ExpiryInfo getExpiryInfo();

    /**
     * Restrictions of the installed licence; never null.
     */
    List<Restriction> getRestrictions();

    /**
     * Installs the licence file at the given path and checks it. The caller deletes the file
     * afterwards.
     */
    LicValidateResult active(String licenseFilePath);

    /**
     * Signature of this machine, from which a licence is issued.
     */
    String getSignature();

    /**
     * Licence items by kind (e.g. "blackList"); never null.
     */
    List<Map<String, List<LicenseItemPojo>>> getLicenseInfo();
}
