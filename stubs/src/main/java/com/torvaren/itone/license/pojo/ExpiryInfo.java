/*
 * Stand-in for the platform's licence expiry reminder (not part of this module), returned as JSON.
 */
package com.torvaren.itone.license.pojo;

import java.util.Date;

public class ExpiryInfo {
    private boolean expired;
    private Date expiryDate;
    private String msg;

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
