/*
 * Stand-in for the platform's licence item (not part of this module): an item of the licence
 * info, e.g. a blacklisted function id.
 */
package com.torvaren.itone.licensenew.pojo;

public class LicenseItemPojo {
    private String id;

    public String getId() {
        return id;
    }
}
