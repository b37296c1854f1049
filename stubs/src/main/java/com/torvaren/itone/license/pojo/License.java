/*
 * Stand-in for the platform's licence (not part of this module): the plain fields a licence
 * carries, a JSON bean (parameter of LicenseController.buildLicense and its getLicense result).
 */
package com.torvaren.itone.license.pojo;

import java.util.Date;

public class License {
    private String customer;
    private String product;
    private String version;
    private Date issueDate;
    private Date expiryDate;
    private String signature;

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
