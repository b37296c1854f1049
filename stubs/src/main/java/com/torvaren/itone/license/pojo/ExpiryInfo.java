/*
 * Stand-in for the platform's licence expiry reminder (not part of this module), returned as JSON.
 */
package com.torvaren.itone.license.pojo;

public class ExpiryInfo {
    private boolean expired;
    private String msg;

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
